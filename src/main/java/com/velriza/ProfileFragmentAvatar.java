/*
 * Shows the top part of a profile: the avatar, the name and at most one badge. The constructor's
 * values are stored in the arguments, and onCreate restores them from there. onViewCreated binds
 * the views and picks what a tap opens. A tap on the avatar opens the profile editor for the
 * user's own profile, and the photo viewer for anyone else. A non-zero unit shows that unit's
 * campaign badge. With no unit, a subscriber gets the app's own badge, which leads to the payment
 * screen, and anyone else gets no badge. The avatar image is loaded from its URL through
 * ImageLoader.
 */
package com.velriza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.velriza.payments.PmtStepOneActivity;
import com.velriza.util.CampaignHelper;
import com.velriza.util.ImageLoader;
import com.velriza.util.WebViewActivity;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * The ProfileFragmentAvatar shows the elements under the profile's actionbar. It show the
 * avatar, the badge and the name
 *
 */
public class ProfileFragmentAvatar extends Fragment {

    /** ATTRIBUTES **/
    // the user's data
    private String userName;
    private String avatarUrl;

    /**
     * When true, a tap on the avatar opens the profile editor rather than the photo viewer.
     */
    private boolean me;

    //variables to loading and displaying the user images
    private ImageLoader imageLoader;

    private ImageView avatar;
    private TextView name;
    private ImageView badge;
    private RelativeLayout avatarContainer;

	private boolean subscriber;

	/**
	 * Zero means no unit badge; then the subscriber flag decides between the app badge and none.
	 */
	private int unit;

	/**
	 * Request code for the edit-profile launch; Fragment.startActivityForResult routes its result
	 * back to this fragment.
	 */
	public static final int EDIT_PROFILE = 80;

    /** FUNCTIONS **/

    public ProfileFragmentAvatar() {
    }

    /**
     * The values are kept in the arguments too, so that onCreate reads them back when the system
     * recreates the fragment through the empty constructor.
     */
    public ProfileFragmentAvatar(String userName, String avatarUrl, boolean me, boolean subscriber, int unit){
        this.userName = userName;
        this.avatarUrl = avatarUrl;
        this.me = me;
		this.subscriber = subscriber;
		this.unit = unit;
        Bundle args = new Bundle();
        args.putString("userName", userName);
        args.putString("avatarUrl", avatarUrl);
        args.putBoolean("me", me);
        args.putBoolean("subscriber", subscriber);
        args.putInt("unit", unit);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments at all, the fields keep null, false and 0, so the badge is hidden and
        // the avatar opens the photo viewer.
        if (getArguments() != null) {
            userName = getArguments().getString("userName");
            avatarUrl = getArguments().getString("avatarUrl");
            me = getArguments().getBoolean("me");
            subscriber = getArguments().getBoolean("subscriber");
            unit = getArguments().getInt("unit");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_fragment_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        avatar = (ImageView) view.findViewById(R.id.profileAvatar);
        name = (TextView) view.findViewById(R.id.profileName);
        badge = (ImageView) view.findViewById(R.id.imageBadge);

        avatarContainer = (RelativeLayout) view.findViewById(R.id.layoutProfileAvatar);
        if (me) {
            avatarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap can arrive while the fragment is detached, when getActivity() is null;
                    // then nothing is started.
                    if (getActivity() != null) {
                        Intent editIntent = new Intent(getActivity(), EditProfileActivity.class);
                        editIntent.putExtra("fromProfile", true);
                        startActivityForResult(editIntent, EDIT_PROFILE);
                    }
                }
            });
        }else{
            avatarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null){
                        Intent i = new Intent(getActivity(), ProfilePhotoViewActivity.class);
                        i.putExtra("name", userName);
                        i.putExtra("avatar", avatarUrl);
                        startActivity(i);
                    }
                }
            });
        }


	    //badge can be a unit badge or a donation badge
	    if (unit!=0){
			// The image for a non-zero unit comes from CampaignHelper, and a tap sends that same
			// unit to WebViewActivity.
			badge.setVisibility(View.VISIBLE);
			badge.setImageResource(CampaignHelper.getBadge(unit));

			// the user can click on it
			badge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), WebViewActivity.class);
					i.putExtra("unit", unit);
					startActivity(i);

					// Amplitude event
					Amplitude.logEvent("Tap on badge from profile with unit " + unit);
				}
			});
	    }else
			badge.setVisibility(View.GONE);


	    // Runs after the unit block. With unit 0, a subscriber gets the app badge and anyone else
	    // has it hidden. A non-zero unit matches neither branch, so the campaign badge stays: unit
	    // 3 keeps its badge even when the user is a subscriber.
	    if (subscriber && unit == 0){
	    	badge.setVisibility(View.VISIBLE);
		    badge.setImageResource(R.drawable.velriza_badge);

		    // the user can click on it
		    badge.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    Intent i = new Intent(getActivity(), PmtStepOneActivity.class);
				    startActivity(i);

				    // Amplitude event
				    try {
					    // JSONObject.put can throw, and the empty catch drops the event, but the
					    // payment screen has already been started by then.
					    JSONObject event_properties = new JSONObject().put("from", "from profile");
					    Amplitude.logEvent("Taps on donate button", event_properties);
				    } catch (Exception e) { }
			    }
		    });

		}else if (unit == 0){
			badge.setVisibility(View.GONE);
		}

        //put on text views the strings.
        name.setText(userName);

        //display avatar
        imageLoader = new ImageLoader(getActivity());
        // A new loader is built each time the view is created, using the hosting activity as
        // context.
        imageLoader.DisplayImage(avatarUrl, avatar);

    }


}
