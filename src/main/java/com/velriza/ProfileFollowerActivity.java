/*
 * Shows a user's profile: a header with a two-page swipeable avatar and description pager,
 * counters for prays, followers and following, follow, message and add-pray buttons, and a list of
 * that user's prays below. onCreate works out which user to show from the launching Intent, fills
 * the screen at once from the local database, then starts a ConnectionToServer task that downloads
 * the user, the first page of prays and, for the own profile, the "my five" list. That task stores
 * the results in the database and then refreshes the header, the pager and the list adapter.
 * Pull-to-refresh, returning from an added pray and most activity results rerun the same download,
 * always cancelling the running task first. Follow and unfollow change the counters on screen
 * straight away, then post the change and store the user in a second task.
 */
package com.velriza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.cuubonandroid.sugaredlistanimations.SpeedScrollListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.util.CustomListView;
import com.velriza.util.ImageLoader;
import com.velriza.util.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Also serves as the listener for the "my five" dialog and for the pull-to-refresh gesture; both
 * callbacks lead back into setMy5Images or a fresh ConnectionToServer.
 */
public class ProfileFollowerActivity extends AppCompatActivity implements MyFiveFragmentPrays.ReadMy5DialogListener, OnRefreshListener {

    /**
     * my5 holds the current "my five" list, which setMy5Images needs to contain exactly five
     * prays; myPrays is the list read from the database when the screen opens.
     */
    private ArrayList<Pray> my5, myPrays;
    /**
     * Id of the profile being shown, copied from user in onCreate and used for every URL built
     * here.
     */
    private long userId;
    private SpeedScrollListener speedScrollListener;
    private CommentDBDataSource commentDBDataSource;
    private PrayDBDataSource prayDBDataSource;
    private UserDBDataSource userDBDataSource;
    private Button btnMessage;
    /**
     * True when the profile is the signed-in user's own, either from the "me" extra or because the
     * resolved user id matches myId; it switches on the "my five" row and the own-user data URL.
     */
    private boolean me = false;
    private PullToRefreshLayout mPullToRefreshLayout;
    private ImageLoader imageLoader;
    private HomeFragment home;
    private ViewPager pager;
    private LinearLayout layoutMy5;
    private ImageView imageAvatar1, imageRedBall1, imageAvatar2, imageRedBall2, imageAvatar3, imageRedBall3, imageAvatar4, imageRedBall4, imageAvatar5, imageRedBall5;
    private CustomListView listView;
    /**
     * Guards the first download in onCreate so it starts only once per instance.
     */
    private boolean dataShowed;
    public static final int PROFILE_FOLLOWER = 205;
    private ProfileFragmentAdapter mAdapter;
    private User user;
    private ImageView imageBackground;
    private TextView textViewPray, textViewFollowers, textViewFollowing;
    private LinearLayout layoutPrays, layoutFollowingProfile,layoutFollowersProfile;
    private HomeFragment.Adapter adapter;
    private Button buttonFollow, buttonAddPray;
    private LinearLayout linearButtons;
    /**
     * REGISTERED defaults to true, is overwritten by the Intent extra, and is read again from Tabs
     * in every onResume; followingDataDownloaded decides whether the follow button is shown before
     * the server answers.
     */
    private boolean fromNotification, REGISTERED = true, followingDataDownloaded;
    /**
     * Signed-in user's id from the default preferences; 0 when none is stored.
     */
    private long myId;
    /**
     * Request code for PrayActivity; a RESULT_OK answer to it triggers a full reload in
     * onActivityResult.
     */
    private final int ADD_PRAY = 210;

    @Override
    public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
        // From Honeycomb on the call goes to the AppCompat implementation; returning null on older
        // systems lets the LayoutInflater create the view itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Handler view creation for custom views.
            return super.onCreateView(parent, name, context, attrs);
        }
        else
            return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read before the Intent is parsed so the "me" branch and the later id comparison can use
        // it.
        myId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Id", 0);

        // Everything else depends on the extras, so an Intent without extras leaves user null.
        if (getIntent() != null) {

            if (getIntent().getExtras() != null) {

                fromNotification = getIntent().getBooleanExtra("fromNotification", false);

                REGISTERED = getIntent().getBooleanExtra("registered", true);

                if (getIntent().getData() != null && getIntent().getDataString() != null && getIntent().getDataString().contains("mf_user://")) {

                    try {

                        // Sätt id och användarnamn
                        String dataString = getIntent().getDataString();
                        dataString = dataString.replace("mf_user://", "");
                        // A string without "@" or with a non-numeric id throws here; the catch
                        // only logs, and user may stay null so the screen is not built.
                        String[] userData = dataString.split("@");
                        long id = Long.parseLong(userData[0]);
                        String user_name = userData[1];

                        user = new User();
                        user.setId(id);

                        user.setUser_name(user_name);
                        user.setName(user_name);



                        Amplitude.logEvent("Mention");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else if (getIntent().getParcelableExtra("user") != null) {

                    // The parcelable copy is replaced by the stored row when one exists, because
                    // the database copy may hold fresher counters and the follow state.
                    user = getIntent().getParcelableExtra("user");

                    try {

                        if (userDBDataSource == null)
                            userDBDataSource = new UserDBDataSource(this);

                        userDBDataSource.open();

                        // The "users" table name is passed to every UserDBDataSource call in this
                        // class.
                        User userDB = userDBDataSource.getUser(user.getId(), "users");

                        // Says whether the follow state of this user has already come from the
                        // server, which decides whether the follow button may be shown before the
                        // download finishes.
                        followingDataDownloaded = userDBDataSource.isFollowingStateDownloaded(user.getId(), "users");

                        if (userDB != null)
                            user = userDB;

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        userDBDataSource.close();
                    }


                } else if (getIntent().getLongExtra("userId", 0) > 0) {

                    // Used when only an id and a name are known, as from a notification or a list.
                    long userId = getIntent().getLongExtra("userId", 0);

                    String userName = getIntent().getStringExtra("name");

                    try {

                        if (userDBDataSource == null)
                            userDBDataSource = new UserDBDataSource(this);

                        userDBDataSource.open();

                        User userDB = userDBDataSource.getUser(userId, "users");

                        user = userDB;

                        // If the database has no row, a minimal user is built from the extras and
                        // the follow button stays hidden until the server answers.
                        if (user == null) {

                            user = new User();
                            user.setId(userId);

                            user.setUser_name(userName);
                            user.setName(userName);

                            followingDataDownloaded = false;


                        } else {

                            followingDataDownloaded = userDBDataSource.isFollowingStateDownloaded(user.getId(), "users");


                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        userDBDataSource.close();
                    }




                } else {

                    // ATT DET ÄR MIN PROFIL!!!!!!!

                    if (getIntent().getBooleanExtra("me", false)) {

                        // SÄTTA ATT DET ÄR ANVÄNDAREN
                        me = true;

                        // Own profile: the stored user with id myId; if that row is missing, user
                        // stays null and nothing below is set up.
                        try {

                            if (userDBDataSource == null)
                                userDBDataSource = new UserDBDataSource(this);

                            userDBDataSource.open();
                            User userDB = userDBDataSource.getUser(myId, "users");

                            user = userDB;

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            userDBDataSource.close();
                        }
                    }
                }
            }
        }

        if (user != null) {

            userId = user.getId();

            // Opening one's own profile through any other route still counts as the own profile,
            // so the "my five" row and the own-user URL are used.
            if (userId == myId)
                me = true;

            // Title and up navigation are set before setContentView; the title is the user's
            // display name.
            ActionBar actBar = getSupportActionBar();

            if (actBar != null) {

                actBar.setDisplayHomeAsUpEnabled(true);

                actBar.setDisplayShowTitleEnabled(true);

                if (user != null)
                    getSupportActionBar().setTitle(user.getName());

            }

            this.setContentView(R.layout.activity_profile_prays);

            // Now find the PullToRefreshLayout to setup
            mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

            // Now setup the PullToRefreshLayout
            ActionBarPullToRefresh.from(this)
                    // Mark All Children as pullable
                    .allChildrenArePullable()
                            // Set the OnRefreshListener
                    .listener(this)
                            // Finally commit the setup to our PullToRefreshLayout
                    .setup(mPullToRefreshLayout);


            // CustomListView holds the whole screen: the profile header is added as a list header
            // so it scrolls with the prays.
            listView = (CustomListView) findViewById(R.id.listPraysProfile);

            listView.setDivider(null);

            speedScrollListener = new SpeedScrollListener();

            listView.setOnScrollListener(speedScrollListener);

            // Inflated with no parent because it is attached through addHeaderView below.
            View header = getLayoutInflater().inflate(
                    R.layout.header_followers_profile, null, false);

            imageBackground = (ImageView) header
                    .findViewById(R.id.imageViewProfileBackground);

            // Created with the outer user, so each page reads whatever the user field holds when
            // it is built.
            mAdapter = new ProfileFragmentAdapter(getSupportFragmentManager());

            pager = (ViewPager) header.findViewById(R.id.pagerProfileFollower);

            pager.setAdapter(mAdapter);

            CirclePageIndicator indicator = (CirclePageIndicator) header
                    .findViewById(R.id.indicatorProfileFollower);

            indicator.setViewPager(pager);

            indicator
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }

                        @Override
                        public void onPageScrolled(int position,
                                                   float positionOffset, int positionOffsetPixels) {

                            // Only the swipe from page 0 to page 1 darkens the background image;
                            // swipes from page 1 back report position 0 as well, so the tint fades
                            // in reverse.
                            if (position == 0) {

                                // The tint starts after a third of the swipe: offset 0.5 gives
                                // alpha 0.17 and an ARGB alpha of 25, offset 1.0 gives 0.67 and
                                // 100, and any offset below 0.33 is clamped to 0.
                                float alpha = positionOffset - 0.33f;

                                if (alpha < 0)
                                    alpha = 0;

                                // SRC_ATOP draws the black layer only over the image's own pixels.
                                imageBackground.setColorFilter(Color.argb(
                                        (int) (alpha * 150), 0, 0, 0),
                                        PorterDuff.Mode.SRC_ATOP);
                            }

                        }

                        @Override
                        public void onPageSelected(int position) {

                        }

                    });

            indicator.notifyDataSetChanged();

            listView.setDividerHeight(0);
            // The header must be added before setAdapter, which happens further down.
            listView.addHeaderView(header);

            textViewPray = (TextView) findViewById(R.id.profileNumPraysFollower);

            textViewFollowers = (TextView) findViewById(R.id.numFollowersProfile);
            textViewFollowing = (TextView) findViewById(R.id.numFollowingProfileFollower);

            layoutPrays = (LinearLayout) findViewById(R.id.layoutPraysProfileFollower);
            layoutFollowersProfile = (LinearLayout) findViewById(R.id.layoutFollowersProfileFollower);
            layoutFollowingProfile = (LinearLayout) findViewById(R.id.layoutFollowingProfileFollower);

            buttonFollow = (Button) findViewById(R.id.btnFollowTextProfile);
            buttonAddPray = (Button) findViewById(R.id.buttonAddPray);

            // Set text
            String follow = getString(R.string.follow);

            // On Lollipop and later the button text is upper-cased in the default locale.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                follow = getString(R.string.follow).toUpperCase(Locale.getDefault());

            buttonFollow.setText(follow);

            btnMessage = (Button) findViewById(R.id.btnMessageProfileFollower);

            linearButtons = (LinearLayout) findViewById(R.id.linearButtons);

            // The own profile hides the follow and message buttons and shows the five avatars; the
            // ImageViews are looked up only here, so setMy5Images is only called when me is true.
            if (me) {

                linearButtons.setVisibility(View.GONE);

                layoutMy5 = (LinearLayout) findViewById(R.id.linearMy5);
                layoutMy5.setVisibility(View.VISIBLE);
                imageAvatar1 = (ImageView) findViewById(R.id.imageViewAvatar1);
                imageRedBall1 = (ImageView) findViewById(R.id.imageViewRedBall1);
                imageAvatar2 = (ImageView) findViewById(R.id.imageViewAvatar2);
                imageRedBall2 = (ImageView) findViewById(R.id.imageViewRedBall2);
                imageAvatar3 = (ImageView) findViewById(R.id.imageViewAvatar3);
                imageRedBall3 = (ImageView) findViewById(R.id.imageViewRedBall3);
                imageAvatar4 = (ImageView) findViewById(R.id.imageViewAvatar4);
                imageRedBall4 = (ImageView) findViewById(R.id.imageViewRedBall4);
                imageAvatar5 = (ImageView) findViewById(R.id.imageViewAvatar5);
                imageRedBall5 = (ImageView) findViewById(R.id.imageViewRedBall5);

            } else {

                // For other users the list's empty view is hidden so no placeholder shows while
                // the prays load.
                findViewById(android.R.id.empty).setVisibility(View.GONE);

            }

            // HomeFragment is only used as the outer instance required to create its inner Adapter
            // class.
            home = new HomeFragment();

            prayDBDataSource = new PrayDBDataSource(getApplicationContext());
            userDBDataSource = new UserDBDataSource(getApplicationContext());
            commentDBDataSource = new CommentDBDataSource(getApplicationContext());

            // All three data sources stay open for the reads below and are closed together in
            // finally, even when a read throws.
            try {

                userDBDataSource.open();
                prayDBDataSource.open();
                commentDBDataSource.open();

                if (user != null) {
                    textViewPray.setText(Utils.formatDecimal(user.getPrays_count()));
                    textViewFollowers.setText(Utils.formatDecimal(user.getFollowers_count()));
                    textViewFollowing.setText(Utils.formatDecimal(user.getFollowing_count()));
                }

                // VISA DEN INTE (OM DET ÄR FALSE)

                if (followingDataDownloaded)
                    buttonFollow.setVisibility(View.VISIBLE);

                // The label follows the stored follow state; the button itself stays hidden unless
                // followingDataDownloaded is true, and the download makes it visible.
                if (user.isFollowing())
                    buttonFollow.setText(R.string.followingTitle);
                else
                    buttonFollow.setText(R.string.follow);


                // The "my five" rows are read without a filter and drawn only if exactly five
                // prays that each have a user are found.
                if (me) {

                    my5 = prayDBDataSource.getAllPrays(userDBDataSource, commentDBDataSource, "my_five", null);

                    setMy5Images(my5);

                }

                // Builds the where clause author='<id>' OR author_repray='<id>', so prays written
                // and prays reposted by this user are both listed; for id 42 it reads author='42'
                // OR author_repray='42'.
                myPrays = prayDBDataSource.getAllPrays(userDBDataSource,
                        commentDBDataSource, "pray_friends",
                        "author" + "='" + userId + "' OR " + "author_repray" + "='" + userId + "'");

                // This constructor is given REGISTERED and userId; the adapters made in
                // ConnectionToServer use a shorter one.
                adapter = home.new Adapter(this, myPrays, true,
                        REGISTERED, speedScrollListener,
                        mPullToRefreshLayout, userId);

                listView.setAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                userDBDataSource.close();
                commentDBDataSource.close();
                prayDBDataSource.close();
            }

            // The first URL returns the user, the second page 1 of the prays; ConnectionToServer
            // reads them by these positions.
            if (!dataShowed) {

                dataShowed = true;

                // STARTA NERLADDNINGEN!!!!
                conn = new ConnectionToServer(this, false);
                Connection.executeAsyncTask(conn,
                        getURLDataUser(userId),
                        getURLPrays(userId, 1));

            }


            layoutPrays.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(getApplicationContext(),
                            ProfilePrays.class);

                    // The current list is handed over only when the adapter exists, so
                    // ProfilePrays may start without prays or the registered flag.
                    if (adapter != null && adapter.getListPrays() != null) {

                        myIntent.putExtra("registered", REGISTERED);
                        myIntent.putExtra("arrayPrays", adapter.getListPrays());

                    }

                    startActivity(myIntent);

                }
            });

            // Followers and following screens share one activity, told apart by the "type" extra
            // and given the profile id as a one-element string list.
            layoutFollowersProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(getApplicationContext(),
                            ListFollowersFollowingActivity.class);

                    if (REGISTERED)
                        myIntent.putExtra("registered", true);
                    else
                        myIntent.putExtra("registered", false);

                    // SKICKA MED TYPE!!!
                    myIntent.putExtra("type", "followers_profile_friends");

                    // DENNA ÄR EN STRÄNG I EN ARRAY
                    ArrayList<String> ids = new ArrayList<String>();
                    ids.add(Long.toString(userId));

                    myIntent.putExtra("members_id", ids);

                    startActivity(myIntent);

                }
            });

            layoutFollowingProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(getApplicationContext(),
                            ListFollowersFollowingActivity.class);

                    if (REGISTERED)
                        myIntent.putExtra("registered", true);
                    else
                        myIntent.putExtra("registered", false);

                    // SKICKA MED TYPE!!!
                    myIntent.putExtra("type", "following_profile_friends");

                    // DENNA ÄR EN STRÄNG I EN ARRAY
                    ArrayList<String> ids = new ArrayList<String>();
                    ids.add(Long.toString(userId));

                    myIntent.putExtra("members_id", ids);

                    startActivity(myIntent);

                }
            });

            // Works only for registered users. The change is shown before the request is sent: the
            // follow flag flips and the follower count moves by one, so 10 followers become 11 on
            // follow or 9 on unfollow.
            buttonFollow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    if (REGISTERED) {

                        int followers = user.getFollowers_count();
                        if (!user.isFollowing()) {

                            user.setFollowing(true);

                            followers++;

                            user.setFollowers_count(followers);

                            textViewFollowers.setText(Utils
                                    .formatDecimal(followers));

                            buttonFollow.setText(R.string.followingTitle);

                            Amplitude.logEvent("Follow");

                        } else if (user.isFollowing()) {

                            followers--;

                            user.setFollowers_count(followers);

                            textViewFollowers.setText(Utils
                                    .formatDecimal(followers));

                            user.setFollowing(false);

                            buttonFollow.setText(R.string.follow);

                            Amplitude.logEvent("Unfollow");

                        }

                        // A new follow task is started on each tap; the same URL is posted for
                        // follow and unfollow.
                        connFollow = new ConnectionToServerFollow();
                        Connection.executeAsyncTask(connFollow, getURLFollow(userId));


                    }

                }
            });

            buttonAddPray.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(ProfileFollowerActivity.this, PrayActivity.class);

                    if (REGISTERED)
                        myIntent.putExtra("registered", true);
                    else
                        myIntent.putExtra("registered", false);

                    // A RESULT_OK answer to ADD_PRAY reloads the profile and its prays in
                    // onActivityResult.
                    startActivityForResult(myIntent, ADD_PRAY);


                }
            });


            btnMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Static flag read by ChatFragment so the chat list reloads.
                    ChatFragment.REFRESH = true;

                    Intent myIntent = new Intent(
                            getApplicationContext(),
                            ChatMessageActivity.class);

                    // Skapa chatId
                    long chatId;
                    long otherId;

                    long user2Id = user.getId();
                    // The chat id always puts the smaller user id first, so both participants
                    // build the same id: myId 42 and user id 17 give "17,42".
                    if (user2Id < myId) {
                        chatId = user2Id;
                        otherId = myId;
                    } else {
                        chatId = myId;
                        otherId = user2Id;
                    }

                    myIntent.putExtra("chatId", chatId + ","
                            + otherId);

                    myIntent.putExtra("chatUserId", user.getId());

                    myIntent.putExtra("chatUserName",
                            user.getUser_name());

                    myIntent.putExtra("chatImage", user
                            .getAvatar());

                    if (REGISTERED)
                        myIntent.putExtra("registered", true);
                    else
                        myIntent.putExtra("registered", false);

                    startActivity(myIntent);

                    Amplitude.logEvent("Message");

                }
            });


        }
    }

    /**
     * Draws the five avatars and their unread dots, and wires the row to the "my five" dialog.
     * Returns without changes unless the list holds exactly five prays and every one of them has a
     * user.
     */
    private void setMy5Images(final ArrayList<Pray> arrayMy5) {

        if (arrayMy5 != null && arrayMy5.size() == 5) {

            if (imageLoader == null)
                imageLoader = new ImageLoader(getApplicationContext());

            // A pray whose user has not been downloaded would have no avatar, so the whole row is
            // left as it was.
            for (Pray prayFromList : arrayMy5) {

                // Att meddelande inte är nedladdat, returnera
                if (prayFromList.getUser() == null)
                    return;
            }

            imageLoader.DisplayImage(
                    arrayMy5.get(0).getUser().getAvatar(),
                    imageAvatar1);

            imageLoader.DisplayImage(
                    arrayMy5.get(1).getUser().getAvatar(),
                    imageAvatar2);

            imageLoader.DisplayImage(
                    arrayMy5.get(2).getUser().getAvatar(),
                    imageAvatar3);

            imageLoader.DisplayImage(
                    arrayMy5.get(3).getUser().getAvatar(),
                    imageAvatar4);

            imageLoader.DisplayImage(
                    arrayMy5.get(4).getUser().getAvatar(),
                    imageAvatar5);


            // A dot is shown for each pray that has not been checked and hidden for each checked
            // one.
            if (arrayMy5.get(0).isMy_five_checked())
                imageRedBall1.setVisibility(View.INVISIBLE);
            else
                imageRedBall1.setVisibility(View.VISIBLE);

            if (arrayMy5.get(1).isMy_five_checked())
                imageRedBall2.setVisibility(View.INVISIBLE);
            else
                imageRedBall2.setVisibility(View.VISIBLE);

            if (arrayMy5.get(2).isMy_five_checked())
                imageRedBall3.setVisibility(View.INVISIBLE);
            else
                imageRedBall3.setVisibility(View.VISIBLE);

            if (arrayMy5.get(3).isMy_five_checked())
                imageRedBall4.setVisibility(View.INVISIBLE);
            else
                imageRedBall4.setVisibility(View.VISIBLE);

            if (arrayMy5.get(4).isMy_five_checked())
                imageRedBall5.setVisibility(View.INVISIBLE);
            else
                imageRedBall5.setVisibility(View.VISIBLE);

            // The dialog gets this list; when it finishes, onFinishReadMy5Dialog passes a list
            // back and the row is drawn again.
            layoutMy5.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    FragmentManager fm = getSupportFragmentManager();
                    MyFiveFragmentPrays alertDialog = new MyFiveFragmentPrays(
                            arrayMy5, true);
                    alertDialog.show(fm, "My5");

                    Amplitude.logEvent("Tap on my five from profile");
                }
            });

        }
    }

    /**
     * Builds the post body from the given token and the "id" preference, which is null when that
     * key is missing.
     */
    public static HashMap<String, String> sendFollow(SharedPreferences prefs,
                                                     String token) {

        HashMap<String, String> input = new HashMap<String, String>();
        input.put("token", token);
        input.put("id", prefs.getString("id", null));

        return input;
    }

    /**
     * Returns an empty string when no token is stored.
     */
    private String getURLMyFive() {

        String token = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString(
                "Token", null);

        String URL = "";

        if (PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString(
                "Token", null) != null) {
            URL = "https://api.app-backend.example/user/myfive" + "?token=" + token;

        }

        return URL;
    }

    private String getURLFollow(long userId) {

        return "https://api.app-backend.example/user/" + userId + "/follow";
    }

    /**
     * The own profile uses the user endpoint without an id plus a two-letter language taken from
     * the default locale, so "sv_SE" becomes "sv"; other profiles put the id in the path.
     */
    private String getURLDataUser(long userId) {

        if (me) {

            // substring(0, 2) needs a locale string of at least two characters.
            String lang = Locale.getDefault().toString();
            lang = lang.substring(0, 2);

            return "https://api.app-backend.example/user?token=" + PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString(
                    "Token", null) + "&language=" + lang;

        } else {

            return "https://api.app-backend.example/user/" + userId + "?token="
                    + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
                    "Token", null);

        }


    }

    /**
     * The token is appended only when one is stored; the timestamp comes from getTimeStamp.
     */
    private String getURLPrays(long userId, int page) {

        // <url>/user/{user_id}/prays?page={page#}&timestamp={unix timestamp}&token={user token}

        String token = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString(
                "Token", null);

        String URL = "";

        if (PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString(
                "Token", null) == null) {

            URL = "https://api.app-backend.example/user/" + userId + "/prays?page="
                    + Integer.toString(page) + "&timestamp="
                    + Integer.toString(getTimeStamp());

        } else {

            URL = "https://api.app-backend.example/user/" + userId + "/prays?page="
                    + Integer.toString(page) + "&timestamp="
                    + Integer.toString(getTimeStamp()) + "&token=" + token;

        }

        return URL;
    }

    /**
     * At most one download and one follow task are referenced at a time; onDestroy cancels both.
     */
    private ConnectionToServer conn;
    private ConnectionToServerFollow connFollow;

    /**
     * Seconds since the epoch, cut down to an int.
     */
    public int getTimeStamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * The up button either rebuilds the back stack with Tabs (when opened from a notification) or
     * ends with RESULT_OK and "close" set to true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            if (fromNotification) {

                Intent backIntent = new Intent(this, Tabs.class);

                TaskStackBuilder.create(this).addNextIntent(backIntent).startActivities();
                finish();

            } else {

                // The "close" extra is the same one this activity handles for PROFILE_FOLLOWER
                // results, so stacked profiles can close one after another.
                Intent i = new Intent();
                Bundle information = new Bundle();
                information.putBoolean("close", true);

                i.putExtras(information);

                // When hosted inside a parent activity, the result has to be set on the parent.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, i);
                } else {
                    getParent().setResult(Activity.RESULT_OK, i);
                }

                finish();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Two pages: position 1 is the description, every other position the avatar page.
     */
    class ProfileFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Stays null with the one-argument constructor, which is the one onCreate uses, so pages
         * read the outer user.
         */
        private User followerUser = null;

        public ProfileFragmentAdapter(FragmentManager fm) {
            super(fm);

        }

        public ProfileFragmentAdapter(FragmentManager fm, User user) {
            super(fm);
            followerUser = user;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;

            String town = "";
            String state = "";
            String country = "";

            String name = "";
            String avatar = "";

            String about = "";

            // All fields default to empty strings, so with no user at all the description page
            // gets empty text.
            if (followerUser == null) {

                if (user != null) {
                    name = user.getName();
                    avatar = user.getAvatar();
                    about = user.getAbout_me();
                    town = user.getCity();
                    state = user.getState();
                    country = user.getCountry();

                }
            } else {

                // followerUser != null
                name = followerUser.getName();
                avatar = followerUser.getAvatar();
                about = followerUser.getAbout_me();
                town = followerUser.getCity();
                state = followerUser.getState();
                country = followerUser.getCountry();
            }

            switch (i) {

                case 1:
                    fragment = new ProfileFragmentDescription(about, town,
                            state, country);
                    break;

                default:
                    // The subscriber flag and unit are always read from the outer user, even when
                    // followerUser is set.
                    fragment = new ProfileFragmentAvatar(name, avatar, me, user.isSubscriber(), user.getUnit());
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild both pages, which is how new user data
         * from the download reaches the header.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    @Override
    protected void onResume() {

        // Re-read on every resume because registering can happen in another screen while this one
        // is paused.
        REGISTERED = Tabs.checkIfRegistered(this);

        Amplitude.startSession();
        Amplitude.logEvent("Profile screen");

        super.onResume();
    }

    /**
     * Works like the up button when opened from a notification; otherwise it finishes without
     * setting the "close" result.
     */
    @Override
    public void onBackPressed() {

        if (fromNotification) {

            Intent backIntent = new Intent(this, Tabs.class);

            TaskStackBuilder.create(this).addNextIntent(backIntent).startActivities();
            finish();

        } else {
            finish();

        }

        super.onBackPressed();
    }

    /**
     * Only a list of exactly five prays replaces my5 and redraws the row.
     */
    @Override
    public void onFinishReadMy5Dialog(ArrayList<Pray> arrayPray) {

        if (arrayPray != null && arrayPray.size() == 5) {
            my5 = arrayPray;

            setMy5Images(my5);
        }
    }

    /**
     * Only RESULT_OK answers are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // After a new pray is added, the running download is cancelled and restarted so the
            // counters and list include it.
            if (requestCode == ADD_PRAY) {

                if (conn != null) {
                    conn.cancel(true);
                    conn = null;
                }

                conn = new ConnectionToServer(this, false);
                Connection.executeAsyncTask(conn, getURLDataUser(userId), getURLPrays(userId, 1));

            } else if (requestCode == HomeFragment.PRAY_COMMENTS) {

                // For comments and solved prays the returned pray replaces the one at the
                // adapter's selected position, if that position is set and still inside the list.
                Pray pray = data.getParcelableExtra("pray");

                if (pray != null) {

                    if (adapter != null && adapter.getListPrays() != null) {

                        int position = adapter.getPositionSelected();

                        if (position != -1 && position < adapter.getListPrays().size()) {

                            adapter.getListPrays().remove(position);

                            adapter.getListPrays().add(position, pray);

                            adapter.notifyDataSetChanged();

                        }
                    }
                }
            } else if (requestCode == PROFILE_FOLLOWER) {

                // A profile opened from this one asked to close, so the request is passed on to
                // this activity's caller.
                Intent i = new Intent();
                Bundle information = new Bundle();
                information.putBoolean("close", true);

                i.putExtras(information);

                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, i);
                } else {
                    getParent().setResult(Activity.RESULT_OK, i);
                }

                finish();

            } else if (requestCode == HomeFragment.SOLVE_PRAY) {

                Pray pray = data.getParcelableExtra("pray");

                if (pray != null) {

                    if (adapter != null && adapter.getListPrays() != null) {

                        int position = adapter.getPositionSelected();

                        if (position != -1 && position < adapter.getListPrays().size()) {

                            adapter.getListPrays().remove(position);

                            adapter.getListPrays().add(position, pray);

                            adapter.notifyDataSetChanged();

                        }
                    }
                }
            } else {

                // Any other OK result reloads the profile and the first page of prays.
                if (conn != null) {
                    conn.cancel(true);
                    conn = null;
                }

                conn = new ConnectionToServer(this, false);
                Connection.executeAsyncTask(conn, getURLDataUser(userId), getURLPrays(userId, 1));

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {

        Amplitude.endSession();

        super.onPause();
    }

    /**
     * Cancelling the tasks keeps their callbacks from running after the activity is gone.
     */
    @Override
    protected void onDestroy() {

        if (conn != null) {
            conn.cancel(true);
            conn = null;
        }

        if (connFollow != null) {
            connFollow.cancel(true);
            connFollow = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Pull-to-refresh always reloads page 1 and replaces the list.
     */
    @Override
    public void onRefreshStarted(View view) {

        if (conn != null) {
            conn.cancel(true);
            conn = null;
        }

        conn = new ConnectionToServer(this, false);
        Connection.executeAsyncTask(conn, getURLDataUser(userId), getURLPrays(userId, 1));

    }

    // HÄMTAR med page 1
    public class ConnectionToServer extends AsyncTask<String, Void, String> {

        /**
         * True means the downloaded "my five" list differs from the one already shown, so it is
         * saved and drawn; it stays true when there was no previous list.
         */
        private boolean clone = true;
        /**
         * Server copy of the profile; null when its request or parse failed, and then
         * onPostExecute keeps the activity's user.
         */
        private User user;
        private Gson gson;
        private ArrayList<Pray> arrayPrays;
        private ArrayList<Pray> arrayMy5;
        /**
         * True appends the downloaded prays to the adapter, false replaces its list; every
         * construction in this class passes false.
         */
        private boolean newPage;
        private Activity mContext;

        /**
         * The context is used only as the context for newly created adapters.
         */
        public ConnectionToServer(Activity context, boolean newPage) {
            mContext = context;
            this.newPage = newPage;
        }

        /**
         * Runs on the UI thread: shows the refresh indicator and makes sure the data sources exist
         * before doInBackground opens them.
         */
        protected void onPreExecute() {

            mPullToRefreshLayout.setRefreshing(true);

            if (prayDBDataSource == null)
                prayDBDataSource = new PrayDBDataSource(getApplicationContext());

            if (userDBDataSource == null)
                userDBDataSource = new UserDBDataSource(getApplicationContext());

            if (commentDBDataSource == null)
                commentDBDataSource = new CommentDBDataSource(getApplicationContext());

            super.onPreExecute();

        }

        /**
         * Expects urls[0] for the user and urls[1] for the prays page. Returns the raw prays
         * response, or null if that page could not be fetched or parsed, in which case nothing is
         * written to the database.
         */
        protected String doInBackground(String... urls) {

            String ret = null;

            try {

                gson = new GsonBuilder().create();

                JsonParser parser = new JsonParser();

                // If the user request fails, this field stays null, so onPostExecute keeps the
                // activity's user.
                try {
                    JsonObject obj = parser
                            .parse(Connection.getURLContent(urls[0], null))
                            .getAsJsonObject();
                    user = gson.fromJson(obj, User.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }



                // The "my five" list is only downloaded for the own profile and sorted by
                // timestamp; a failure here leaves arrayMy5 null and does not stop the rest.
                if (me) {
                    try {

                        JsonArray arr = parser
                                .parse(Connection.getURLContent(
                                        getURLMyFive(), null))
                                .getAsJsonArray();

                        arrayMy5 = gson.fromJson(arr,
                                new TypeToken<List<Pray>>() {
                                }.getType());

                        Pray.sortArraListTimestamp(arrayMy5);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                // Unlike the user and "my five" requests, a failure here is caught by the outer
                // catch and skips saving.
                ret = Connection.getURLContent(urls[1], null);


                JsonArray arr = parser.parse(ret).getAsJsonArray();

                arrayPrays = gson
                        .fromJson(arr, new TypeToken<List<Pray>>() {
                        }.getType());

                // The database is opened and closed inside this task, separately from the UI
                // thread's use in onCreate.
                try {
                    userDBDataSource.open();
                    prayDBDataSource.open();
                    commentDBDataSource.open();

                    // Saved even when the user request failed, in which case this field is still
                    // null.
                    userDBDataSource.saveUser(user, true, "users");

                    prayDBDataSource.savePrays(arrayPrays, userDBDataSource, commentDBDataSource, "pray_friends");

                    // Only a non-empty download can replace "my five". When the first pray's id
                    // matches the one already shown, the list is treated as unchanged: nothing is
                    // saved and the row is not redrawn. Otherwise the table is cleared and the new
                    // list is written.
                    if (arrayMy5 != null && !arrayMy5.isEmpty()) {

                        if (my5 != null && !my5.isEmpty()) {

                            // Kontrollera om det behöver ändras!
                            if (arrayMy5.get(0).getId() == my5.get(0).getId())
                                clone = false;
                            else {

                                clone = true;

                                prayDBDataSource.deleteAllPrays("my_five");

                            }

                        }

                        if (clone)
                            prayDBDataSource.savePrays(arrayMy5, userDBDataSource, commentDBDataSource, "my_five");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    userDBDataSource.close();
                    commentDBDataSource.close();
                    prayDBDataSource.close();

                }


            } catch (Exception e) {

                e.printStackTrace();
                ret = null;

            }

            return ret;

        }

        /**
         * Runs on the UI thread: stops the refresh indicator, then updates the header, the "my
         * five" row and the list, each only when its part of the download succeeded.
         */
        protected void onPostExecute(String result) {

            try {


                mPullToRefreshLayout.setRefreshing(false);

                // Replacing the activity's user lets the follow button and the pager pages use the
                // server's counts and follow state.
                if (user != null) {
                    ProfileFollowerActivity.this.user = user;
                    textViewPray.setText(Utils.formatDecimal(user
                            .getPrays_count()));

                    textViewFollowers.setText(Utils
                            .formatDecimal(user.getFollowers_count()));

                    textViewFollowing.setText(Utils
                            .formatDecimal(user.getFollowing_count()));

                    // The follow button is made visible as soon as the server user has arrived,
                    // even when it was hidden in onCreate.
                    buttonFollow.setVisibility(View.VISIBLE);

                    if (user.isFollowing())
                        buttonFollow.setText(R.string.followingTitle);
                    else
                        buttonFollow.setText(R.string.follow);

                }

                // A cloned list is kept in my5, so later changes to this task's list do not reach
                // the screen; the field is cleared afterwards.
                if (arrayMy5 != null && arrayMy5.size() == 5) {

                    if (clone) {
                        my5 = (ArrayList<Pray>) arrayMy5.clone();

                        setMy5Images(my5);
                    }

                    arrayMy5 = null;

                }

                // An empty page creates an adapter only when none exists and marks that there are
                // no more prays; an existing adapter keeps its list.
                if (arrayPrays != null && arrayPrays.isEmpty()) {

                    if (adapter == null) {

                        adapter = home.new Adapter(mContext,
                                arrayPrays, true, speedScrollListener,
                                mPullToRefreshLayout);

                        adapter.setIsMorePrays(false);

                        if (listView != null)
                            listView.setAdapter(adapter);
                    }
                } else if (arrayPrays != null) {

                    try {

                        if (adapter == null) {

                            if (home != null) {

                                adapter = home.new Adapter(mContext,
                                        arrayPrays, true, speedScrollListener,
                                        mPullToRefreshLayout);

                                listView.setAdapter(adapter);
                            }
                        } else {

                            // Appending clears the loading flag first; otherwise the whole list is
                            // replaced with page 1.
                            if (newPage) {

                                adapter.setLoadingNewPage(false);

                                for (Pray pr : arrayPrays)
                                    adapter.add(pr);

                            } else
                                adapter.setListPrays(arrayPrays);

                            adapter.notifyDataSetChanged();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Rebuilds both pager pages from the new user data.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();

            } catch (Exception e) {

                if (e != null)
                    e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Posts the follow toggle with the stored token, then stores the activity's user, which
     * already holds the toggled flag and count from the click.
     */
    private class ConnectionToServerFollow extends AsyncTask<String, Void, String> {

        public ConnectionToServerFollow() {
            super();
        }

        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            String response = null;

            try {

                HashMap<String, String> postData = new HashMap<>();

                postData.put("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", null));

                // The response is returned but not used by onPostExecute.
                response = Connection.postMethod(urls[0], postData, "POST", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

                try {

                    if (userDBDataSource == null)
                        userDBDataSource = new UserDBDataSource(getApplicationContext());

                    userDBDataSource.open();
                    // Stored after the post whether or not it succeeded, so the local row keeps
                    // the state shown on screen.
                    userDBDataSource.saveUser(user, true, "users");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    userDBDataSource.close();
                }


            } catch (Exception e) {

                e.printStackTrace();

                response = null;

            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }

    }

}
