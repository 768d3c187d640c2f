/*
 * Shows one pray with its comment thread and lets the signed-in user pray, repray, poke, comment,
 * translate, thank, report, hide or delete it. onCreate picks where the pray comes from: a deep
 * link, a parcelable extra, or an id to fetch. It then renders either the urgent layout or the
 * comment list, and setHeaderView fills the shared header in both cases. Comments come first from
 * the local database and then from the server, and either pass can replace the list held in the
 * static pray that the adapter and the background tasks read and write. Most actions update the
 * screen first and then post to the server in an AsyncTask, and closing the screen hands the
 * possibly changed pray back to the caller as a result.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Comment;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.payments.PmtStepOneActivity;
import com.velriza.util.CampaignHelper;
import com.velriza.util.ImageLoader;
import com.velriza.util.Linkify;
import com.velriza.util.ListViewNoError;
import com.velriza.util.TypefaceTextView;
import com.velriza.util.Utils;
import com.velriza.util.WebViewActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

public class PrayCommentsActivity extends AppCompatActivity {

	/**
	 * Held statically, so every instance of this activity shares one pray, including the
	 * urgent-mode instance opened from the urgent button; onCreate, GetPrayFromServer and the
	 * adapter all read or replace this same object.
	 */
	private static Pray pray;
	/**
	 * The signed-in user, loaded in onCreate from the local users table by the id stored under
	 * "Id"; it stays null if that lookup fails, and the ownership checks below test it for null
	 * first.
	 */
	private User me;

	private ImageLoader imageLoader;
	private EditText editComment;
	private ImageButton buttonSend;
	private LinearLayout headerView;
	private TextView content;
	private TextView name;
	private TextView city;
	private ImageView avatar;
	private ImageView avatarBackground;
	private TextView repray;
	private UserDBDataSource userDBDataSource;
	private AppCompatButton buttonPray;
	private TextView praysCount;
	private RelativeLayout layoutCountPrays;
	private TextView textComments;
	private ImageView imageComments;
	private ImageView imageBadge;
	private LinearLayout linearFeatured;
	private LinearLayout linearExpand;
	private LinearLayout linearRepray;
	private LinearLayout linearPoke;
	private LinearLayout linearComments;
	private TextView textPoke;
	private TextView buttonTranslate;
	private TextView textRepray;
	private LinearLayout buttonUrgent;
	private TextView datestamp;
	private ImageView chevron;
	private ImageView imageContentType;
	private TextView textContentType;
	private ListViewNoError listView;
	private GetPrayFromServer getPrayFromServer;
	/**
	 * Id of the pray to fetch when no usable parcelable pray arrives; -1 from the extras path
	 * means none, which makes onCreate finish.
	 */
	private long prayId;
	/**
	 * True when opened from a notification or deep link; Up and Back then start the tabs screen as
	 * a new task stack before leaving.
	 */
	private boolean fromNotification;
	/**
	 * Id of a comment to scroll to once the server copy of the pray has loaded; 0 means none.
	 */
	private long commentId;
	private SendComment sendComment;
	private ConnectionToServer conn;
	private LinearLayout linearWriteComment;
	private ScrollView scrollViewUrgent;
	private LinearLayout linearCommentsUrgent;
	/**
	 * True for the urgent layout; it also keeps the urgent button hidden, so an urgent screen
	 * cannot open another one.
	 */
	private boolean urgent;
	private UrgentPrayView urgentPrayView;
	private CommentsAdapter adapter;
	/**
	 * Gates sending comments; it is read from the intent or from the deep-link check in onCreate
	 * and read again on every onResume.
	 */
	private boolean REGISTERED = true;
	private boolean fromSearch;
	private ConnectionToServer connToRepray;
	private GetNewComments getNewComments;
	private PullToRefreshLayout mPullToRefreshLayout;
	private CommentDBDataSource commentDBDataSource;
	private PrayDBDataSource prayDBDataSource;
	private LinearLayout linearTooltip;
	private TextView tooltipButtonOk;
	private DeletePray deletePray;
	private ReportPray reportPray;
	private TranslatePray translatePray;
	private ThankComment thankComment;
	/**
	 * When set, the next comment is posted with a solved flag and the pray is handed back to the
	 * caller marked solved.
	 */
	private boolean solvePray;
	private TranslateComment translateComment;
	private NoShowPray noShowPray;



	/**
	 * Delegates to the platform from Honeycomb on; on older versions it returns null so the
	 * inflater creates the view itself.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context,
							 AttributeSet attrs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.onCreateView(parent, name, context, attrs);
		} else {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_pray_comments);

		if (getIntent() != null) {
			// A deep link is recognised by its data string containing both "velriza" and "id=";
			// the pray is then always fetched, so any static pray left by an earlier screen is
			// cleared first.
			if (getIntent().getDataString() != null && getIntent().getDataString().contains("velriza") && getIntent().getDataString().contains("id=")) {
				String prayIdString = getIntent().getData().getQueryParameter("id");
				if (prayIdString != null){
					pray = null;
					// A malformed id is only logged, and prayId keeps its previous value, 0 on a
					// fresh instance.
					try { prayId = Long.parseLong(prayIdString); } catch (Exception e) { e.printStackTrace(); }
					fromNotification = true;
					// Deep links carry no registration extra, so registration is read from stored
					// state instead.
					REGISTERED = Tabs.checkIfRegistered(getApplicationContext());
				}

			} else {
				// Extras path; prayId defaults to -1 and commentId to 0, the "none" values that
				// the dispatch at the end of onCreate and GetPrayFromServer test.
				urgent = getIntent().getBooleanExtra("urgent", false);
				fromNotification = getIntent().getBooleanExtra(
						"fromNotification", false);
				pray = getIntent().getParcelableExtra("pray");
				prayId = getIntent().getLongExtra("prayId", -1);
				REGISTERED = getIntent().getBooleanExtra("registered", true);
				fromSearch = getIntent().getBooleanExtra("fromSearch", false);
				solvePray = getIntent().getBooleanExtra("solvePray", false);
				commentId = getIntent().getLongExtra("commentId", 0);
			}
		}

		// The user source is opened only for this lookup and closed in finally even when getUser
		// throws; with no stored id the lookup uses 0.
		try {
			if(userDBDataSource == null){
				userDBDataSource = new UserDBDataSource(
						getApplicationContext());
			}
			userDBDataSource.open();

			long id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Id", 0);
			me = userDBDataSource.getUser(id, "users");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			userDBDataSource.close();
		}

		listView = (ListViewNoError) findViewById(R.id.listViewPrayComments);
		// Inflated without a parent because it is attached later to exactly one place: the list
		// header in normal mode, or the urgent scroll view's layout in urgent mode.
		headerView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.pray_comments_header, null, false);
		editComment = (EditText) findViewById(R.id.editTextSendComment);
		buttonSend = (ImageButton) findViewById(R.id.imageButtonSendComment);
		imageLoader = new ImageLoader(getApplicationContext());

		content = (TextView) headerView.findViewById(R.id.Pray);
		name = (TextView) headerView.findViewById(R.id.textName);
		datestamp = (TextView) headerView
				.findViewById(R.id.txtDatestamp);
		city = (TextView) headerView.findViewById(R.id.textCity);
		avatar = (ImageView) headerView.findViewById(R.id.imageAvatar);
		avatarBackground = (ImageView) headerView.findViewById(R.id.imageAvatarBackground);
		repray = (TextView) headerView.findViewById(R.id.textRepray);
		buttonPray = (AppCompatButton) headerView.findViewById(R.id.btnPrayRepray);
		praysCount = (TextView) headerView.findViewById(R.id.txtCountPrays);
		layoutCountPrays = (RelativeLayout) headerView
				.findViewById(R.id.layoutCountPrays);
		linearExpand = (LinearLayout) headerView
				.findViewById(R.id.linearPrayExpand);
		linearRepray = (LinearLayout) headerView
				.findViewById(R.id.layoutPraysRepray);
		linearPoke = (LinearLayout) headerView
				.findViewById(R.id.layoutPraysPoke);
		linearFeatured = (LinearLayout) headerView
				.findViewById(R.id.linearFeatured);

		textPoke = (TextView) headerView.findViewById(R.id.textViewPoke);
		buttonTranslate = (TextView) headerView
				.findViewById(R.id.buttonTranslate);
		textRepray = (TextView) headerView.findViewById(R.id.buttonRepray);
		linearComments = (LinearLayout) headerView
				.findViewById(R.id.layoutPraysComment);
		textComments = (TextView) headerView.findViewById(R.id.txtComments);
		imageComments = (ImageView) headerView.findViewById(R.id.imageComments);

		imageBadge = (ImageView) headerView.findViewById(R.id.imageBadge);

		linearWriteComment = (LinearLayout) findViewById(R.id.linearWriteComment);
		linearCommentsUrgent = (LinearLayout) findViewById(R.id.linearCommentsUrgent);
		scrollViewUrgent = (ScrollView) findViewById(R.id.scrollViewUrgent);

		buttonUrgent = (LinearLayout) headerView
				.findViewById(R.id.buttonUrgent);
		linearTooltip = (LinearLayout) headerView
				.findViewById(R.id.tooltip);
		tooltipButtonOk = (TextView) headerView
				.findViewById(R.id.tooltipButtonOk);

		textContentType = (TextView) headerView.findViewById(R.id.textContentType);
		imageContentType = (ImageView) headerView.findViewById(R.id.imageContentType);
		chevron = (ImageView) headerView.findViewById(R.id.chevron);


		// Moves the chevron using dimension resources; nothing changes unless its layout params
		// support margins.
		int marginTop = (int) getResources().getDimension(R.dimen.half_side_margin);
		int marginRight = (int) getResources().getDimension(R.dimen.quad_side_margin);
		setMargins(chevron, 0, marginTop, marginRight, 0);

		// Must run before any AsyncTask starts, because their onPreExecute calls setRefreshing on
		// the layout created here.
		createProgressBar();

		// Dispatch order: an urgent request with a pray wins; a pray that carries its user is
		// rendered at once and then refreshed; otherwise an id triggers a fetch; with none of
		// these the screen closes.
		if (urgent && pray != null) {
			setUrgentView();
		} else if (pray != null && pray.getUser() != null) {
			setPrayViewAndComments(true);
		} else if (prayId != -1) {
			Connection
					.executeAsyncTask(getPrayFromServer = new GetPrayFromServer());
		} else {
			finish();
		}
	}

	/**
	 * Replaces all four margins of v and requests a new layout; views whose params are not
	 * MarginLayoutParams are left unchanged.
	 */
	public static void setMargins (View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	/**
	 * Wraps the activity's content root in a pull-to-refresh layout; the background tasks use its
	 * header progress bar as a busy indicator through setRefreshing.
	 */
	private void createProgressBar() {
		mPullToRefreshLayout = new PullToRefreshLayout(PrayCommentsActivity.this);

		ActionBarPullToRefresh.from(PrayCommentsActivity.this)
				.options(Options.create().scrollDistance(.75f).build())
				.insertLayoutInto((ViewGroup) findViewById(android.R.id.content))
				.setup(mPullToRefreshLayout);

		// The cast relies on the library's default header transformer being in use; the text
		// area's background, the bar colour and the bar height come from resources.
		DefaultHeaderTransformer header = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
		header.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(getResources().getColor(R.color.white));
		header.setProgressBarColor(getResources().getColor(R.color.actionbar_background));

		int progressBarHeight = (int) getResources().getDimension(R.dimen.progres_bar_height);
		header.setProgressBarHeight(progressBarHeight);
	}

	/**
	 * headerView goes into the urgent layout instead of the list, so the list and the comment bar
	 * are hidden, and the header is followed by an UrgentPrayView built for the same pray.
	 */
	private void setUrgentView() {
		setHeaderView(pray);
		listView.setVisibility(View.GONE);
		linearWriteComment.setVisibility(View.GONE);
		linearCommentsUrgent.addView(headerView);
		urgentPrayView = new UrgentPrayView(this, pray);
		linearCommentsUrgent.addView(urgentPrayView.getView());
		scrollViewUrgent.setVisibility(View.VISIBLE);
	}

	/**
	 * Waits 200 ms so the urgent view has been laid out and getTop returns its real offset, then
	 * smooth-scrolls the scroll view down by that offset.
	 */
	public void scrollToUrgent(){
		Handler mHandler = new Handler();
		Runnable mScrollViewRunnable = new Runnable() {
			public void run() {
				scrollViewUrgent.smoothScrollBy(0, urgentPrayView.getView().getTop());
			}
		};
		mHandler.postDelayed(mScrollViewRunnable, 200 );
	}

	/**
	 * Renders the header and wires the comment list for the current static pray. Passing true also
	 * shows cached comments and starts a server refresh; GetPrayFromServer passes false because it
	 * loads the pray itself.
	 */
	private void setPrayViewAndComments(boolean getNewCommentsFromServer) {
		setHeaderView(pray);

		buttonSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Blank text (after trimming), a missing pray or an unregistered user makes the
				// tap do nothing, and the text stays in the box.
				if (editComment != null && editComment.getText() != null
						&& editComment.getText().toString().trim().length() > 0
						&& pray != null && REGISTERED) {
					if(pray.getComments() == null){
						pray.setComments(new ArrayList<Comment>());
					}

					// Comment timestamps are Unix seconds, not milliseconds.
					long utcTime = System.currentTimeMillis() / 1000L;

					// Optimistic local comment with id 0, written by me; its language is the first
					// two characters of the locale string, for example "en_US" gives "en", the
					// same code the translate buttons compare against.
					Comment coment = new Comment(0,
							pray.getId(),
							utcTime,
							me,
							editComment.getText().toString().trim(),
							Locale.getDefault().toString().substring(0, 2),
							false,
							false);

					// Added before the request so it shows at once; a later cache load or
					// GetNewComments replaces the whole list with the stored or fetched copy.
					pray.getComments().add(coment);

					textComments.setText(getResources().getQuantityString(
							R.plurals.countComments,
							pray.getComments().size(),
							pray.getComments().size()));
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						scrollToLastPosition();
					}

					// The box is cleared only after the trimmed text has been copied into the
					// comment.
					editComment.setText("");
					sendComment = new SendComment();
					Connection.executeAsyncTaskPrayComment(
							sendComment, coment);
					Amplitude.logEvent("Sends comment");


				}
			}
		});
		// On the first render the header must be added before setAdapter, which older ListView
		// versions require; later renders only swap the adapter's list, because the header is
		// already attached.
		if (adapter == null) {
			adapter = new CommentsAdapter(getApplicationContext(),
					pray.getComments());
			listView.addHeaderView(headerView);
			listView.setAdapter(adapter);
		} else {
			adapter.setArrayComments(pray.getComments());
			adapter.notifyDataSetChanged();
		}
		// Cached comments are shown before the network request starts, so the list is filled while
		// it runs.
		if(getNewCommentsFromServer){
			populateFromDB();
			Connection.executeAsyncTask(getNewComments = new GetNewComments());
		}
		// Solve mode only focuses the box and changes its hint; the solved flag itself is added
		// when SendComment posts.
		if (solvePray) {
			editComment.requestFocus();
			editComment.setHint(getString(R.string.hintSolvePray));
		}
	}

	/**
	 * Packs the current draft under "content" and, when a pray is loaded, its id under "id"; with
	 * no pray the map holds only the draft.
	 */
	private HashMap<String, String> saveCommentForLater() {
		String commentContent = editComment.getText().toString();
		if (commentContent == null){
			commentContent = "";
		}
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("content", commentContent);
		if(pray != null){
			hash.put("id", String.valueOf(pray.getId()));
		}
		return hash;
	}

	/**
	 * Builds request parameters from the given token and, only if a draft is stored under
	 * "content" in these preferences, that draft; with nothing stored the map holds just the
	 * token.
	 */
	public static HashMap<String, String> sendComment(
			SharedPreferences prefs,
			String token) {
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("token", token);
		if (prefs.getString("content", null) != null){
			hash.put("content", prefs.getString("content", ""));
		}

		return hash;
	}

	/**
	 * Loads this pray's comments from the local comment table, resolving authors through the user
	 * source. A null or empty result keeps the list already shown, any failure is only logged, and
	 * both sources are closed in finally.
	 */
	private void populateFromDB() {
		if(commentDBDataSource == null) {
			commentDBDataSource = new CommentDBDataSource(
					getApplicationContext());
		}
		if (userDBDataSource == null) {
			userDBDataSource = new UserDBDataSource(getApplicationContext());
		}
		try {
			userDBDataSource.open();
			commentDBDataSource.open();

			ArrayList<Comment> comments = (commentDBDataSource.getComments(pray.getId(), userDBDataSource));

			if(comments != null && comments.size() > 0){
				pray.setComments(comments);
				textComments.setText(getResources().getQuantityString(
						R.plurals.countComments, comments.size(),
						comments.size()));
				if (adapter != null) {
					adapter.setArrayComments(pray.getComments());
					adapter.notifyDataSetChanged();
				} else {
					adapter = new CommentsAdapter(getApplicationContext(),
							pray.getComments());
					if (listView != null) {
						listView.setAdapter(adapter);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			userDBDataSource.close();
			commentDBDataSource.close();
		}

	}

	/**
	 * Jumps to the last comment once the list has processed the data change. The header takes
	 * position 0, so passing getCount() lands on the last comment: with 3 comments the rows run
	 * from 0 (header) to 3, and position 3 is the third comment.
	 */
	private void scrollToLastPosition() {
		if (listView != null && adapter != null) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					try {
						listView.setSelection(adapter.getCount());
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Fills the shared header from a pray and attaches its click handlers; it runs again on each
	 * render, so listeners are replaced, not added. The parameter shadows the static pray, so the
	 * handlers act on the object passed here.
	 */
	private void setHeaderView(final Pray pray) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		buttonTranslate.setVisibility(View.GONE);
		// Translate is offered only when the pray's language code differs from the device's
		// two-letter code, e.g. "es" on an "en_US" device; a null language never shows it.
		if (pray.getLanguage() != null
				&& !pray.getLanguage()
				.equals(Locale.getDefault().toString().substring(0, 2))) {
			buttonTranslate.setVisibility(View.VISIBLE);
		}
		linearExpand.setVisibility(View.VISIBLE);
		linearComments.setVisibility(View.VISIBLE);
		imageComments.setVisibility(View.GONE);
		if (pray.getComments() != null) {
			textComments.setText(getResources().getQuantityString(
					R.plurals.countComments, pray.getComments().size(),
					pray.getComments().size()));
		}
		content.setText(pray.getContent());
		Linkify.addLinks(content, 7, pray.getMentions(), this);

		Utils.stripUnderlines(content);

		name.setText(pray.getUser().getName());
		setTitle(getString(R.string.sharePrayTitle, pray.getUser().getName()));
		city.setText(Utils.getPlace(pray.getUser().getCity(), pray.getUser()
				.getState(), pray.getUser().getCountry()));
		imageLoader.DisplayImage(pray.getUser().getAvatar(), avatar);

		// The repray label is set only for a repray with a known repray user; otherwise it is
		// emptied, so a reused header shows nothing.
		if (pray.getIs_repray() && pray.getReprayUser() != null) {
			repray.setText(getString(R.string.reprayFor) + " "
					+ pray.getReprayUser().getName());
		} else {
			repray.setText("");
		}

		// Unknown or missing content types hide both the label and the icon.
		if(pray.getContent_type() != null){
			String type = pray.getContent_type();
			textContentType.setVisibility(View.VISIBLE);
			imageContentType.setVisibility(View.VISIBLE);

			if (type.equals(Pray.AROUND_YOU)) {
				textContentType.setText(getString(R.string.prayNearYou));
				imageContentType.setImageResource(R.drawable.ic_location_on_64);

			} else if (type.equals(Pray.AUTHOR_UPDATE)) {
				textContentType.setText(getString(R.string.prayAuthorUpdate));
				imageContentType.setImageResource(R.drawable.ic_comment_64);

			} else if (type.equals(Pray.SOLVED)) {
				textContentType.setText(getString(R.string.praySolved));
				imageContentType.setImageResource(R.drawable.ic_done_64);

			} else if (type.equals(Pray.THANKSGIVING)) {
				textContentType.setText(getString(R.string.prayThanksGiving));
				imageContentType.setImageResource(R.drawable.ic_insert_emoticon_64);

			} else if (type.equals(Pray.NEW_MEMBER)){
				textContentType.setText(getString(R.string.prayNewMember));
				imageContentType.setImageResource(R.drawable.new_family_member);

			}else{
				textContentType.setVisibility(View.GONE);
				imageContentType.setVisibility(View.GONE);
			}
		} else {
			textContentType.setVisibility(View.GONE);
			imageContentType.setVisibility(View.GONE);
		}

		praysCount.setText(Integer.toString(pray.getPrays_count()));

		// can_pray true means the user has not prayed yet: praying is enabled, the expand area is
		// hidden, and commenting stays disabled with its own hint. Otherwise the reverse holds,
		// and the keyboard is asked to show once the comment box takes focus.
		if (pray.isCan_pray()) {
			buttonPray.setEnabled(true);
			linearExpand.setVisibility(View.GONE);
			buttonPray.setTextColor(getResources().getColor(R.color.black));
			editComment.setHint(getString(R.string.textPrayForComment));
			editComment.setEnabled(false);
			buttonSend.setEnabled(false);
		} else {
			buttonPray.setEnabled(false);
			buttonPray.setTextColor(getResources().getColor(R.color.gray_text));
			editComment.setHint(getString(R.string.sendChatMessageHint));
			editComment.setEnabled(true);
			if(editComment.requestFocus()){
				try{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			buttonSend.setEnabled(true);
		}

		if (pray.isFeatured()) {
			linearFeatured.setVisibility(View.VISIBLE);
		} else {
			linearFeatured.setVisibility(View.GONE);
		}

		datestamp.setText(Utils.getDatestamp(
				getApplicationContext(),
				pray.getDatestamp()));

		linearTooltip
				.setVisibility(View.GONE);
		// The urgent button appears only for promotable prays and never on the urgent screen
		// itself.
		if(pray.isCan_promote() && !urgent){
			buttonUrgent.setVisibility(View.VISIBLE);
			buttonUrgent.setBackgroundResource(R.drawable.button_urgent_gold_selector);
			buttonUrgent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					JSONObject userProperties = new JSONObject();
					try {
						if(!fromSearch) {
							userProperties.put("from", "User Prays");
						} else {
							userProperties.put("from", "Search");
						}
					}catch (Exception e){

					}
					Amplitude.logEvent("Taps on urgent button", userProperties);
					// The tap stores today's day of year under "showTooltipDay", the same key the
					// tooltip's OK button writes.
					prefs
							.edit()
							.putInt("showTooltipDay",
									Calendar.getInstance()
											.get(Calendar.DAY_OF_YEAR))
							.commit();
					// Opens a new instance of this screen in urgent mode for the same pray and
					// passes the registration state; because pray is static, both instances then
					// share it.
					urgent = true;
					buttonUrgent.setPressed(true);
					Intent prayComments = new Intent(
							getApplicationContext(),
							PrayCommentsActivity.class);
					prayComments.putExtra("pray", pray);
					prayComments.putExtra("registered", REGISTERED);
					prayComments.putExtra("urgent", true);
					startActivity(prayComments);
				}
			});
			// HomeFragment.showTooltip decides from preferences whether the tooltip shows;
			// dismissing it records the day under the same key.
			if (HomeFragment.showTooltip(0, 0,
					prefs)) {
				linearTooltip
						.setVisibility(View.VISIBLE);
				tooltipButtonOk
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								linearTooltip
										.setVisibility(View.GONE);
								prefs
										.edit()
										.putInt(
												"showTooltipDay",
												Calendar.getInstance()
														.get(Calendar.DAY_OF_YEAR))
										.commit();
							}
						});
			} else {
				linearTooltip
						.setVisibility(View.GONE);
			}
		}else{
			buttonUrgent.setVisibility(View.GONE);
		}

		// Opens ListFollowersFollowingActivity with type "following_prays" for this pray's id.
		layoutCountPrays.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent followersPrays = new Intent(
						getApplicationContext(),
						ListFollowersFollowingActivity.class);
				followersPrays.putExtra("type",
						"following_prays");
				followersPrays.putExtra("prayId",
						pray.getId());
				startActivity(followersPrays);

			}
		});

		name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pray != null && pray.getUser() != null) {
					Intent allPrays = new Intent(
							getApplicationContext(),
							ProfileFollowerActivity.class);
					allPrays.putExtra("user", pray.getUser());
					startActivity(allPrays);
				}
			}
		});

		avatarBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pray != null && pray.getUser() != null) {
					Intent allPrays = new Intent(
							getApplicationContext(),
							ProfileFollowerActivity.class);
					allPrays.putExtra("user", pray.getUser());
					startActivity(allPrays);
				}
			}
		});

		// Badge rules: a non-zero unit shows that unit's campaign badge, linking to a web view; a
		// subscriber with unit 0 gets the subscriber badge, linking to the first payment step;
		// anyone else gets no badge.
		if(pray.getUser().getUnit() != 0) {
			final int unit = pray.getUser().getUnit();
			imageBadge.setVisibility(View.VISIBLE);
			imageBadge.setImageResource(CampaignHelper.getBadge(unit));
			imageBadge.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent countries = new Intent(PrayCommentsActivity.this, WebViewActivity.class);
					countries.putExtra("unit", unit);
					startActivity(countries);
					Amplitude.logEvent("Tap on badge in feed with unit "+ unit);
				}
			});
		} else {
			imageBadge.setVisibility(View.GONE);
		}

		// The following else branch hides the badge only when unit is 0, so it never undoes the
		// campaign badge set above.
		if(pray.getUser().isSubscriber() && pray.getUser().getUnit() == 0){
			imageBadge.setVisibility(View.VISIBLE);
			imageBadge.setImageResource(R.drawable.velriza_badge);
			imageBadge.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getApplicationContext(), PmtStepOneActivity.class);
					intent.putExtra("fromLateralBar", true);
					startActivity(intent);
					try {
						JSONObject userProperties = new JSONObject();
						userProperties.put("from", "badge in comments");
						Amplitude.logEvent("Taps on donate button", userProperties);
					}catch (Exception e){

					}
				}
			});
		} else if (pray.getUser().getUnit() == 0) {
			imageBadge.setVisibility(View.GONE);
		}

		// Praying updates the screen before the request: the button greys out, the count rises by
		// one (12 becomes 13), repray becomes allowed and commenting is enabled. The repray row's
		// listener is attached only when setHeaderView runs again.
		buttonPray.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (buttonPray != null && pray.isCan_pray()) {
					buttonPray.setTextColor(getResources().getColor(
							R.color.gray_text));
					linearExpand.setVisibility(View.VISIBLE);
					buttonPray.setEnabled(false);
					pray.setCan_pray(false);
					pray.setCan_repray(true);
					try {
						int count = pray.getPrays_count() + 1;
						pray.setPrays_count(count);
						praysCount.setText(String.valueOf(count));
					} catch (Exception e) {
						e.printStackTrace();
					}
					editComment.setHint(getString(R.string.sendChatMessageHint));
					editComment.setEnabled(true);
					buttonSend.setEnabled(true);

					// ConnectionToServer takes the endpoint and the pray id as its two string
					// parameters.
					conn = new ConnectionToServer();
					Connection.executeAsyncTask(
							conn,
							"https://api.service.example/pray/pray",
							Long.toString(pray.getId()));
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					JSONObject userProperties = new JSONObject();
					try {
						userProperties.put("Search", Long.toString(pray.getId()));
					} catch (Exception e) {

					}
					Amplitude.logEvent("Prays", userProperties);

				}
			}
		});

		chevron.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The menu depends on ownership. An own pray offers only deletion, so any selected
				// index deletes; other prays offer share, hide and report, in an order that must
				// match switch cases 0 to 2.
				final boolean myPray;
				if ((pray.getUser() != null && me != null) && (pray.getUser().getId() == me.getId())) {
					myPray = true;
				} else {
					myPray = false;
				}
				final String[] items = myPray ?
						new String[]{getString(R.string.deletePray)} :
						new String[]{getString(R.string.sharePray), getString(R.string.no_show),
								getString(R.string.reportPray)};
				AlertDialog.Builder build = new AlertDialog.Builder(PrayCommentsActivity.this);
				build.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (myPray) {
							deletePray = new DeletePray();
							Connection.executeAsyncTask(deletePray, String.valueOf(pray.getId()));
							Amplitude.logEvent("Deletes pray");
						} else {
							switch (item) {
								case 0:
									try {
										String sent = getString(R.string.sharePrayIntent) + pray.getUser().getName();
										// getTextToSharePray returns the subject at index 0 and
										// the body at index 1; newlines become <br> before
										// Html.fromHtml so that line breaks survive the
										// conversion.
										String[] sharePray = Utils.getTextToSharePray(pray.getUser().getName(), pray.getContent(), pray.getId(), getApplicationContext());
										Intent mailIntent = new Intent(
												android.content.Intent.ACTION_SEND);
										mailIntent.setType("text/plain");
										mailIntent.putExtra(Intent.EXTRA_SUBJECT, sharePray[0]);
										mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sharePray[1].replaceAll("\n", "<br>")));
										startActivity(Intent.createChooser(mailIntent, sent));
										Amplitude.logEvent("Share pray email, social networks");

									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								case 1:
									noShowPray();
									Amplitude.logEvent("No show pray");

									break;
								case 2:
									reportPray = new ReportPray();
									Connection.executeAsyncTask(reportPray, String.valueOf(pray.getId()));
									Amplitude.logEvent("Reports pray");
									break;
							}
						}
						dialog.cancel();
					}
				});
				try {
					build.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Operator precedence groups this as (own pray) || solved, so poking is hidden for the
		// user's own pray and for any solved pray. A pray already poked shows the row greyed and
		// unclickable.
		if (pray.getUser() != null && me != null && pray.getUser().getId() == me.getId() || pray.is_solved()) {
			linearPoke.setVisibility(View.GONE);
		} else {
			linearPoke.setVisibility(View.VISIBLE);
			if (pray.is_poked()) {
				textPoke.setTextColor(getResources().getColor(
						R.color.gray_text));
				linearPoke.setClickable(false);
			} else {
				textPoke.setTextColor(getResources().getColor(
						R.color.pray_text));
				linearPoke.setClickable(true);
				linearPoke.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// The poke sends only the author's first name (the text before the first
						// space) and the pray id; the row is greyed and the flag set, so a later
						// render keeps it disabled.
						try {
							Connection
									.executeAsyncTask(new Utils.SendPoke(
											getApplicationContext(), pray
											.getUser().getName()
											.split(" ")[0], String
											.valueOf(pray.getId())));

							textPoke.setTextColor(getResources().getColor(
									R.color.gray_text));
							linearPoke.setClickable(false);
							pray.setIs_poked(true);
							Amplitude.logEvent("Poke");

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		// Repraying is possible only after praying and while the pray allows it; a repray is sent
		// once, then the row is greyed and made unclickable.
		if (!pray.isCan_pray() && pray.isCan_repray()) {
			linearRepray.setClickable(true);
			textRepray.setTextColor(getResources().getColor(
					R.color.pray_text));
			linearRepray.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						pray.setCan_repray(false);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						Amplitude.logEvent("Reprays");

						connToRepray = new ConnectionToServer();
						Connection
								.executeAsyncTask(
										connToRepray,
										"https://api.service.example/pray/repray",
										Long.toString(pray.getId()));

						Toast.makeText(PrayCommentsActivity.this,
								R.string.notificationTypeRepray,
								Toast.LENGTH_SHORT).show();
						linearRepray.setClickable(false);
						textRepray.setTextColor(getResources().getColor(
								R.color.gray_text));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			linearRepray.setClickable(false);
			textRepray.setTextColor(getResources().getColor(
					R.color.gray_text));
		}

		// Each tap starts a new TranslatePray, which replaces the shown content with the
		// translation.
		buttonTranslate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				translatePray = new TranslatePray();
				Connection.executeAsyncTask(translatePray);
			}
		});

	}

	/**
	 * Up behaves like Back: from a notification the tabs screen is started first, then setIntent
	 * returns the pray and finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (fromNotification) {
				Intent upIntent = new Intent(this, Tabs.class);
				TaskStackBuilder.create(PrayCommentsActivity.this)
						.addNextIntent(upIntent).startActivities();
			}
			setIntent();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the pray to the caller and finishes. First the comment list is cut to its last two
	 * entries when it holds more than four: with 5 comments only the 4th and 5th remain, while 3
	 * or 4 are kept whole. The list is trimmed in place, so the static pray keeps only those two.
	 * If pray or its comments are null, the result carries no pray.
	 */
	public void setIntent() {
		Intent returnIntent = new Intent();
		Bundle bundle = new Bundle();
		try {
			ArrayList<Comment> comArray = pray.getComments();
			int size = comArray.size();
			if (size - 2 > 2) {
				Comment secondLast = comArray.get(size - 2);
				Comment last = comArray.get(size - 1);
				comArray.clear();
				comArray.add(secondLast);
				comArray.add(last);
			}
			bundle.putParcelable("pray", pray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		returnIntent.putExtras(bundle);

		// A child activity hosted in a parent sets the result on the parent, so that it reaches
		// the caller.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, returnIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, returnIntent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		if (fromNotification) {
			Intent upIntent = new Intent(this, Tabs.class);
			TaskStackBuilder.create(PrayCommentsActivity.this)
					.addNextIntent(upIntent).startActivities();
		}
		setIntent();
		super.onBackPressed();
	}

	/**
	 * Asks for confirmation, naming the author by first name; only the accept button starts
	 * NoShowPray.
	 */
	private void noShowPray(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PrayCommentsActivity.this);
			builder.setMessage(getString(R.string.no_show_popup, pray.getUser().getName().split(" ")[0]));
			builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					noShowPray = new NoShowPray();
					Connection.executeAsyncTask(noShowPray);
					Amplitude.logEvent("No show pray");

					try {
						dialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						dialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Registration is read again on each resume, so a user who registered elsewhere can
		// comment on return.
		REGISTERED = Tabs.checkIfRegistered(this);
		Amplitude.startSession();
		Amplitude.logEvent("Comments Screen");
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Pairs with the session started in onResume.
		Amplitude.endSession();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child started with request code 105 that returns OK closes this screen too, passing
		// the current pray back.
		if (resultCode == RESULT_OK && requestCode == 105) {
			setIntent();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels the background tasks still referenced so that, as AsyncTask does for cancelled
	 * tasks, their onPostExecute does not run against a destroyed screen; cancel(true) also
	 * interrupts a running doInBackground.
	 */
	@Override
	protected void onDestroy() {
		if (getPrayFromServer != null) {
			getPrayFromServer.cancel(true);
		}
		if (sendComment != null) {
			sendComment.cancel(true);
		}
		if (getNewComments != null) {
			getNewComments.cancel(true);
		}
		if (conn != null) {
			conn.cancel(true);
		}
		if(reportPray != null){
			reportPray.cancel(true);
		}
		if(deletePray != null){
			deletePray.cancel(true);
		}
		if(connToRepray != null){
			connToRepray.cancel(true);
		}
		if(translatePray != null){
			translatePray.cancel(true);
		}

		if(translateComment != null){
			translateComment.cancel(true);
		}
		if(noShowPray != null){
			noShowPray.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * List adapter for comments. It keeps its own reference to the list and counts through it, so
	 * a new list is shown by calling setArrayComments and then notifyDataSetChanged.
	 */
	private class CommentsAdapter extends ArrayAdapter<Comment> {
		private ArrayList<Comment> arrayComments;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		/**
		 * Replaces only the list reference; callers must call notifyDataSetChanged afterwards.
		 */
		public void setArrayComments(ArrayList<Comment> arrayComments){
			this.arrayComments = arrayComments;
		}

		public CommentsAdapter(Context context, ArrayList<Comment> objects) {
			super(context, R.layout.pray_comment_item, objects);
			this.arrayComments = objects;
			imageLoader = new ImageLoader(context);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * A null list counts as empty.
		 */
		public int getCount() {
			return arrayComments != null ? arrayComments.size() : 0;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder viewHolder;
			// View holder: a new row looks up its views once and keeps them in its tag; recycled
			// rows reuse them.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.pray_comment_item, null);
				viewHolder.imageUser = (ImageView) view.findViewById(R.id.imageCommentAvatar);
				viewHolder.imageCommentAvatarRound = (ImageView) view.findViewById(R.id.imageCommentAvatarRound);
				viewHolder.textUserName = (TypefaceTextView) view.findViewById(R.id.txtUserName);
				viewHolder.textCity = (TypefaceTextView) view.findViewById(R.id.textCity);
				viewHolder.textDate = (TypefaceTextView) view.findViewById(R.id.txtDatestamp);
				viewHolder.textComment = (TypefaceTextView) view.findViewById(R.id.txtComment);
				viewHolder.buttonTranslate = (TypefaceTextView) view.findViewById(R.id.buttonTranslateComment);
				viewHolder.separator = (TypefaceTextView) view.findViewById(R.id.separator);
				viewHolder.buttonThanks = (TypefaceTextView) view.findViewById(R.id.buttonThankComment);
				viewHolder.linearSolved = (LinearLayout) view.findViewById(R.id.linearSolved);
				viewHolder.linearComment = (LinearLayout) view.findViewById(R.id.LayoutComment);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			boolean hasTranslate = false, hasThank = false;

			// Rows are bound only for a valid, non-null comment; otherwise a recycled row keeps
			// its previous contents.
			if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position) != null){
				if(arrayComments.get(position).getUser() != null){
					imageLoader.DisplayImage(
							arrayComments.get(position).getUser().getAvatar(),
							viewHolder.imageUser);
					viewHolder.textUserName.setText(arrayComments.get(position).getUser()
							.getName());
					String city = arrayComments.get(position).getUser().getCity();
					if(city != null && city.length() > 0){
						viewHolder.textCity.setVisibility(View.VISIBLE);
						viewHolder.textCity.setText(arrayComments.get(position).getUser()
								.getCity());
					} else {
						viewHolder.textCity.setVisibility(View.GONE);
					}
					viewHolder.textDate.setText(Utils.getDatestamp(
							getApplicationContext(), arrayComments.get(position)
									.getDatestamp()));
				}
				viewHolder.textComment.setText(arrayComments.get(position)
						.getContent());


				if (arrayComments.get(position).getLanguage() != null
						&& !arrayComments.get(position).getLanguage()
							.equals(Locale.getDefault().toString().substring(0, 2))) {
					viewHolder.buttonTranslate.setVisibility(View.VISIBLE);
					hasTranslate = true;
				} else {
					viewHolder.buttonTranslate.setVisibility(View.GONE);
				}

				// Thanks shows in two cases: the viewer owns the pray and the comment is by
				// someone else, so they can thank it; or the comment is the viewer's own and
				// already thanked, so they see it greyed. A thanked comment always has the button
				// disabled.
				if (me != null && pray != null && pray.getUser() != null &&
						arrayComments.get(position).getUser() != null &&
						((pray.getUser().getId() == me.getId() &&
						arrayComments.get(position).getUser().getId() != me.getId())
						|| (arrayComments.get(position).getUser().getId() == me.getId() &&
								arrayComments.get(position).is_thanked()))) {
					viewHolder.buttonThanks.setVisibility(View.VISIBLE);
					if (arrayComments.get(position).is_thanked()) {
						viewHolder.buttonThanks.setEnabled(false);
						viewHolder.buttonThanks.setTextColor(getResources().getColor(R.color.gray_text));
					}else{
						viewHolder.buttonThanks.setEnabled(true);
						viewHolder.buttonThanks.setTextColor(getResources().getColor(R.color.actionbar_background));
					}
					hasThank = true;
				} else {
					viewHolder.buttonThanks.setVisibility(View.GONE);
				}

				// The separator sits between the translate and thanks buttons, so it shows only
				// when both are visible.
				if (hasTranslate && hasThank) {
					viewHolder.separator.setVisibility(View.VISIBLE);
				} else {
					viewHolder.separator.setVisibility(View.GONE);
				}

				// Solved comments get the solved label and a tinted background; the rest hide the
				// label with INVISIBLE, which keeps its space, and use opaque white. Both branches
				// set every value because rows are recycled.
				if (arrayComments.get(position).is_solved()) {
					viewHolder.linearSolved.setVisibility(View.VISIBLE);
					viewHolder.linearComment.setBackgroundColor(0x3300D900);
				} else {
					viewHolder.linearSolved.setVisibility(View.INVISIBLE);
					viewHolder.linearComment.setBackgroundColor(0xFFFFFFFF);
				}
			}

			// Listeners are attached again on every bind because rows are recycled; each captures
			// this position and checks it against the current list when clicked, since the list
			// may have been replaced. The round avatar overlay and the name both open the author's
			// profile.
			viewHolder.imageCommentAvatarRound.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position) != null && arrayComments.get(position).getUser() != null){
							Intent profile = new Intent(
									getApplicationContext(),
									ProfileFollowerActivity.class);
							profile.putExtra("user", arrayComments.get(position)
									.getUser());
							profile.putExtra("registered", REGISTERED);
							startActivity(profile);
					}
				}
			});

			viewHolder.textUserName.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position) != null && arrayComments.get(position).getUser() != null){
							Intent profile = new Intent(
									getApplicationContext(),
									ProfileFollowerActivity.class);
							profile.putExtra("user", arrayComments.get(position)
									.getUser());
							profile.putExtra("registered", REGISTERED);
							startActivity(profile);
					}
				}
			});


			viewHolder.buttonTranslate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position) != null && arrayComments.get(position).getContent() != null){
						// Only one comment translation runs at a time: the previous task is
						// cancelled without interrupting it and then replaced.
						if (translateComment != null) {
							translateComment.cancel(false);
							translateComment = null;
						}
						translateComment = new TranslateComment(arrayComments.get(position));
						Connection.executeAsyncTask(translateComment);
					}
				}
			});

			viewHolder.buttonThanks.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The comment is marked thanked and the button greyed before the request; a
					// failed request is only logged, so the mark stays.
					if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position) != null && arrayComments.get(position).getContent() != null){
						if (thankComment != null) {
							thankComment.cancel(false);
							thankComment = null;
						}
						thankComment = new ThankComment();
						arrayComments.get(position).setIs_thanked(true);
						Connection.executeAsyncTask(thankComment, String.valueOf(arrayComments.get(position).getId()));
						viewHolder.buttonThanks.setEnabled(false);
						viewHolder.buttonThanks.setTextColor(getResources().getColor(R.color.gray_text));
					}
				}
			});

			return view;
		}

		/**
		 * The views of one comment row, kept in that row's tag.
		 */
		class ViewHolder {
			private ImageView imageUser;
			private ImageView imageCommentAvatarRound;
			private TextView textUserName;
			private TextView textCity;
			private TextView textDate;
			private TextView textComment;
			private TextView buttonTranslate;
			private TextView buttonThanks;
			private TextView separator;
			private LinearLayout linearSolved;
			private LinearLayout linearComment;
		}
	}

	/**
	 * Loads a pray by prayId. The cached copy is shown on the UI thread first, then the server
	 * copy is fetched, saved and shown. Its data sources are its own and shadow the activity's
	 * fields of the same names.
	 */
	public class GetPrayFromServer extends AsyncTask<String, Void, Pray> {
		private PrayDBDataSource prayDBDataSource;
		private UserDBDataSource userDBDataSource;
		private CommentDBDataSource commentDBDataSource;

		private Gson gson;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the cached pray is rendered here, and its
			// database reads run on that thread too.
			mPullToRefreshLayout.setRefreshing(true);
			if (prayDBDataSource == null) {
				prayDBDataSource = new PrayDBDataSource(
						getApplicationContext());
			}
			if (userDBDataSource == null) {
				userDBDataSource = new UserDBDataSource(getApplicationContext());
			}
			if (commentDBDataSource == null) {
				commentDBDataSource = new CommentDBDataSource(
						getApplicationContext());
			}
			try {
				prayDBDataSource.open();
				userDBDataSource.open();
				commentDBDataSource.open();

				// Replaces the static pray with the cached copy, which may be null; rendering
				// passes false, so no separate comment refresh starts.
				pray = prayDBDataSource.getPray(prayId, userDBDataSource,
						commentDBDataSource, "prays");

				if (pray != null) {
					setPrayViewAndComments(false);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				prayDBDataSource.close();
				userDBDataSource.close();
				commentDBDataSource.close();
			}
			super.onPreExecute();
		}

		@Override
		protected Pray doInBackground(String... arg0) {
			try {
				gson = new GsonBuilder().create();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				JsonParser parser = new JsonParser();

				String accessToken = prefs.getString("Token", "");
				// The token travels in the query string; with no stored token it is empty.
				String url = "https://api.service.example/pray/" + prayId + "?token="
						+ accessToken;

				// The whole reply is parsed as one JSON object and mapped to Pray by Gson; any
				// network or parse failure returns null and leaves the cached copy on screen.
				JsonObject objContents = parser.parse(
						Connection.getURLContent(url, null)).getAsJsonObject();

				Pray pray = gson.fromJson(objContents, Pray.class);

				if (prayDBDataSource == null) {
					prayDBDataSource = new PrayDBDataSource(
							getApplicationContext());
				}
				if (userDBDataSource == null) {
					userDBDataSource = new UserDBDataSource(
							getApplicationContext());
				}
				if (commentDBDataSource == null) {
					commentDBDataSource = new CommentDBDataSource(
							getApplicationContext());
				}
				// A failed save is only logged; the fetched pray is still returned.
				try {
					prayDBDataSource.open();
					userDBDataSource.open();
					commentDBDataSource.open();

					prayDBDataSource.savePray(pray, userDBDataSource,
							commentDBDataSource, "prays");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					prayDBDataSource.close();
					userDBDataSource.close();
					commentDBDataSource.close();
				}
				return pray;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Pray pray) {
			mPullToRefreshLayout.setRefreshing(false);
			// The parameter shadows the static field, hence the qualified assignment.
			if (pray != null) {
				PrayCommentsActivity.pray = pray;
				setPrayViewAndComments(false);
				try {
					// Scrolls to the requested comment. Its list position is its index plus one
					// for the header, so index 2 becomes position 3, and the scroll is posted so
					// it runs after the adapter has been updated.
					if (commentId != 0) {
						for (int x = 0; x < pray.getComments()
								.size(); x++) {
							if (PrayCommentsActivity.pray.getComments()
								.get(x).getId() == commentId) {
								final int position = x;
								listView.post(new Runnable() {
									@Override
									public void run() {
										listView.setSelection(position + 1);
									}
								});
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			super.onPostExecute(pray);
		}

	}

	/**
	 * Posts one comment, given as the single parameter, and then stores it in the local comment
	 * table.
	 */
	private class SendComment extends AsyncTask<Comment, Void, String> {

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Comment... params) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				String url = "https://api.service.example/pray/"
						+ pray.getId() + "/comment";
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("token", prefs.getString("Token", null));
				hash.put("content", params[0].getContent());
				// Solve mode adds solved=1 to the same request that posts the comment.
				if (solvePray) {
					hash.put("solved", "1");
					Amplitude.logEvent("Pray solved");
				}

				Connection.postMethod(url, hash, "POST", prefs);

				// The local save happens only after the post returns; userDBDataSource is the
				// activity's field, created in onCreate, and is opened alongside the comment
				// source.
				if (commentDBDataSource == null) {
					commentDBDataSource = new CommentDBDataSource(
							getApplicationContext());
				}
				try {
					userDBDataSource.open();
					commentDBDataSource.open();
					commentDBDataSource.saveComment(params[0], pray.getId());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					userDBDataSource.close();
					commentDBDataSource.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Returns "" after the post and local save, or null when an exception escapes.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			mPullToRefreshLayout.setRefreshing(false);
			// In solve mode the pray is marked solved and placed in the pending result, but the
			// screen stays open; setIntent later sets the result again with the same pray when the
			// user leaves.
			if(solvePray) {
				pray.setIs_solved(true);
				Intent returnIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("pray", pray);
				returnIntent.putExtras(bundle);
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, returnIntent);
				} else {
					getParent().setResult(Activity.RESULT_OK, returnIntent);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the first page (page=0) of comments, saves them locally and returns them; it returns
	 * null when the reply is empty, lacks "comments", or fails to parse.
	 */
	private class GetNewComments extends AsyncTask<String, Void, ArrayList<Comment>> {

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Comment> doInBackground(String... params) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String url = "https://api.service.example/pray/" + pray.getId() + "/comments?page=0&token="
						+ prefs.getString("Token", null);
				String content = Connection.getURLContent(url, null);
				if (content != null) {
					Gson gson = new GsonBuilder().create();
					JsonParser parser = new JsonParser();

					// The reply is read with org.json to find the array, which is then serialised
					// again and parsed with Gson into Comment objects.
					JSONObject objContents = new JSONObject(content);
					if (objContents != null && objContents.has("comments")) {
						ArrayList<Comment> comments = gson
								.fromJson(parser
										.parse(objContents.getJSONArray("comments")
												.toString()).getAsJsonArray(),
										 new TypeToken<List<Comment>>() {
										}.getType());
						try {
							if(commentDBDataSource == null) {
								commentDBDataSource = new CommentDBDataSource(
										getApplicationContext());
							}
							commentDBDataSource.open();
							// Save failures are only logged; the fetched comments are still
							// returned.
							commentDBDataSource.saveComments(comments, pray.getId());

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							commentDBDataSource.close();
						}

						return comments;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> comments) {
			mPullToRefreshLayout.setRefreshing(false);
			// Any non-null result, even an empty one, replaces the whole list, including local
			// comments that are not in the fetched page.
			if (comments != null) {
				pray.setComments(comments);
				textComments.setText(getResources().getQuantityString(
						R.plurals.countComments,
						comments.size(),
						comments.size()));

				if (adapter != null) {
					adapter.setArrayComments(pray.getComments());
					adapter.notifyDataSetChanged();
				} else {
					adapter = new CommentsAdapter(getApplicationContext(),
							pray.getComments());

					if (listView != null) {
						listView.setAdapter(adapter);
					}
				}
			}
			super.onPostExecute(comments);
		}
	}

	/**
	 * Generic POST of the token and the pray id to the URL given as the first parameter; it serves
	 * both pray and repray, and its result is not used.
	 */
	private class ConnectionToServer extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("token", prefs.getString("Token", null));
				hash.put("pray_id", param[1]);
				Connection.postMethod(param[0], hash, "POST", prefs);

				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
		}

	}

	/**
	 * Reports the pray; the outcome is not shown, only the busy indicator.
	 */
	private class ReportPray extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				String url = "https://api.service.example/pray/" + pray.getId() + "/report";

				HashMap<String,String> hash = new HashMap<String, String>();
				hash.put("token", prefs.getString("Token", ""));

				Connection.postMethod(url,hash,"POST",prefs);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mPullToRefreshLayout.setRefreshing(false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Deletes the pray on the server with a DELETE request that carries the token in the query
	 * string and no body parameters; postMethod's reply becomes the result checked in
	 * onPostExecute.
	 */
	private class DeletePray extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				String url = "https://api.service.example/pray/" + pray.getId() + "/delete?token="
						+ prefs.getString("Token", "");

				HashMap<String,String> hash = new HashMap<String, String>();

				return Connection.postMethod(url,hash,"DELETE",prefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			mPullToRefreshLayout.setRefreshing(false);
			// An empty reply means the request failed: the pray stays, here and on the server.
			if (result == null || result.isEmpty()) {
				Toast.makeText(PrayCommentsActivity.this, R.string.requestFailed, Toast.LENGTH_SHORT).show();
				return;
			}
			if (prayDBDataSource == null) {
				prayDBDataSource = new PrayDBDataSource(
						getApplicationContext());
			}
			try {
				prayDBDataSource.open();
				// The server has deleted the pray: it is removed from both local tables and
				// reported as "remove" to the caller.
				prayDBDataSource.deletePray(pray.getId(), "prays");
				prayDBDataSource.deletePray(pray.getId(),
						"pray_friends");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				prayDBDataSource.close();
			}
			// The result carries remove=true and no pray, signalling removal to the caller.
			Bundle bundle = new Bundle();
			bundle.putBoolean("remove", true);
			Intent returnIntent = new Intent();
			returnIntent.putExtras(bundle);
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, returnIntent);
			} else {
				getParent().setResult(Activity.RESULT_OK, returnIntent);
			}
			finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Hides the pray for this user: posts to the no-show endpoint, then removes it from both local
	 * tables and closes with remove=true, whatever the request returned.
	 */
	private class NoShowPray extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				String url = "https://api.service.example/pray/" + pray.getId() + "/no-show";

				HashMap<String,String> hash = new HashMap<String, String>();
				hash.put("token", prefs.getString("Token", ""));

				Connection.postMethod(url,hash,"POST",prefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			mPullToRefreshLayout.setRefreshing(false);
			if (prayDBDataSource == null) {
				prayDBDataSource = new PrayDBDataSource(
						getApplicationContext());
			}
			try {
				prayDBDataSource.open();
				prayDBDataSource.deletePray(pray.getId(), "prays");
				prayDBDataSource.deletePray(pray.getId(),
						"pray_friends");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				prayDBDataSource.close();
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("remove", true);
			Intent returnIntent = new Intent();
			returnIntent.putExtras(bundle);
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, returnIntent);
			} else {
				getParent().setResult(Activity.RESULT_OK, returnIntent);
			}
			finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Translates one comment into the device language and writes the text into that comment
	 * object, so the row shows it on the next bind; the translation is not stored locally.
	 */
	public class TranslateComment extends AsyncTask<String, Void, String>{
		private Comment comment;

		public TranslateComment(Comment comment){
			super();
			this.comment = comment;
		}

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			// A null pray, a missing "translation" key or any failure yields null and leaves the
			// comment unchanged.
			if (pray != null) {
				String url = "https://api.service.example/comments/" + comment.getId()
						+ "/translate?to=" + Locale.getDefault().toString().substring(0, 2);
				try {
					String content = Connection.getURLContent(url, null);
					if (content != null) {
						JSONObject objContents = new JSONObject(content);
						if (objContents != null && objContents.has("translation")) {
							return objContents.getString("translation");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String translation) {
			mPullToRefreshLayout.setRefreshing(false);
			if (translation != null && comment != null && adapter != null) {
				comment.setContent(translation);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(translation);
		}
	}

	/**
	 * Posts a thank for the comment whose id is the first parameter; it has no UI callbacks
	 * because the row was updated on tap.
	 */
	public class ThankComment extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			if (pray != null) {
				String url = "https://api.service.example/comments/" + params[0] + "/thank";
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					HashMap<String, String> hash = new HashMap<String, String>();
					hash.put("token", prefs.getString("Token", null));
					Connection.postMethod(url, hash, "POST", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Translates the pray itself into the device language, then hides the translate button and
	 * shows the text in the header; the change applies only when the translation, the button, the
	 * adapter and the pray are all non-null.
	 */
	public class TranslatePray extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			if (pray != null) {
				String url = "https://api.service.example/pray/" + pray.getId()
						+ "/translate?to=" + Locale.getDefault().toString()
						.substring(0, 2);
				try {
					String content = Connection.getURLContent(url, null);
					if (content != null) {
						JSONObject objContents = new JSONObject(content);
						if (objContents != null && objContents.has("translation")) {
							return objContents.getString("translation");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String translation) {
			mPullToRefreshLayout.setRefreshing(false);
			if(translation != null && buttonTranslate != null && adapter != null && pray != null){
				buttonTranslate.setVisibility(View.GONE);
				pray.setContent(translation);
				content.setText(pray.getContent());
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(translation);
		}
	}


}
