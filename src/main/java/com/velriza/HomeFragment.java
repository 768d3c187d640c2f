/*
 * Shows a paged list of posts, either the main feed or a hashtag search, in a list fragment. A
 * ConnectionToServer task first shows rows cached in the local database, then downloads a JSON
 * page, stores it and hands it to the multi-type Adapter. Binding the last row starts the next
 * page, while pull-to-refresh and an urgent result restart from page 1. On a fresh first page the
 * post handler splices promo cards (edit profile, invite friends, donate, suggestions) in at fixed
 * indexes, throttled by day-of-year values kept in SharedPreferences. Row controls such as pray,
 * repray, poke, delete, report, hide, translate and follow each run a small AsyncTask, usually
 * after changing the in-memory list first. The fields page, refreshing, homeAdapter and REGISTERED
 * are shared by the fragment, its tasks and its adapters.
 */
package com.velriza;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.cuubonandroid.sugaredlistanimations.GPlusListAdapter;
import com.cuubonandroid.sugaredlistanimations.SpeedScrollListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.payments.PmtStepOneActivity;
import com.velriza.util.CampaignHelper;
import com.velriza.util.CustomListView;
import com.velriza.util.ExplorerDialogActivity;
import com.velriza.util.HorizontalListView;
import com.velriza.util.ImageLoader;
import com.velriza.util.Linkify;
import com.velriza.util.RelativeTime;
import com.velriza.util.Utils;
import com.velriza.util.WebViewActivity;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so the pull-to-refresh layout wired in onCreateView calls
 * onRefreshStarted. The nested task and adapter classes are inner, non-static classes, so they
 * read and write this fragment's fields directly rather than receiving them as parameters.
 */
public class HomeFragment extends ListFragment implements OnRefreshListener {

    /**
     * First-page load task. It is kept so a pull refresh or an urgent result can cancel the load
     * that is still running before starting a new one, which stops two first-page results from
     * racing to replace the list.
     */
    private ConnectionToServer conn;
    /**
     * Most recent next-page task started from Adapter.getRowView. Each new page overwrites this
     * reference, and onDestroy cancels whichever task it holds at that point.
     */
    private ConnectionToServer connToLoadMore;
    /**
     * Adapter currently set on the list. ConnectionToServer replaces it whenever it builds a new
     * adapter. NoShowPray, suggestion removal and onActivityResult change its list by index, so
     * they always work on this adapter rather than on one held by a task.
     */
    private Adapter homeAdapter;
    /**
     * A single horizontal adapter reused by every suggestions row. Rows swap in the latest array
     * with setSuggestions instead of creating a new adapter.
     */
    private SuggestionsAdapter suggestionsAdapter;
    private SharedPreferences prefs;
    /**
     * Page counter for feed, hashtag, global and graph requests. It starts at 1 and is incremented
     * before each next-page request. It is decremented again when that request returns null. A
     * refresh resets it to 1, which also makes doInBackground clear the cached feed table before
     * saving.
     */
    private int page = 1;
    /**
     * Set on the first onViewCreated, so the initial load and the add-friends strip setup run once
     * per fragment instance even when its view is recreated.
     */
    private boolean dataShowed;
    /**
     * Read through isGlobalPressed. When true, paging builds its requests with getURLGlobal, and a
     * failed page rolls back page rather than pageProfile.
     */
    boolean global = false;
    boolean myFollowers = false;
    /**
     * Either TYPE_FEED or TYPE_HASHTAG. It selects the request getURL builds, the cached query run
     * in onPreExecute, and whether onCreate enables the options menu.
     */
    private int type = 0;
    private TextView txtButtonRegister;
    /**
     * Sign-in state. Guests get no paging, no promo cards, no comment previews, no profile links
     * and no row menu, and their feed request sends guest=true instead of a token.
     * setUserVisibleHint reads it again from Tabs when the tab becomes visible after the first
     * time.
     */
    private boolean REGISTERED = true;
    /**
     * Suggestions request in flight. Starting another one cancels this one first, so only the
     * newest result inserts a card.
     */
    private GetSuggestions getSuggestions;
    /**
     * This field and the four below hold the latest row-action task of each kind so onDestroy can
     * cancel them. Starting another task of the same kind replaces the reference.
     */
    private ConnectionToServer connToPray;
    private ReportPray reportPray;
    private DeletePray deletePray;
    private ConnectionToServer connToShare;
    private TranslatePray translatePray;

    /**
     * List indexes where promo cards are inserted on a fresh first page. Friends and suggestions
     * share index 1. The post handler's if/else chain picks at most one of the refresh invite,
     * donate, suggestions or friends cards per load, so they never compete for a slot in the same
     * load.
     */
    private final int EDIT_PROFILE_ARRAY_POSITION = 0;
    private final int ADD_FRIENDS_ARRAY_POSITION = 1;
    private final int ADD_SUGGESTIONS_ARRAY_POSITION = 1;
    private final int ADD_DONATE_ARRAY_POSITION = 2;

    /**
     * Cleared on the first visible hint, so only later visibility changes re-read the registration
     * state.
     */
    private boolean firstTime = true;
    /**
     * Set by pull-to-refresh and by an urgent result. The next fresh first page consumes it: it
     * puts an invite card at index 0 instead of the donate, suggestions or friends choice, and
     * then clears the flag.
     */
    private boolean refreshing;

    /**
     * Welcome header for guests, inflated in ConnectionToServer.onPreExecute. Its text greets the
     * first name of the first row's author.
     */
    private View headerView;
    /**
     * While true, the next load that has rows adds the header to the list once and then clears the
     * flag. Later loads only remove the header.
     */
    private boolean showHeaderWelcome = false;
    /**
     * Set only by the four-argument constructor. It makes setUserVisibleHint ask the hosting Tabs
     * activity to hide its progress bar.
     */
    private boolean fromFeed = false;
    private Handler mHandler;
    /**
     * Fragment-level handler. Adapter declares its own field with the same name, and the row code
     * uses that one.
     */
    private Handler mHandlerOneSecondDelay;
    private PullToRefreshLayout mPullToRefreshLayout;
    private SpeedScrollListener speedScrollListener;
    private CustomListView listView;
    /**
     * When non-zero, getURL adds this value to the feed request as campaign_pray_id.
     */
    private long hotPrayId;
    /**
     * Passed on to the compose screen and to the popup shown to guests after they pray.
     */
    private boolean fastRegister;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The donate card
     * reuses ADD_FRIENDS, so its OK result also clears invite and donate cards.
     */
    public static final int PRAY_COMMENTS = 99;
    public static final int PRAY_ACTIVITY = 20;
    public static final int ADD_FRIENDS = 25;
    public static final int ADD_SUGGESTIONS = 30;
    public static final int EDIT_PROFILE = 150;
    public static final int SOLVE_PRAY = 160;
    public static final int ADD_FACEBOOK = 35;
    public static final int URGENT = 105;

    private String hashtag;
    /**
     * Values for the type field. The arguments bundle stores them under the key type.
     */
    public static final int TYPE_HASHTAG = 1;
    public static final int TYPE_FEED = 0;

    /**
     * Used when the system recreates the fragment. The search settings come back from the
     * arguments bundle in onCreate.
     */
    public HomeFragment() {

    }

    /**
     * The only constructor that writes its values into the arguments bundle, so a recreated
     * hashtag fragment keeps its type and search term.
     */
    public HomeFragment(int type, String hashtag) {
        this.type = type;
        this.hashtag = hashtag;
        REGISTERED = Tabs.checkIfRegistered(getActivity());
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("hashtag", hashtag);
        setArguments(args);
    }

    /**
     * The registration flag is kept only in the field here and is not put into the arguments
     * bundle.
     */
    public HomeFragment(boolean registered){
        REGISTERED = registered;
    }

    /**
     * Marks the fragment as opened from the feed path. None of these four values is put into the
     * arguments bundle.
     */
    public HomeFragment(boolean registered, long hotPrayId, boolean showHeaderWelcome, boolean fastRegister) {
        REGISTERED = registered;
        this.hotPrayId = hotPrayId;
        this.showHeaderWelcome = showHeaderWelcome;
        fromFeed = true;
        this.fastRegister = fastRegister;
    }

    /**
     * Called when the tab's visibility changes. Each time the tab becomes visible it logs a screen
     * event. When opened from the feed it also hides the Tabs progress bar, and it prints the cast
     * failure if the host is a different activity. From the second visible call on it re-reads
     * registration, so signing in elsewhere takes effect here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Amplitude.logEvent("Feed Screen");
            if (fromFeed) {
                Tabs tabs = null;
                try {
                    tabs = (Tabs) getActivity();
                    tabs.setProgressBarVisibilityPray(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!firstTime) {
                REGISTERED = Tabs.checkIfRegistered(getActivity());
            } else {
                firstTime = false;
            }
        }
    }

    /**
     * Restores type, hashtag and registration from the arguments bundle, and enables the options
     * menu only for the main feed. For guests it shows the EULA dialog until it has been accepted
     * and puts a register button in the action bar. prefs is read only when an activity is
     * attached, and the guest branch relies on it being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A fragment re-created by the system (empty constructor) gets its search back here.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            hashtag = getArguments().getString("hashtag");
            REGISTERED = Tabs.checkIfRegistered(getActivity());
        }

        // Only the main feed gets the compose action from onCreateOptionsMenu. Hashtag lists show
        // no menu.
        if (type == TYPE_FEED) {
            setHasOptionsMenu(true);
        }

        if (getActivity() != null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Guest setup. The register text view created here is made visible again later by delayed
        // runnables after the guest prays or composes.
        if (!REGISTERED) {

            if (!prefs.getBoolean("EULA_accepted", false)) {
                ExplorerDialogActivity.dialogShowEULA(getActivity(), prefs);
            }

            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            LayoutInflater inflater = LayoutInflater.from(getActivity()
                    .getApplicationContext());

            View view = inflater
                    .inflate(R.layout.actionbar_register_button, null);

            // The custom view fills the action bar in both directions and is aligned to the left.
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);

            if (actionbar != null) {
                actionbar.setCustomView(view, layout);
                actionbar.setDisplayShowCustomEnabled(true);
            }

            // Kept in a field because the pray button and the compose action make it visible again
            // after a delay.
            txtButtonRegister = (TextView) view.findViewById(R.id.txtButtonRegister);

            // Opens the access screen on its first page. Nothing happens if the fragment is
            // detached when the tap arrives.
            txtButtonRegister.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(),
                                AccessActivity.class);
                        intent.putExtra("page", 0);
                        startActivity(intent);
                    }
                }
            });

        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the global listing request from the page number, a timestamp in seconds and the
     * stored token. The Adapter's paging code uses it when global is set.
     */
    private String getURLGlobal(int cont) {
        String token = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext()).getString("Token", null);
        return "https://api.velriza.net/pray/global?page="
                + Integer.toString(cont) + "&timestamp="
                + Integer.toString(getTimeStamp()) + "&token=" + token;
    }

    /**
     * Inflates the layout and wires its PullToRefreshLayout to this fragment, so a pull gesture
     * calls onRefreshStarted. The wizard marks all children pullable whether or not the user is
     * registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_home, container,
                false);

        // Find the PullToRefreshLayout
        mPullToRefreshLayout = (PullToRefreshLayout) rootView
                .findViewById(R.id.ptr_layout);

        // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.SetupWizard wizard = ActionBarPullToRefresh
                .from(getActivity())
                .allChildrenArePullable()
                // We need to specify a listener
                .listener(this);

        if (REGISTERED) {
            wizard.allChildrenArePullable();
        }

        wizard.setup(mPullToRefreshLayout);

        return rootView;
    }

    /**
     * Creates the handlers once, then attaches the SpeedScrollListener that the adapters also
     * receive. On the first creation it starts the first-page load and sets up the add-friends
     * strip.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mHandler == null) {
            mHandler = new Handler();
        }

        if (mHandlerOneSecondDelay == null) {
            mHandlerOneSecondDelay = new Handler();
        }

        speedScrollListener = new SpeedScrollListener();

        // The layout's list view must be a CustomListView, because the cast would fail for any
        // other ListView.
        listView = (CustomListView) getListView();

        if (listView != null) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalScrollBarEnabled(false);
            listView.setOnScrollListener(speedScrollListener);
        }

        // homeAdapter is still null on this first run, so onPreExecute or onPostExecute creates
        // the adapter. fromPullToRefresh is false, so onPreExecute turns on the refresh indicator
        // itself.
        if (!dataShowed) {
            dataShowed = true;
            conn = new ConnectionToServer(getActivity(), false, null, false,
                    homeAdapter, false, speedScrollListener, false,
                    mPullToRefreshLayout);
           Connection.executeAsyncTask(conn, getURL(page));
            // The add-friends strip in the fragment layout is shown only to registered users. Its
            // button opens the friends list in add_friends mode and logs an analytics event.
            if (REGISTERED) {
                view.findViewById(R.id.linearLayoutAddFriendsFeedParent)
                        .setVisibility(View.VISIBLE);
                View btnAddFriends = view
                        .findViewById(R.id.buttonFeedAddFriends);
                btnAddFriends.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent;
                            intent = new Intent(getActivity(),
                                    ListFollowersFollowingActivity.class);
                            intent.putExtra("type", "add_friends");
                            startActivity(intent);
                            Amplitude.logEvent("Taps on invite friends from Chat");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                view.findViewById(R.id.linearLayoutAddFriendsFeedParent)
                        .setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether to insert the edit-profile card. The row at position must exist and must not
     * already be that card. The card must not have been shown today, and the current user must
     * lack an avatar or have year 0. Example: stored day 100, today 101, avatar null gives true,
     * while today 100 gives false. DAY_OF_YEAR starts at 1, so the default 0 never matches.
     */
    private boolean showEditProfile(int position, ArrayList<Pray> listPrays, SharedPreferences prefs, User me) {
        boolean show = false;

        Calendar calendar = Calendar.getInstance();
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int lastDayShowed = prefs.getInt("addEditProfileShowedDay", 0);

        if (listPrays != null && position < listPrays.size() && listPrays.get(position).getType() != Pray.TYPE_EDIT_PROFILE) {

            if (nowDayOfYear != lastDayShowed && me != null &&
                    (me.getAvatar() == null || me.getYear() == 0)) {
                show = true;
            }
        }

        return show;
    }

    /**
     * Inserts a TYPE_EDIT_PROFILE placeholder before position, shifting that row down, and records
     * today. The empty User lets the placeholder pass getRowView's non-null user check.
     */
    private void editProfile(int position, ArrayList<Pray> listPrays,
                             SharedPreferences prefs) {
        if (listPrays != null && position < listPrays.size()) {

            if (REGISTERED) {
                Pray editProfile = new Pray();

                editProfile.setType(Pray.TYPE_EDIT_PROFILE);
                editProfile.setUser(new User());

                listPrays.add(position, editProfile);
                prefs.edit()
                        .putInt("addEditProfileShowedDay",
                                Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
            }
        }
    }

    /**
     * Returns true when the row at position is neither invite card and no invite card was inserted
     * today. Example: stored 365 and today 1 still differ, so the card can show again after the
     * year changes.
     */
    private boolean showAddFriends(int position, ArrayList<Pray> listPrays, SharedPreferences prefs) {
        boolean show = false;

        Calendar calendar = Calendar.getInstance();
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int lastDayShowed = prefs.getInt("addFriendsShowedDay", 0);

        if (listPrays != null && position < listPrays.size() &&
                listPrays.get(position).getType() != Pray.TYPE_ADD_FRIENDS &&
                listPrays.get(position).getType() != Pray.TYPE_ADD_FACEBOOK) {

            if (nowDayOfYear != lastDayShowed) {
                show = true;
            }
        }

        return show;
    }

    /**
     * Inserts an invite card for registered users unless the user has already tapped one, which
     * sets showAddFriends to false. nextInt(2) picks the TYPE_ADD_FRIENDS or TYPE_ADD_FACEBOOK
     * variant with equal odds. The day is recorded so showAddFriends says no until tomorrow.
     */
    private void addFriends(int position, ArrayList<Pray> listPrays, SharedPreferences prefs) {
        if (prefs.getBoolean("showAddFriends", true) && listPrays != null && position < listPrays.size()) {

            if (REGISTERED) {
                Pray addFriends = new Pray();

                Random rand = new Random();

                int n = rand.nextInt(2);

                if (n == 0) {
                    addFriends.setType(Pray.TYPE_ADD_FRIENDS);
                } else {
                    addFriends.setType(Pray.TYPE_ADD_FACEBOOK);
                }

                addFriends.setUser(new User());

                listPrays.add(position, addFriends);
                prefs.edit()
                        .putInt("addFriendsShowedDay",
                                Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
            }
        }
    }

    /**
     * Returns true when the row at position is not already a suggestions card and either
     * suggestions were not fetched today or an invite card was also inserted today. Example: today
     * 50, showedSuggestionsDay 50, addFriendsShowedDay 49 gives false. The same values with
     * addFriendsShowedDay 50 give true.
     */
    private boolean showSuggestions(int position, ArrayList<Pray> listPrays, SharedPreferences prefs) {
        boolean show = false;

        Calendar calendar = Calendar.getInstance();
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int lastDayShowed = prefs.getInt("showedSuggestionsDay", 0);

        if (listPrays != null && position < listPrays.size() &&
                listPrays.get(position).getType() != Pray.TYPE_SUGGESTIONS) {

            if (lastDayShowed != nowDayOfYear || (lastDayShowed == nowDayOfYear &&
                    prefs.getInt("addFriendsShowedDay", 0) == nowDayOfYear)) {
                show = true;
            }
        }

        return show;
    }

    /**
     * Inserts nothing itself. It starts GetSuggestions, whose result inserts either a suggestions
     * card or an invite card through the two-argument addSuggestions. The day is stored now,
     * before the result arrives, so a failed fetch still counts as today's showing.
     */
    private void addSuggestions(int position, ArrayList<Pray> listPrays, SharedPreferences prefs, Adapter adapter) {
        if (listPrays != null && position < listPrays.size()) {

            if (REGISTERED) {
                if (getSuggestions != null) {
                    getSuggestions.cancel(true);
                    getSuggestions = null;
                }
                getSuggestions = new GetSuggestions(prefs, adapter);
               Connection.executeAsyncTask(getSuggestions);

                prefs.edit()
                        .putInt("showedSuggestionsDay",
                                Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
            }
        }
    }

    /**
     * Decides on the donate card and has side effects: every call increments donateRequests, and a
     * year rollover resets the stored day. It returns true from the third counted call on, for
     * non-subscribers, when the row at position is not already a donate card and at least a day
     * has passed. Example: counter 3, stored day 40, today 41, not a subscriber gives true.
     */
    private boolean showDonate(int position, ArrayList<Pray> listPrays, SharedPreferences prefs, UserDBDataSource userDBDataSource) {
        boolean show = false;
        boolean subscriber = false;

        Calendar calendar = Calendar.getInstance();
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // The default of 1 means that before any donate card has been shown, day 1 itself does not
        // qualify, since 1 - 1 = 0.
        int lastDayShowed = prefs.getInt("addDonateShowedDay", 1);

        // A stored day later than today means the year has rolled over. Resetting it to 0 lets any
        // day from 1 onwards qualify.
        if (nowDayOfYear < lastDayShowed) {
            prefs.edit()
                    .putInt("addDonateShowedDay", 0).commit();
            lastDayShowed = 0;
        }

        // Read before incrementing, so the first call sees 1, the second 2 and the third 3. That
        // makes the third call the first one that can return true.
        int refreshTimes = prefs.getInt("donateRequests", 1);

        prefs.edit()
                .putInt("donateRequests", refreshTimes + 1).commit();

        // Subscriber status comes from the locally stored user under the saved Id. On any failure,
        // subscriber stays false and the card may still show.
        try {
            userDBDataSource.open();

            User user = userDBDataSource.getUser(prefs.getLong("Id", 0), "users");

            subscriber = user.isSubscriber();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (userDBDataSource != null) {
                userDBDataSource.close();
            }
        }
        if (listPrays != null && position < listPrays.size() &&
                listPrays.get(position).getType() != Pray.TYPE_ADD_DONATE && !subscriber &&
                refreshTimes >= 3) {

            if (nowDayOfYear - lastDayShowed >= 1) {
                show = true;
            }
        }

        return show;
    }

    /**
     * Inserts a TYPE_ADD_DONATE placeholder before position for registered users and records
     * today, so showDonate waits at least one more day.
     */
    private void addDonate(int position, ArrayList<Pray> listPrays, SharedPreferences prefs) {
        if (listPrays != null && position < listPrays.size()) {

            if (REGISTERED) {
                Pray donate = new Pray();
                donate.setType(Pray.TYPE_ADD_DONATE);
                donate.setUser(new User());

                listPrays.add(position, donate);
                prefs.edit()
                        .putInt("addDonateShowedDay",
                                Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
            }
        }
    }

    /**
     * The tooltip appears only on the row passed as positionUrgent, and at most once every 60
     * days. Example: stored day 10 and today 70 give 70 - 10 = 60, so it shows, while today 69
     * does not. After a year rollover (stored 350, today 5) the stored day resets to 0, the gap is
     * 5, and it waits until day 60. The default of 1 makes day 61 the first day it can show.
     */
    public static boolean showTooltip(int position, int positionUrgent, SharedPreferences prefs) {
        boolean show = false;

        try {
            Calendar calendar = Calendar.getInstance();
            int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            int lastDayShowed = prefs.getInt("showTooltipDay", 1);

            if (nowDayOfYear < lastDayShowed) {
                prefs.edit()
                        .putInt("showTooltipDay", 0).commit();
                lastDayShowed = 0;
            }

            if (position == positionUrgent) {
                if (nowDayOfYear - lastDayShowed >= 60) {
                    show = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return show;
    }

    /**
     * Serves two roles chosen by btnPoR. When true, it only posts data for a pray or repray action
     * and returns null. When false, it loads a list page. With newPage false it is a first page:
     * onPreExecute shows cached rows and onPostExecute replaces the list and adds promo cards.
     * With newPage true it is a next page that is appended. isProfileActivity sends caching to
     * pray_friends and applies results even when this fragment is not added.
     */
    public class ConnectionToServer extends
            AsyncTask<String, Void, ArrayList<Pray>> {
        private ArrayList<Pray> listPrays;
        private Activity mContext;
        private Adapter adapter;
        private SpeedScrollListener speedScrollListener;
        private CommentDBDataSource commentDBDataSource;
        private UserDBDataSource userDBDataSource;
        private PrayDBDataSource prayDBDataSource;
        private SharedPreferences prefs;
        private Gson gson;
        private User me;
        private boolean btnPoR;
        private HashMap<String, String> data;
        private boolean newPage, fromPullToRefresh;
        private PullToRefreshLayout mPullToRefreshLayout;
        private long time;
        private boolean isProfileActivity;

        /**
         * adapter may be null, and then onPreExecute or onPostExecute creates one. Pass
         * fromPullToRefresh as true when the pull library already shows its indicator.
         */
        public ConnectionToServer(Activity context, boolean btnPoR,
                                  HashMap<String, String> data, boolean newPage, Adapter adapter,
                                  boolean fromPullToRefresh, SpeedScrollListener speedScrollListener,
                                  boolean isProfileActivity, PullToRefreshLayout mPullToRefreshLayout) {
            this.btnPoR = btnPoR;
            this.data = data;
            this.newPage = newPage;
            this.mContext = context;
            this.adapter = adapter;
            this.fromPullToRefresh = fromPullToRefresh;
            this.speedScrollListener = speedScrollListener;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.mPullToRefreshLayout = mPullToRefreshLayout;
            this.isProfileActivity = isProfileActivity;
        }

        @Override
        protected void onPreExecute() {
            // Start time in milliseconds. onPostExecute turns it into the elapsed time.
            time = System.currentTimeMillis();
            // Manual list loads turn the indicator on. Pulls already show it, and action posts
            // show none.
            if (!fromPullToRefresh && mContext != null && !btnPoR && mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(true);
            }

            // With showHeaderWelcome set, registered users get a one-time popup guarded by
            // popupInit, and guests get the header view. Without it, guests still get a header
            // view, but the view is only added to the list while showHeaderWelcome is true.
            if (showHeaderWelcome) {
                if (!REGISTERED) {
                    headerView = LayoutInflater.from(mContext).inflate(R.layout
                            .header_welcome_message_pray, null);
                } else if (!prefs.getBoolean("popupInit", false)) {
                    prefs.edit()
                            .putBoolean("popupInit", true).commit();
                    ExplorerDialogActivity.createPopupInit(mContext);
                }
            } else {
                if (!REGISTERED) {
                    headerView = LayoutInflater.from(mContext).inflate(R.layout
                            .header_welcome_message_pray, null);
                }
            }

            if (prayDBDataSource == null) {
                prayDBDataSource = new PrayDBDataSource(mContext);
            }
            if (userDBDataSource == null) {
                userDBDataSource = new UserDBDataSource(mContext);
            }
            if (commentDBDataSource == null) {
                commentDBDataSource = new CommentDBDataSource(mContext);
            }

            // First-page loads read the cache on the main thread so rows appear before the network
            // answers. The feed reads the whole prays table, and a hashtag list runs a local
            // search for the term.
            if (!btnPoR && !newPage) {
                try {
                    prayDBDataSource.open();
                    userDBDataSource.open();
                    commentDBDataSource.open();

                    if (type == TYPE_FEED) {
                        listPrays = prayDBDataSource.getAllPrays(
                                userDBDataSource, commentDBDataSource,
                                "prays", null);
                    } else if (type == TYPE_HASHTAG) {
                        listPrays = prayDBDataSource.searchLocalPraysAndInSearch(
                                hashtag, userDBDataSource, "prays");
                    }
                    if (listPrays != null) {
                        if (listPrays.size() > 0) {
                            // A non-empty cache replaces both the list adapter and homeAdapter.
                            // onPostExecute later updates this new adapter rather than the one
                            // passed to the constructor.
                            adapter = new Adapter(mContext, listPrays, false,
                                    speedScrollListener, mPullToRefreshLayout);

                            if (headerView != null) {
                                try {
                                    // Removing the header first keeps it from being added twice.
                                    // It is added back only on the one load where
                                    // showHeaderWelcome is still true.
                                    getListView().removeHeaderView(headerView);

                                    if (showHeaderWelcome) {
                                        getListView().addHeaderView(headerView);
                                        showHeaderWelcome = false;
                                    }

                                    // Greets the first word of the first row author's name; for
                                    // example, Maria Lopez becomes Maria.
                                    if (!REGISTERED) {
                                        ((TextView) headerView.findViewById(R.id.textHeaderWelcome)).
                                                setText(mContext.getString(R.string.newWelcomeMessagePrayPlease,
                                                        listPrays.get(0).getUser().getName().split(" ")[0]));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            setListAdapter(adapter);
                            homeAdapter = adapter;
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // All three sources are closed whether the reads succeeded, threw, or the open
                    // itself failed.
                    prayDBDataSource.close();
                    userDBDataSource.close();
                    commentDBDataSource.close();
                }
            }
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. For action posts it sends data and returns null. Otherwise it
         * downloads the JSON array at url[0], maps it to Pray objects with Gson, caches them and
         * returns the list. A null or empty body, or any exception outside the cache block,
         * returns null, which onPostExecute treats as a failed page.
         */
        @Override
        protected ArrayList<Pray> doInBackground(String... url) {
            try {
                if (btnPoR) {
                    Connection.postMethod(url[0], data, "POST", null);
                } else {
                    gson = new GsonBuilder().create();

                    JsonParser jsonParser = new JsonParser();

                    JsonArray jsonArrayPrayList = null;

                    ArrayList<Pray> listPrays = null;

                    String jsonString = Connection.getURLContent(url[0], null);

                    if (jsonString != null && jsonString.length() > 0) {
                        jsonArrayPrayList = jsonParser.parse(jsonString)
                                .getAsJsonArray();

                        listPrays = gson.fromJson(jsonArrayPrayList,
                                new TypeToken<List<Pray>>() {
                                }.getType());

                        if (prayDBDataSource == null) {
                            prayDBDataSource = new PrayDBDataSource(mContext);
                        }
                        if (userDBDataSource == null) {
                            userDBDataSource = new UserDBDataSource(mContext);
                        }

                        if (commentDBDataSource == null) {
                            commentDBDataSource = new CommentDBDataSource(mContext);
                        }
                        try {
                            prayDBDataSource.open();
                            userDBDataSource.open();
                            commentDBDataSource.open();

                            // Loads the current user so that showEditProfile can check its avatar
                            // and year.
                            me = userDBDataSource.getUser(prefs.getLong("Id", 0), "users");

                            if (!isProfileActivity) {
                                // A first page replaces the cached feed table, and later pages add
                                // to it. The check reads the fragment's page field at the moment
                                // this runs.
                                if (page == 1) {
                                    prayDBDataSource.deleteAllPrays("prays");
                                }
                                prayDBDataSource.savePrays(listPrays, userDBDataSource,
                                        commentDBDataSource, "prays");
                            } else {
                                // Profile loads cache only the rows whose author matches the saved
                                // Id. Example: authors me, other, me give a copy holding the two
                                // own rows, which is saved in pray_friends. The returned list
                                // still holds all three rows.
                                ArrayList<Pray> notMyPrays = new ArrayList<>();
                                ArrayList<Pray> myprays = (ArrayList<Pray>) listPrays.clone();

                                for (Pray pray :
                                        listPrays) {
                                    if (pray.getUser().getId() != prefs.getLong("Id", 0)) {
                                        notMyPrays.add(pray);
                                    }
                                }

                                for (Pray pray :
                                        notMyPrays) {
                                    myprays.remove(pray);
                                }
                                prayDBDataSource.savePrays(myprays, userDBDataSource,
                                        commentDBDataSource, "pray_friends");
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            prayDBDataSource.close();
                            userDBDataSource.close();
                            commentDBDataSource.close();
                        }

                        return listPrays;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, and only while the fragment is added, or always for profile
         * adapters. A first page gets promo cards and replaces the adapter's list, and a next page
         * is appended. An empty page stops paging, and a null next page rolls back its counter.
         * The final notify also redraws rows after action posts.
         */
        protected void onPostExecute(final ArrayList<Pray> listPrays) {
            try {
                if (isAdded() || isProfileActivity) {
                    if (mPullToRefreshLayout != null) {
                        mPullToRefreshLayout.setRefreshing(false);
                    }

                    if (!btnPoR) {

                        if (listPrays != null) {

                            // No cached rows were shown earlier, so this result builds the first
                            // adapter and becomes homeAdapter.
                            if (adapter == null) {
                                adapter = new Adapter(mContext, listPrays,
                                        false, speedScrollListener, mPullToRefreshLayout);
                                homeAdapter = adapter;
                                if (headerView != null) {
                                    try {
                                        getListView().removeHeaderView(headerView);

                                        if (showHeaderWelcome) {
                                            getListView().addHeaderView(headerView);
                                            showHeaderWelcome = false;
                                        }

                                        if (!REGISTERED) {
                                            ((TextView) headerView.findViewById(R.id.textHeaderWelcome)).
                                                    setText(mContext.getString(R.string.newWelcomeMessagePrayPlease,
                                                            listPrays.get(0).getUser().getName().split(" ")[0]));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                setListAdapter(adapter);
                            }

                            // Promo cards go only into fresh first pages of the registered feed.
                            // They are inserted into listPrays before setListPrays below, so they
                            // appear in the shown list. On an empty page every position check
                            // fails and nothing is inserted.
                            if (!newPage && !isProfileActivity && REGISTERED) {

                                if (showEditProfile(EDIT_PROFILE_ARRAY_POSITION, listPrays, prefs, me)) {
                                    editProfile(EDIT_PROFILE_ARRAY_POSITION, listPrays, prefs);
                                }

                                // Only one branch of this chain runs per load. showDonate, and its
                                // counter increment, is evaluated whenever refreshing is false.
                                if (refreshing) {
                                    addFriends(0, listPrays, prefs);
                                    refreshing = false;
                                } else if (showDonate(ADD_DONATE_ARRAY_POSITION, listPrays, prefs, userDBDataSource)) {
                                    addDonate(ADD_DONATE_ARRAY_POSITION, listPrays, prefs);
                                } else if (showSuggestions(ADD_SUGGESTIONS_ARRAY_POSITION, listPrays, prefs)) {
                                    // Adds nothing yet. The suggestions card or an invite card
                                    // arrives when GetSuggestions finishes.
                                    addSuggestions(ADD_SUGGESTIONS_ARRAY_POSITION, listPrays, prefs, adapter);
                                } else if (showAddFriends(ADD_FRIENDS_ARRAY_POSITION, listPrays, prefs)) {
                                    addFriends(ADD_FRIENDS_ARRAY_POSITION, listPrays, prefs);
                                }
                            }

                            // An empty page means the server has no more rows, so the adapter
                            // stops asking for further pages. loadingNewPage is cleared on the
                            // non-empty branch and, below, when the page failed.
                            if (listPrays.isEmpty()) {
                                adapter.setIsMorePrays(false);
                            } else {

                                try {
                                    if (adapter != null) {
                                        // Next page: rows are appended one at a time, and loading
                                        // is cleared so that the new last row can trigger another
                                        // page.
                                        if (newPage) {
                                            for (Pray pray :
                                                    listPrays) {
                                                adapter.add(pray);
                                            }
                                            adapter.setLoadingNewPage(false);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            // First page: the adapter's list is swapped for this
                                            // one, which drops the cached rows and any pages
                                            // loaded before.
                                            adapter.setListPrays(listPrays);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (newPage && adapter != null) {
                            // A failed next page is asked for again, with the same page number,
                            // when the last row is bound next.
                            adapter.setLoadingNewPage(false);
                            // Rolls back the counter that getRowView incremented: pageProfile for
                            // a profile adapter in neither global nor graph mode, otherwise page.
                            // Example: page 3 requested 4 and failed, so page returns to 3 and the
                            // next bind asks for 4 again.
                            if (isProfileActivity && !isGlobalPressed() && !adapter.fromGraph) {
                                adapter.pageProfile--;
                            } else {
                                page--;
                            }
                        }
                    }
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Elapsed time of the whole task, from onPreExecute until now.
                time = System.currentTimeMillis() - time;
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(listPrays);
        }
    }

    /**
     * Removes a row on screen first, then asks the server to delete it, and finally deletes it
     * from both local tables. The local delete runs whatever the server answered, because
     * doInBackground always returns null.
     */
    public class DeletePray extends AsyncTask<String, Void, String> {
        private Activity mContext;
        private Adapter adapter;
        private int positionDelete;
        private LinearLayout linearParent;
        private long prayId;

        public DeletePray(Activity context, Adapter adapter, int positionDelete, LinearLayout linearLayout) {
            this.mContext = context;
            this.adapter = adapter;
            this.positionDelete = positionDelete;
            this.linearParent = linearLayout;
        }

        /**
         * With a context, the row slides out over 500 ms and is removed from the adapter's list
         * when the animation ends. Without one, it is removed immediately. positionDelete is set
         * to -1 after use, so the removal happens at most once.
         */
        @Override
        protected void onPreExecute() {
            if (mContext != null) {
                Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
                anim.setDuration(500);
                if (linearParent != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The stored index is checked against the list as it is now, because
                            // the list may have changed size during the 500 ms animation.
                            if (positionDelete != -1 && adapter.getListPrays() != null &&
                                    positionDelete < adapter.getListPrays().size() &&
                                    adapter.getListPrays().get(positionDelete) != null) {
                                adapter.getListPrays().remove(positionDelete);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            if (positionDelete != -1) {
                                positionDelete = -1;
                            }
                        }
                    });
                    linearParent.startAnimation(anim);
                }
            } else {
                if (positionDelete != -1 && adapter.getListPrays() != null &&
                        positionDelete < adapter.getListPrays().size() &&
                        adapter.getListPrays().get(positionDelete) != null) {
                    adapter.getListPrays().remove(positionDelete);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (positionDelete != -1) {
                    positionDelete = -1;
                }
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The id is parsed first so onPostExecute has it for the local deletes. If parsing
                // fails, prayId stays 0.
                prayId = Long.parseLong(params[0]);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                HashMap<String, String> data = new HashMap<>();

                // A DELETE request with the token in the query string and an empty map as the
                // body.
                Connection.postMethod("https://api.velriza.net/pray/" + params[0] + "?token=" +
                        prefs.getString("Token", ""), data, "DELETE", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Removes the id from both the feed cache and pray_friends, so the row does not come back
         * from either cache on a later first-page load.
         */
        @Override
        protected void onPostExecute(String result) {
            PrayDBDataSource prayDBDataSource = new PrayDBDataSource(mContext);

            try {
                prayDBDataSource.open();

                prayDBDataSource.deletePray(prayId, "prays");
                prayDBDataSource.deletePray(prayId, "pray_friends");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                prayDBDataSource.close();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Posts a report for the id in params[0], with the token in the body. It changes nothing on
     * screen.
     */
    public class ReportPray extends AsyncTask<String, Void, String> {
        private Activity mContext;

        public ReportPray(Activity context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                HashMap<String, String> data = new HashMap<>();

                data.put("token", prefs.getString("Token", ""));

                Connection.postMethod("https://api.velriza.net/pray/" + params[0] + "/report", data, "POST", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }

    /**
     * Wraps another listener and drops repeated selections of the same position. lastPosition
     * starts at 0, so an initial selection of position 0 is dropped too. Example: selections 0, 2,
     * 2, 1 forward only 2 and 1. onNothingSelected is always forwarded.
     */
    public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {
        private int lastPosition = 0;
        private AdapterView.OnItemSelectedListener listener;

        public OnItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener aListener) {
            listener = aListener;
        }

        @Override
        public void onItemSelected(AdapterView<?> aParentView, View aView, int aPosition, long anId) {
            // Only forward the selection when it actually changed
            if (lastPosition != aPosition) {
                listener.onItemSelected(aParentView, aView, aPosition, anId);
            }
            lastPosition = aPosition;
        }

        @Override
        public void onNothingSelected(AdapterView<?> aParentView) {
            listener.onNothingSelected(aParentView);
        }
    }

    /**
     * Seconds since the epoch narrowed to an int, used as the timestamp query value in list
     * requests.
     */
    public int getTimeStamp() {

        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Builds the list request for page cont. The feed version sends the page, a timestamp, either
     * the token or guest=true, and the locale's first two characters as language. It adds the
     * campaign pray id when set, and the campaign unit for guests. Example: registered, page 2,
     * locale en_US, hotPrayId 0 give page=2, a timestamp, the token and language=en. Returns an
     * empty string when detached.
     */
    public String getURL(int cont) {
        String url = "";

        if (getActivity() != null) {
            if (type == TYPE_FEED) {
                String token = PreferenceManager.getDefaultSharedPreferences(
                        getActivity().getApplicationContext()).getString("Token", null);
                String unitString = "";
                if (!REGISTERED && getActivity() != null) {
                    CampaignHelper campaignHelper = new CampaignHelper(getActivity());
                    unitString = "&unit=" + campaignHelper.getUnit();
                }

                String languageString = "&language=" + Locale.getDefault().toString().substring(0, 2);
                String hotPrayString = "";

                if (hotPrayId != 0) {
                    hotPrayString = "&campaign_pray_id=" + hotPrayId;
                }

                String registeredString = "";
                if (REGISTERED) {
                    registeredString = "&token=" + token;
                } else {
                    registeredString = "&guest=true";
                }

                url = "https://api.velriza.net/pray/feed?page="
                        + Integer.toString(cont) + "&timestamp="
                        + Integer.toString(getTimeStamp()) + registeredString + languageString + hotPrayString + unitString;
            } else {
                String token = PreferenceManager.getDefaultSharedPreferences(
                        getActivity().getApplicationContext()).getString("Token", null);
                String urlHashtag = hashtag;

                try {
                    // The hashtag is URL-encoded as UTF-8 so spaces and symbols survive in the
                    // query. If encoding throws, the raw hashtag is used.
                    urlHashtag = URLEncoder.encode(urlHashtag, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                url = "https://api.velriza.net/search/prays?page="
                        + Integer.toString(cont) + "&q=" + urlHashtag
                        + "&token=" + token;
            }
        }

        return url;
    }

    /**
     * Request for the user's own posts filtered by unit and value. Graph adapters use it while
     * paging, together with the shared page counter.
     */
    public String getURLGraph(int page, String value, String unit, String token) {
        return "https://api.velriza.net/praycenter/your-prays?token=" + token + "&unit=" +
                unit + "&value=" + value + "&page=" + page;
    }

    /**
     * Takes a View so it can be used as an onClick handler. It opens the access screen only when
     * an activity is attached.
     */
    public void goAccess(View v) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), AccessActivity.class);
            startActivity(intent);
        }
    }

    public boolean isGlobalPressed() {
        return global;
    }

    //Clase auxiliar para enviar el Map con los datos de la petición POST
    public static HashMap<String, String> sendPray(String id, String token) {
        // A null argument leaves its key out, so two nulls give an empty map.
        HashMap<String, String> mensaje = new HashMap<String, String>();
        if (token != null) {
            mensaje.put("token", token);
        }
        if (id != null) {
            mensaje.put("pray_id", id);
        }
        return mensaje;
    }

    /**
     * The first span applies a background color to the first occurrence of textToHighlight. The
     * second makes the first occurrence of textToBold bold. Each highlight string, when not
     * null, must occur in text: indexOf returns -1 otherwise, and setSpan rejects a negative
     * start.
     */
    public static void setColor(TextView tv, String text,
                                String textToHighlight, String textToBold, int color) {

        // The text is set as SPANNABLE and then copied into a SpannableStringBuilder. Spans are
        // added to the copy, and the copy then replaces the text.
        tv.setText(text, TextView.BufferType.SPANNABLE);

        Spannable s = new SpannableStringBuilder(tv.getText());

        int i;

        if (textToHighlight != null) {
            i = text.indexOf(textToHighlight);

            BackgroundColorSpan fcs = new BackgroundColorSpan(color);

            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the highlight. The
            // bold span below uses INCLUSIVE_INCLUSIVE, which would grow to cover text inserted at
            // its edges.
            s.setSpan(fcs, i, i + textToHighlight.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (textToBold != null) {
            i = text.indexOf(textToBold);

            StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

            s.setSpan(bss, i, i
                            + textToBold.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        }

        tv.setText(s);
    }

    /**
     * Row adapter for feed, hashtag, profile and graph lists. Each Pray is drawn by its type,
     * either as a post row or as one of five card types. getRowView is the row-building hook this
     * class overrides. It shares the fragment's page counter, except for profiles, which use
     * pageProfile, and it writes the fragment's task fields.
     */
    public class Adapter extends GPlusListAdapter {

        private Activity context;
        private LayoutInflater inflater;
        private ArrayList<Pray> listPrays;
        private boolean isProfileActivity;
        private Resources res;
        public ImageLoader imageLoader;
        /**
         * Paging counter for profile lists. It replaces page when isProfileActivity is set and
         * neither global nor fromGraph applies.
         */
        private int pageProfile = 1;
        /**
         * True while a next-page request is in flight, so binding the last row again does not
         * start a second one.
         */
        private boolean loadingNewPage = false;

        private ArrayList<User> arraySuggestions;
        /**
         * Cleared when a page comes back empty, after which binding the last row requests nothing
         * more.
         */
        private boolean isMorePrays = true;
        /**
         * Index of the row whose comments, urgent, solve or hide action was last started, or -1
         * before any. onActivityResult and NoShowPray use it to find the row again.
         */
        private int positionSelected = -1;
        /**
         * Index of the first promotable row bound by this adapter. The tooltip is only considered
         * for that row.
         */
        private int positionTooltip = -1;
        private Handler mHandlerOneSecondDelay;
        private SpeedScrollListener speedScrollListener;
        private SharedPreferences prefs;
        /**
         * Saved user Id. Rows by this author get the solve button and a delete-only menu, and the
         * poke action is hidden on them.
         */
        private long myId;
        private PullToRefreshLayout mPullToRefreshLayout;
        /**
         * Set only by the graph constructor. Paging then uses getURLGraph with the stored unit and
         * value.
         */
        private boolean fromGraph;
        private String unit;
        private String value;
        private long profileID;

        /**
         * Plain feed or hashtag adapter. The handler check always creates a handler, because the
         * field is new and still null.
         */
        public Adapter(Activity context, ArrayList<Pray> listPrays,
                       boolean isProfileActivity, SpeedScrollListener speedScrollListener,
                       PullToRefreshLayout mPullToRefreshLayout) {
            super(context, speedScrollListener, listPrays);
            this.context = context;
            this.listPrays = listPrays;
            this.inflater = LayoutInflater.from(context);
            this.isProfileActivity = isProfileActivity;
            this.res = context.getResources();
            imageLoader = new ImageLoader(context);
            if (mHandlerOneSecondDelay == null) {
                mHandlerOneSecondDelay = new Handler();
            }
            this.speedScrollListener = speedScrollListener;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.myId = prefs.getLong("Id", 0);
            this.mPullToRefreshLayout = mPullToRefreshLayout;
        }

        /**
         * Same as the plain constructor, but also marks the adapter as graph-backed and keeps unit
         * and value for getURLGraph.
         */
        public Adapter(Activity context, ArrayList<Pray> listPrays,
                       boolean isProfileActivity, SpeedScrollListener speedScrollListener,
                       PullToRefreshLayout mPullToRefreshLayout, String unit, String value) {
            super(context, speedScrollListener, listPrays);
            this.context = context;
            this.listPrays = listPrays;
            this.inflater = LayoutInflater.from(context);
            this.isProfileActivity = isProfileActivity;
            this.res = context.getResources();
            imageLoader = new ImageLoader(context);
            if (mHandlerOneSecondDelay == null) {
                mHandlerOneSecondDelay = new Handler();
            }
            this.speedScrollListener = speedScrollListener;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.myId = prefs.getLong("Id", 0);
            this.mPullToRefreshLayout = mPullToRefreshLayout;
            this.fromGraph = true;
            this.value = value;
            this.unit = unit;
        }

        /**
         * Profile adapter. Besides the usual setup it overwrites the fragment's REGISTERED with
         * the registered argument and keeps profileID for getURLProfile.
         */
        public Adapter(Activity context, ArrayList<Pray> listPrays,
                        boolean isProfileActivity, boolean registered, SpeedScrollListener speedScrollListener,
                        PullToRefreshLayout mPullToRefreshLayout, long profileID) {
            super(context, speedScrollListener, listPrays);
            this.context = context;
            this.listPrays = listPrays;
            this.inflater = LayoutInflater.from(context);
            this.isProfileActivity = isProfileActivity;
            this.res = context.getResources();
            imageLoader = new ImageLoader(context);
            REGISTERED = registered;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (mHandlerOneSecondDelay == null) {
                mHandlerOneSecondDelay = new Handler();
            }
            this.speedScrollListener = speedScrollListener;
            this.myId = prefs.getLong("Id", 0);
            this.mPullToRefreshLayout = mPullToRefreshLayout;
            this.profileID = profileID;
        }

        /**
         * Stored for the suggestions row. getRowView attaches the array when that row is created
         * or bound.
         */
        public void setArraySuggestions(ArrayList<User> arraySuggestions) {
            this.arraySuggestions = arraySuggestions;
        }

        public int getPositionSelected() {
            return positionSelected;
        }

        /**
         * Set to false by onPostExecute when a page comes back empty.
         */
        public void setIsMorePrays(boolean isMorePrays) {
            this.isMorePrays = isMorePrays;
        }

        public boolean getLoadingNewPage() {
            return loadingNewPage;
        }

        /**
         * onPostExecute clears this after a page is appended or a page request fails.
         */
        public void setLoadingNewPage(boolean isLoadingNewPage) {
            this.loadingNewPage = isLoadingNewPage;
        }

        /**
         * Replaces the list reference rather than its contents. Callers notify the adapter
         * afterwards.
         */
        public void setListPrays(ArrayList<Pray> listPrays) {
            this.listPrays = listPrays;
        }

        public ArrayList<Pray> getListPrays() {
            return listPrays;
        }

        /**
         * Returns zero when the list is null.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (listPrays != null) {
                count = listPrays.size();
            }
            return count;
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Returns null instead of throwing when the index is past the end of the list.
         */
        @Override
        public Pray getItem(int position) {

            if (listPrays != null && position < listPrays.size()) {
                return listPrays.get(position);
            }
            return null;
        }

        /**
         * The row index doubles as the id, so an id changes whenever rows are inserted or removed
         * above it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends to the shared list without notifying. onPostExecute notifies once after the
         * whole page has been added.
         */
        public void add(Pray pray) {
            if (listPrays != null) {
                listPrays.add(pray);
            }
        }

        /**
         * Number of distinct row layouts: the post row plus five card types. ListView requires
         * every value returned by getItemViewType to be below this count, so the Pray type
         * constants used as view types must lie between 0 and 5.
         */
        private final int TYPE_MAX_COUNT = 6;

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        /**
         * The row's Pray type doubles as its view type, so a recycled view always comes from a row
         * with the same layout. A null element counts as a post row.
         */
        @Override
        public int getItemViewType(int position) {
            int type = Pray.TYPE_PRAY;
            if (listPrays != null) {
                if (listPrays.get(position) != null) {
                    type = listPrays.get(position).getType();
                }
            }
            return type;
        }


        /**
         * Creates or reuses a view for the row's type and keeps its looked-up children in a
         * ContentView tag. It then binds the row. Listeners capture position and read listPrays
         * again when they fire, so they act on whatever row sits at that index at click time.
         */
        @Override
        public View getRowView(final int position, View convertView,
                               ViewGroup parent) {

            final ContentView container;

            int type = getItemViewType(position);

            if (convertView == null) {
                container = new ContentView();

                // Each case fills only the holder fields its layout has. The other fields stay
                // null, and the card bindings check for that.
                switch (type) {
                    case Pray.TYPE_PRAY:
                        convertView = inflater.inflate(R.layout.pray, null);
                        container.linearLayoutParent = (LinearLayout) convertView
                                .findViewById(R.id.LinearLayoutPray);
                        container.content = (TextView) convertView
                                .findViewById(R.id.Pray);
                        container.name = (TextView) convertView
                                .findViewById(R.id.textName);
                        container.datestamp = (TextView) convertView
                                .findViewById(R.id.txtDatestamp);
                        container.city = (TextView) convertView
                                .findViewById(R.id.textCity);
                        container.avatar = (ImageView) convertView
                                .findViewById(R.id.imageAvatar);
                        container.avatarBackground = (ImageView) convertView
                                .findViewById(R.id.imageAvatarBackground);
                        container.repray = (TextView) convertView
                                .findViewById(R.id.textRepray);
                        container.buttonPray = (AppCompatButton) convertView
                                .findViewById(R.id.btnPrayRepray);
                        container.praysCount = (TextView) convertView
                                .findViewById(R.id.txtCountPrays);
                        container.layoutComment = (LinearLayout) convertView
                                .findViewById(R.id.LayoutComment);
                        container.avatarCommentSup = (ImageView) convertView
                                .findViewById(R.id.imageCommentAvatarSup);
                        container.comment = (TextView) convertView
                                .findViewById(R.id.txtComment);
                        container.layoutCountPrays = (RelativeLayout) convertView
                                .findViewById(R.id.layoutCountPrays);
                        container.linearExpand = (LinearLayout) convertView
                                .findViewById(R.id.linearPrayExpand);
                        container.linearRepray = (LinearLayout) convertView
                                .findViewById(R.id.layoutPraysRepray);
                        container.linearPoke = (LinearLayout) convertView
                                .findViewById(R.id.layoutPraysPoke);
                        container.textPoke = (TextView) convertView
                                .findViewById(R.id.textViewPoke);
                        container.textRepray = (TextView) convertView
                                .findViewById(R.id.buttonRepray);
                        container.linearComment = (LinearLayout) convertView
                                .findViewById(R.id.layoutPraysComment);
                        container.chevron = (ImageView) convertView
                                .findViewById(R.id.chevron);
                        container.buttonTranslate = (TextView) convertView
                                .findViewById(R.id.buttonTranslate);
                        container.linearFeatured = (LinearLayout) convertView
                                .findViewById(R.id.linearFeatured);
                        container.imageBadge = (ImageView) convertView
                                .findViewById(R.id.imageBadge);
                        container.buttonUrgent = (LinearLayout) convertView
                                .findViewById(R.id.buttonUrgent);
                        container.linearTooltip = (LinearLayout) convertView
                                .findViewById(R.id.tooltip);
                        container.tooltipButtonOk = (TextView) convertView
                                .findViewById(R.id.tooltipButtonOk);
                        container.textContentType = (TextView) convertView
                                .findViewById(R.id.textContentType);
                        container.imageContentType = (ImageView) convertView
                                .findViewById(R.id.imageContentType);
                        container.buttonSolvePray = (Button) convertView
                                .findViewById(R.id.buttonSolvePray);
                        break;
                    case Pray.TYPE_ADD_FRIENDS:
                        convertView = inflater.inflate(R.layout.pray_item_add_friends, null);
                        container.linearAddFriendsParent = (RelativeLayout) convertView.
                                findViewById(R.id.linearLayoutAddFriendsFeedParent);
                        container.buttonAddFriends = (Button) convertView.
                                findViewById(R.id.buttonFeedAddFriends);
                        break;
                    case Pray.TYPE_SUGGESTIONS:
                        convertView = inflater.inflate(R.layout.pray_item_suggestions, null);
                        container.suggestionsParent = (LinearLayout) convertView.
                                findViewById(R.id.suggestionsParent);
                        container.horizontalScrollView = (HorizontalListView) convertView.
                                findViewById(R.id.horizontalScrollView);
                        container.viewAllSuggestions = (LinearLayout) convertView.
                                findViewById(R.id.viewAllSuggestions);
                        // The horizontal list gets its adapter here only if suggestions have
                        // already arrived. The TYPE_SUGGESTIONS binding below attaches it later
                        // otherwise.
                        if (arraySuggestions != null) {
                            if (suggestionsAdapter == null) {
                                suggestionsAdapter = new SuggestionsAdapter(context, arraySuggestions);
                            } else {
                                suggestionsAdapter.setSuggestions(arraySuggestions);
                            }
                            container.horizontalScrollView.setAdapter(suggestionsAdapter);
                            // Returning true for up and cancel events consumes them, so the
                            // horizontal list's own touch handling never sees the end of a
                            // gesture. All other events pass through.
                            container.horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    boolean used = false;

                                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                        Amplitude.logEvent("Swipe suggestion -> Horizontal scroll on suggestions");
                                        used = true;
                                    }

                                    return used;
                                }
                            });
                        }
                        break;
                    case Pray.TYPE_ADD_FACEBOOK:
                        convertView = inflater.inflate(R.layout.pray_item_add_facebook, null);
                        container.linearAddFriendsParent = (RelativeLayout) convertView.
                                findViewById(R.id.linearLayoutAddFriendsFeedParent);
                        container.buttonAddFriends = (Button) convertView.
                                findViewById(R.id.buttonFeedAddFacebookFriends);
                        break;
                    case Pray.TYPE_ADD_DONATE:
                        convertView = inflater.inflate(R.layout.pray_item_add_donate, null);
                        container.linearAddFriendsParent = (RelativeLayout) convertView.
                                findViewById(R.id.linearLayoutDonateFeedParent);
                        container.buttonAddFriends = (Button) convertView.
                                findViewById(R.id.feedDonateButton);
                        container.feedDonateText = (TextView) convertView.
                                findViewById(R.id.feedDonateText);
                        break;
                    case Pray.TYPE_EDIT_PROFILE:
                        convertView = inflater.inflate(R.layout.pray_item_edit_profile, null);
                        container.linearAddFriendsParent = (RelativeLayout) convertView.
                                findViewById(R.id.linearLayoutAddFriendsFeedParent);
                        container.buttonAddFriends = (Button) convertView.
                                findViewById(R.id.buttonFeedEditProfile);
                        break;
                    default:
                        break;
                }

                convertView.setTag(container);
            } else {
                container = (ContentView) convertView.getTag();
            }

            // Rows with a null entry or a null user stay unbound. Placeholder cards carry an empty
            // User so they pass this check.
            if (listPrays != null) {
                if (position < listPrays.size()) {
                    if (listPrays.get(position) != null &&
                            listPrays.get(position).getUser() != null) {

                        switch (type) {
                            case Pray.TYPE_PRAY:
                                // Guests never see the action bar below the post. For registered
                                // users it is hidden again further down while the post can still
                                // be prayed for.
                                if (REGISTERED) {
                                    container.linearExpand.setVisibility(View.VISIBLE);
                                } else {
                                    container.linearExpand.setVisibility(View.GONE);
                                }

                                if (listPrays.get(position).isFeatured()) {
                                    container.linearFeatured.setVisibility(View.VISIBLE);
                                } else {
                                    container.linearFeatured.setVisibility(View.GONE);
                                }

                                container.buttonTranslate.setVisibility(View.GONE);

                                // The translate button shows when the post's language differs from
                                // the device's two-letter code. Example: language pt and default
                                // locale en_US, which gives en, so the button shows.
                                if (listPrays.get(position).getLanguage() != null &&
                                        !listPrays.get(position).getLanguage().equals(Locale.getDefault().toString()
                                                .substring(0, 2))) {
                                    container.buttonTranslate.setVisibility(View.VISIBLE);
                                }

                                container.content.setText(listPrays.get(position)
                                        .getContent());
                                Linkify.addLinks(container.content, 7, listPrays.
                                        get(position).getMentions(), context);
                                Utils.stripUnderlines(container.content);
                                container.name.setText(listPrays.get(position)
                                        .getUser().getName());
                                container.city.setText(Utils.getPlace(listPrays.get(
                                        position).getUser().getCity(), listPrays.get(
                                        position).getUser().getState(), listPrays.get(
                                        position).getUser().getCountry()));
                                imageLoader.DisplayImage(listPrays.get(position)
                                        .getUser().getAvatar(), container.avatar);
                                // The repray label shows only when the post is a repray and its
                                // repraying user is known. Otherwise the label is cleared, so a
                                // recycled view keeps no old name.
                                if (listPrays.get(position).getIs_repray() &&
                                        listPrays.get(position).getReprayUser() != null) {
                                    container.repray.setVisibility(View.VISIBLE);
                                    container.repray.setText(res
                                            .getString(R.string.reprayFor)
                                            + " "
                                            + listPrays.get(position)
                                            .getReprayUser().getName());
                                } else {
                                    container.repray.setVisibility(View.GONE);
                                    container.repray.setText("");
                                }
                                // Known content types show a label and an icon. An unknown or
                                // missing type hides both.
                                if (listPrays.get(position).getContent_type() != null) {
                                    String contentType = listPrays.get(position).getContent_type();
                                    container.textContentType.setVisibility(View.VISIBLE);
                                    container.imageContentType.setVisibility(View.VISIBLE);

                                    if (contentType.equals(Pray.AROUND_YOU)) {
                                        container.textContentType.setText(context.getString(R.string.prayNearYou));
                                        container.imageContentType.setImageResource(R.drawable.ic_location_on_64);
                                    } else if (contentType.equals(Pray.AUTHOR_UPDATE)) {
                                        container.textContentType.setText(context.getString(R.string.prayAuthorUpdate));
                                        container.imageContentType.setImageResource(R.drawable.ic_comment_64);
                                    } else if (contentType.equals(Pray.SOLVED)) {
                                        container.textContentType.setText(context.getString(R.string.praySolved));
                                        container.imageContentType.setImageResource(R.drawable.ic_done_64);
                                    } else if (contentType.equals(Pray.THANKSGIVING)) {
                                        container.textContentType.setText(context.getString(R.string.prayThanksGiving));
                                        container.imageContentType.setImageResource(R.drawable.ic_insert_emoticon_64);
                                    } else if (contentType.equals(Pray.NEW_MEMBER)) {
                                        container.textContentType.setText(context.getString(R.string.prayNewMember));
                                        container.imageContentType.setImageResource(R.drawable.new_family_member);
                                    } else {
                                        container.textContentType.setVisibility(View.GONE);
                                        container.imageContentType.setVisibility(View.GONE);
                                    }
                                } else {
                                    container.textContentType.setVisibility(View.GONE);
                                    container.imageContentType.setVisibility(View.GONE);
                                }

                                container.praysCount.setText(Integer
                                        .toString(listPrays.get(position)
                                                .getPrays_count()));

                                // Badge choice: a non-zero campaign unit shows that unit's badge,
                                // which opens a web view. Otherwise a subscriber shows the app
                                // badge, which opens payments. Otherwise no badge shows. Both
                                // blocks run, and the second changes the badge only when the unit
                                // is 0.
                                if (listPrays.get(position).getUser().getUnit() != 0) {
                                    final int unit = listPrays.get(position).getUser().getUnit();
                                    container.imageBadge.setVisibility(View.VISIBLE);
                                    container.imageBadge.setImageResource(CampaignHelper.getBadge(unit));
                                    container.imageBadge.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            Intent intent = new Intent(context, WebViewActivity.class);
                                            intent.putExtra("unit", unit);
                                            context.startActivity(intent);
                                            Amplitude.logEvent("Tap on badge in feed with unit " + unit);
                                        }
                                    });
                                } else {
                                    container.imageBadge.setVisibility(View.GONE);
                                }

                                if (listPrays.get(position).getUser().isSubscriber() &&
                                        listPrays.get(position).getUser().getUnit() == 0) {
                                    container.imageBadge.setVisibility(View.VISIBLE);
                                    container.imageBadge.setImageResource(R.drawable.velriza_badge);
                                    container.imageBadge.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            Intent intent = new Intent(context,
                                                    PmtStepOneActivity.class);
                                            intent.putExtra("fromLateralBar", true);
                                            context.startActivity(intent);
                                            try {
                                                Amplitude.logEvent("Taps on donate button", new JSONObject().put("from", "badge " +
                                                        "in feed"));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                } else if (listPrays.get(position).getUser().getUnit() == 0) {
                                    container.imageBadge.setVisibility(View.GONE);
                                }

                                // A post that can still be prayed for gets an enabled button with
                                // a pulsing background. The old animator is cancelled first,
                                // because a recycled view may still run one from another row.
                                if (listPrays.get(position).isCan_pray()) {
                                    container.buttonPray.setEnabled(true);
                                    container.linearExpand.setVisibility(View.GONE);
                                    container.buttonPray.setTextColor(ContextCompat.getColor(context, R.color.black));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        cancelColorAnimation(container);
                                        setColorAnimation(container);
                                    }
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        cancelColorAnimation(container);
                                    }
                                    container.buttonPray.setEnabled(false);
                                    container.buttonPray.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                }

                                container.datestamp.setText(getDatestamp(listPrays
                                        .get(position).getDatestamp()));

                                // Registered users see the first comment and its author's avatar.
                                // An empty comment list hides the preview.
                                if (REGISTERED) {
                                    container.layoutComment.setVisibility(View.VISIBLE);

                                    if (listPrays.get(position).getComments() != null) {
                                        if (listPrays.get(position).getComments().isEmpty()) {
                                            container.layoutComment.setVisibility(View.GONE);
                                        } else {
                                            if (listPrays.get(position).getComments()
                                                    .get(0) != null) {
                                                container.comment.setText(listPrays
                                                        .get(position).getComments()
                                                        .get(0).getContent());

                                                if (listPrays.get(position).getComments()
                                                        .get(0).getUser() != null) {
                                                    imageLoader.DisplayImage(listPrays
                                                                    .get(position).getComments()
                                                                    .get(0).getUser().getAvatar(),
                                                            container.avatarCommentSup);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    container.layoutComment.setVisibility(View.GONE);
                                }

                                // The tooltip is hidden by default, and the block below shows it
                                // only for the chosen promotable row.
                                container.linearTooltip.setVisibility(View.GONE);

                                // Promotable posts show the urgent button and hide the comment
                                // preview. A tap stores today as the tooltip day, which hides the
                                // tooltip for 60 days. It then opens the comments screen in urgent
                                // mode and records the row in positionSelected for the URGENT
                                // result.
                                if (listPrays.get(position).isCan_promote()) {
                                    container.buttonUrgent.setVisibility(View.VISIBLE);
                                    container.buttonUrgent.setBackgroundResource(R.drawable.button_urgent_gold_selector);
                                    container.buttonUrgent.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            JSONObject properties = new JSONObject();
                                            try {
                                                if (isProfileActivity) {
                                                    properties.put("from", "profile");
                                                } else {
                                                    properties.put("from", "home");
                                                }
                                            } catch (Exception e) {
                                            }
                                            Amplitude.logEvent("Taps on urgent button", properties);
                                            prefs.edit().putInt("showTooltipDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
                                            Intent intent = new Intent(context, PrayCommentsActivity.class);
                                            intent.putExtra("pray", listPrays.get(position));
                                            intent.putExtra("registered", REGISTERED);
                                            intent.putExtra("urgent", true);
                                            context.startActivityForResult(intent, URGENT);
                                            positionSelected = position;
                                        }
                                    });

                                    container.layoutComment.setVisibility(View.GONE);

                                    // The first promotable row that gets bound becomes the tooltip
                                    // row for the life of this adapter.
                                    if (positionTooltip == -1) {
                                        positionTooltip = position;
                                    }

                                    if (showTooltip(position, positionTooltip, prefs)) {
                                        container.linearTooltip.setVisibility(View.VISIBLE);

                                        final ContentView finalContainer = container;
                                        container.tooltipButtonOk.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finalContainer.linearTooltip.setVisibility(View.GONE);
                                                prefs.edit().putInt("showTooltipDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
                                            }
                                        });
                                    } else {
                                        container.linearTooltip.setVisibility(View.GONE);
                                    }

                                } else {
                                    container.buttonUrgent.setVisibility(View.GONE);
                                }

                                // Registered users can open the list screen in following_prays
                                // mode for this post's id by tapping the count.
                                if (REGISTERED) {
                                    container.layoutCountPrays
                                            .setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context,
                                                            ListFollowersFollowingActivity.class);
                                                    intent.putExtra("type", "following_prays");
                                                    intent.putExtra("prayId", listPrays.get(position).getId());
                                                    context.startActivity(intent);
                                                }
                                            });
                                }

                                // Captured by the listeners below so that they change the views of
                                // the row that was tapped.
                                final ContentView finalContainer = container;

                                // Only the author sees the solve button. A solved post shows it
                                // disabled and grey, and an unsolved one opens the comments screen
                                // in solve mode with SOLVE_PRAY.
                                if (listPrays.get(position).getUser().getId() == myId) {
                                    container.buttonSolvePray.setVisibility(View.VISIBLE);
                                    if (!listPrays.get(position).is_solved()) {
                                        container.buttonSolvePray.setEnabled(true);
                                        container.buttonSolvePray.setTextColor(ContextCompat.getColor(context, R.color.black));
                                        container.buttonSolvePray.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, PrayCommentsActivity.class);
                                                intent.putExtra("solvePray", true);
                                                intent.putExtra("pray", listPrays.get(position));
                                                intent.putExtra("registered", REGISTERED);
                                                context.startActivityForResult(intent, SOLVE_PRAY);
                                                positionSelected = position;
                                                Amplitude.logEvent("Click on solve pray");
                                            }
                                        });
                                    } else {
                                        container.buttonSolvePray.setEnabled(false);
                                        container.buttonSolvePray.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                    }
                                } else {
                                    container.buttonSolvePray.setVisibility(View.GONE);
                                }

                                // Updates the row before the POST runs: the count goes up by one,
                                // pray is disabled and repray is enabled. Guests also get the id
                                // appended to prayIds and the row saved in the cache. A popup
                                // follows after 1000 ms and the register button after 1300 ms.
                                // Example: prayIds 42; plus id 57 becomes 42;57;.
                                container.buttonPray
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                if (finalContainer != null &&
                                                        finalContainer.buttonPray != null) {
                                                    if (listPrays != null && position <
                                                            listPrays.size() && listPrays.get(position) != null) {
                                                        if (listPrays.get(position).isCan_pray()) {


                                                            cancelColorAnimation(finalContainer);

                                                            finalContainer.buttonPray.setEnabled(false);

                                                            try {
                                                                int prayCount = listPrays.get(position).getPrays_count() + 1;
                                                                listPrays.get(position).setPrays_count(prayCount);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            listPrays.get(position).setCan_pray(false);
                                                            listPrays.get(position).setCan_repray(true);

                                                            HashMap<String, String> data = new HashMap<String, String>();

                                                            String token = PreferenceManager
                                                                    .getDefaultSharedPreferences(context)
                                                                    .getString("Token", null);

                                                            data.put("token", token);
                                                            data.put("pray_id", Long
                                                                    .toString(listPrays.get(position).getId()));

                                                            // btnPoR is true, so ConnectionToServer only posts
                                                            // the action, and its result just triggers a redraw.
                                                            connToPray = new ConnectionToServer(
                                                                    context, true, data, false, Adapter.this,
                                                                    false, speedScrollListener,
                                                                    isProfileActivity, mPullToRefreshLayout);
                                                            Connection.executeAsyncTask(connToPray, "https://api.velriza.net/pray/pray");

                                                            // Redraws the rows so the new count and button
                                                            // states appear at once.
                                                            notifyDataSetChanged();

                                                            if (!REGISTERED) {

                                                                String prayIds = "";

                                                                prayIds = prefs.getString("prayIds", "") +
                                                                        Long.toString(listPrays.get(position).getId()) + ";";

                                                                prefs.edit()
                                                                        .putString("prayIds", prayIds).commit();

                                                                PrayDBDataSource prayDBDataSource =
                                                                        new PrayDBDataSource(context);

                                                                UserDBDataSource userDBDataSource =
                                                                        new UserDBDataSource(context);

                                                                CommentDBDataSource commentDBDataSource =
                                                                        new CommentDBDataSource(context);

                                                                try {
                                                                    prayDBDataSource.open();
                                                                    userDBDataSource.open();
                                                                    commentDBDataSource.open();

                                                                    prayDBDataSource.savePray(listPrays.get(position), userDBDataSource,
                                                                            commentDBDataSource, "prays");
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                } finally {
                                                                    prayDBDataSource.close();
                                                                    userDBDataSource.close();
                                                                    commentDBDataSource.close();
                                                                }

                                                                // The two delays run one after the other: the popup
                                                                // opens after 1000 ms and the register button
                                                                // appears 300 ms later.
                                                                mHandlerOneSecondDelay.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ExplorerDialogActivity.createPopupPrayNew(
                                                                                context, listPrays.get(position).getUser().getAvatar(),
                                                                                listPrays.get(position).getUser().getName(), true, fastRegister);
                                                                    }
                                                                }, 1000);

                                                                mHandlerOneSecondDelay.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            txtButtonRegister.setVisibility(View.VISIBLE);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }, 1300);

                                                                // After praying, guests keep the action bar hidden,
                                                                // and registered users now see it.
                                                                finalContainer.linearExpand.setVisibility(View.GONE);
                                                            } else {
                                                                finalContainer.linearExpand.setVisibility(View.VISIBLE);
                                                            }

                                                            JSONObject properties = new JSONObject();

                                                            try {
                                                                properties.put("Search", Long
                                                                        .toString(listPrays.get(position).getId()));
                                                            } catch (Exception e) {
                                                            }

                                                            Amplitude.logEvent("Prays", properties);
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                // Tapping the comment preview opens the comments screen with
                                // PRAY_COMMENTS and records the row so that the result can replace
                                // or remove it.
                                container.layoutComment
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                if (listPrays != null && position < listPrays.size()
                                                        && listPrays.get(position) != null && context != null) {
                                                    Intent intent = new Intent(context, PrayCommentsActivity.class);
                                                    intent.putExtra("pray", listPrays.get(position));
                                                    intent.putExtra("registered", REGISTERED);
                                                    context.startActivityForResult(intent, PRAY_COMMENTS);
                                                    positionSelected = position;
                                                    Amplitude.logEvent("Tap on comment Pray");
                                                }
                                            }
                                        });

                                // The author name, and the avatar below it, open the author's
                                // profile only for registered users.
                                if (REGISTERED) {
                                    container.name
                                            .setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    if (listPrays != null && position < listPrays.size()
                                                            && listPrays.get(position) != null &&
                                                            listPrays.get(position).getUser() != null &&
                                                            context != null) {
                                                        Intent intent = new Intent(context, ProfileFollowerActivity.class);
                                                        intent.putExtra("user", listPrays.get(position).getUser());
                                                        intent.putExtra("registered", REGISTERED);
                                                        context.startActivityForResult(intent, ProfileFollowerActivity.PROFILE_FOLLOWER);
                                                    }
                                                }
                                            });
                                }

                                if (REGISTERED) {
                                    container.avatarBackground
                                            .setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    if (listPrays != null && position < listPrays.size()
                                                            && listPrays.get(position) != null &&
                                                            listPrays.get(position).getUser() != null &&
                                                            context != null) {
                                                        Intent intent = new Intent(context, ProfileFollowerActivity.class);
                                                        intent.putExtra("user", listPrays.get(position).getUser());
                                                        intent.putExtra("registered", REGISTERED);
                                                        context.startActivityForResult(intent, ProfileFollowerActivity.PROFILE_FOLLOWER);
                                                    }
                                                }
                                            });
                                }


                                container.linearComment
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                if (listPrays != null && position < listPrays.size()
                                                        && listPrays.get(position) != null && context != null) {
                                                    Intent intent = new Intent(context, PrayCommentsActivity.class);
                                                    intent.putExtra("pray", listPrays.get(position));
                                                    intent.putExtra("registered", REGISTERED);
                                                    context.startActivityForResult(intent, PRAY_COMMENTS);
                                                    positionSelected = position;
                                                    Amplitude.logEvent("Tap on comment Pray");
                                                }
                                            }
                                        });

                                // Own posts get a one-item menu that deletes the post. Other posts
                                // get share, hide and report at indexes 0, 1 and 2, which the
                                // which switch below matches.
                                if (REGISTERED) {
                                    container.chevron.setVisibility(View.VISIBLE);
                                    container.chevron.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (listPrays != null && position < listPrays.size()
                                                    && listPrays.get(position) != null &&
                                                    listPrays.get(position).getUser() != null &&
                                                    context != null) {
                                                boolean myPray = false;
                                                if (listPrays.get(position).getUser().getId() == myId) {
                                                    myPray = true;
                                                }

                                                String[] items;

                                                if (myPray) {
                                                    items = new String[]{context.getString(R.string.deletePray)};
                                                } else {
                                                    items = new String[]{context.getString(R.string.sharePray),
                                                            context.getString(R.string.no_show),
                                                            context.getString(R.string.reportPray)};
                                                }

                                                final boolean finalMyPray = myPray;
                                                AlertDialog.Builder build = new AlertDialog.Builder(context);
                                                build.setItems(items,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {

                                                                // Any tap in the own-post menu deletes, since that
                                                                // menu has only one item.
                                                                if (finalMyPray) {
                                                                    deletePray = new DeletePray(context, Adapter.this, position, finalContainer.linearLayoutParent);
                                                                    Connection.executeAsyncTask(deletePray, String.valueOf(listPrays.get(position).getId()));
                                                                    Amplitude.logEvent("Deletes pray");
                                                                } else {
                                                                    switch (which) {
                                                                        case 0:
                                                                            try {
                                                                                if (context != null) {
                                                                                    // The chooser title is a prefix string plus the
                                                                                    // author's name. Utils.getTextToSharePray returns
                                                                                    // the subject at index 0 and the body at index 1.
                                                                                    String title = res.getString(R.string.sharePrayIntent) + listPrays.get(position).getUser().getName();
                                                                                    String[] shareBody = Utils.getTextToSharePray(listPrays.get(position).getUser().getName(), listPrays.get(position).getContent(),
                                                                                            listPrays.get(position).getId(), context);

                                                                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                                                    sharingIntent.setType("text/plain");
                                                                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody[0]);
                                                                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody[1]);
                                                                                    context.startActivity(Intent.createChooser(sharingIntent, title));
                                                                                    Amplitude.logEvent("Share pray email, social networks");
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            break;
                                                                        case 1:
                                                                            // positionSelected is set before the dialog opens,
                                                                            // so NoShowPray can remove this row once its server
                                                                            // call ends.
                                                                            positionSelected = position;
                                                                            noShowPray(listPrays.get(position),
                                                                                    context);
                                                                            Amplitude.logEvent("No show pray");
                                                                            break;
                                                                        case 2:
                                                                            reportPray = new ReportPray(context);
                                                                            Connection.executeAsyncTask(reportPray, String
                                                                                    .valueOf(listPrays.get(position).getId()));
                                                                            Amplitude.logEvent("Report pray");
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
                                        }
                                    });
                                } else {
                                    container.chevron.setVisibility(View.GONE);
                                }

                                if (listPrays.get(position).is_poked()) {
                                    container.textPoke.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                    container.linearPoke.setClickable(false);
                                } else {
                                    container.textPoke.setTextColor(ContextCompat.getColor(context, R.color.pray_text));
                                    container.linearPoke.setClickable(true);
                                }

                                // Poke is offered only on other users' unsolved posts, and only
                                // once. A tap sends the author's first name and the post id, greys
                                // the control and marks the post as poked in memory.
                                if (listPrays.get(position).getUser().getId() != myId &&
                                        !listPrays.get(position).is_solved()) {
                                    container.linearPoke.setVisibility(View.VISIBLE);
                                    if (listPrays.get(position).is_poked()) {
                                        container.textPoke.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                        container.linearPoke.setClickable(false);
                                    } else {
                                        container.textPoke.setTextColor(ContextCompat.getColor(context, R.color.pray_text));
                                        container.linearPoke.setClickable(true);

                                        container.linearPoke.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    Connection.executeAsyncTask(new Utils.SendPoke(context,
                                                            listPrays.get(position).getUser().getName().split(" ")[0], String.valueOf(
                                                            listPrays.get(position).getId())));

                                                    finalContainer.textPoke.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                                    finalContainer.linearPoke.setClickable(false);
                                                    listPrays.get(position).setIs_poked(true);

                                                    Amplitude.logEvent("Poke");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    container.linearPoke.setVisibility(View.GONE);
                                }

                                // Repray is enabled only after the user has prayed and while the
                                // post still allows a repray.
                                if (!listPrays.get(position).isCan_pray() && listPrays.get(position).isCan_repray()) {
                                    container.linearRepray.setClickable(true);
                                    container.textRepray.setTextColor(ContextCompat.getColor(context, R.color.pray_text));
                                    container.linearRepray.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            if (listPrays != null && position < listPrays.size() &&
                                                    listPrays.get(position) != null &&
                                                    listPrays.get(position).getUser() != null) {
                                                try {
                                                    // The flag is cleared and the list redrawn before
                                                    // the POST, so a second tap cannot send the repray
                                                    // again.
                                                    listPrays.get(position).setCan_repray(false);
                                                    notifyDataSetChanged();

                                                    HashMap<String, String> data = new HashMap<String, String>();

                                                    String token = PreferenceManager
                                                            .getDefaultSharedPreferences(context)
                                                            .getString("Token", null);

                                                    data.put("token", token);
                                                    data.put("pray_id", Long
                                                            .toString(listPrays.get(position).getId()));

                                                    Amplitude.logEvent("Reprays");

                                                    connToShare = new ConnectionToServer(
                                                            context, true, data, false, Adapter.this,
                                                            false, speedScrollListener, isProfileActivity,
                                                            mPullToRefreshLayout);
                                                    Connection.executeAsyncTask(connToShare, "https://api.velriza.net/pray/repray");

                                                    Toast.makeText(context, R.string.notificationTypeRepray, Toast.LENGTH_SHORT).show();

                                                    finalContainer.linearRepray.setClickable(false);
                                                    finalContainer.textRepray.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    container.linearRepray.setClickable(false);
                                    container.textRepray.setTextColor(ContextCompat.getColor(context, R.color.gray_text));
                                }

                                // Starts a translation for this row's post. TranslatePray hides
                                // the button and replaces the text when a translation arrives.
                                container.buttonTranslate.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        if (listPrays != null && position < listPrays.size() &&
                                                listPrays.get(position) != null &&
                                                listPrays.get(position).getUser() != null) {
                                            translatePray = new TranslatePray(context, Adapter.this,
                                                    listPrays.get(position), finalContainer.buttonTranslate);
                                            Connection.executeAsyncTask(translatePray);
                                        }
                                    }
                                });

                                // Binding the last row triggers loading of the next page.
                                // loadingNewPage blocks a second request while one is in flight,
                                // and isMorePrays stops requests after an empty page. Guests
                                // never page.
                                if (position == getCount() - 1 && isMorePrays && !loadingNewPage && REGISTERED) {
                                    loadingNewPage = true;

                                    connToLoadMore = new ConnectionToServer(context, false,
                                            null, true, this, false, speedScrollListener, isProfileActivity,
                                            mPullToRefreshLayout);

                                    // Picks the source. Feed and hashtag lists use getURL, global
                                    // mode uses getURLGlobal, graph adapters use getURLGraph with
                                    // the shared page, and profile adapters use getURLProfile with
                                    // pageProfile. A failed page rolls back the same counter in
                                    // onPostExecute.
                                    if (!isProfileActivity && !isGlobalPressed()) {
                                        page = page + 1;
                                        Connection.executeAsyncTask(connToLoadMore, getURL(page));
                                    } else if (isGlobalPressed()) {
                                        page = page + 1;
                                        Connection.executeAsyncTask(connToLoadMore, getURLGlobal(page));
                                    } else if (fromGraph) {
                                        page = page + 1;
                                        Connection.executeAsyncTask(connToLoadMore, getURLGraph(page, value, unit,
                                                prefs.getString("Token", "")));
                                    } else {
                                        pageProfile = pageProfile + 1;
                                        Connection.executeAsyncTask(connToLoadMore,
                                                getURLProfile(pageProfile, profileID));
                                    }
                                }
                                break;
                            // Hidden in profile lists. A tap opens the invite screen and clears
                            // showAddFriends for good, so addFriends stops inserting invite cards.
                            case Pray.TYPE_ADD_FRIENDS:
                                if (container != null && container.linearAddFriendsParent != null
                                        && container.buttonAddFriends != null) {
                                    if (isProfileActivity) {
                                        container.linearAddFriendsParent.setVisibility(View.GONE);
                                    } else {
                                        container.linearAddFriendsParent.setVisibility(View.VISIBLE);
                                        container.buttonAddFriends.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, ListFollowersFollowingActivity.class);
                                                intent.putExtra("type", "add_friends");
                                                context.startActivityForResult(intent, ADD_FRIENDS);
                                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                                        .putBoolean("showAddFriends", false).commit();
                                                Amplitude.logEvent("Taps on invite friends from feed");
                                            }
                                        });
                                    }
                                }
                                break;
                            case Pray.TYPE_SUGGESTIONS:
                                if (container != null && container.horizontalScrollView != null
                                        && container.viewAllSuggestions != null &&
                                        container.suggestionsParent != null) {
                                    // The adapter is attached only when the holder has none yet
                                    // and suggestions exist. Later binds keep the attached
                                    // adapter, which setSuggestions keeps up to date.
                                    if (container.horizontalScrollView.getAdapter() == null &&
                                            arraySuggestions != null && arraySuggestions.size() > 0) {
                                        if (suggestionsAdapter == null) {
                                            suggestionsAdapter = new SuggestionsAdapter(context, arraySuggestions);
                                        } else {
                                            suggestionsAdapter.setSuggestions(arraySuggestions);
                                        }
                                        container.horizontalScrollView.setAdapter(suggestionsAdapter);
                                    }
                                    // View all opens the full suggestion list with
                                    // ADD_SUGGESTIONS, and that result removes the suggestions
                                    // card.
                                    if (arraySuggestions != null && arraySuggestions.size() > 0) {
                                        container.viewAllSuggestions.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, ListFollowersFollowingActivity.class);
                                                intent.putExtra("type", "friends_suggestions_from_feed");
                                                intent.putExtra("arrayFollowing", arraySuggestions);
                                                // Started from the fragment rather than from the
                                                // activity, unlike the other cards in this adapter.
                                                startActivityForResult(intent, ADD_SUGGESTIONS);
                                                Amplitude.logEvent("Display all suggestions");

                                            }
                                        });
                                    }
                                    if (isProfileActivity) {
                                        container.suggestionsParent.setVisibility(View.GONE);
                                    } else {
                                        container.suggestionsParent.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;
                            case Pray.TYPE_ADD_FACEBOOK:
                                if (container != null && container.linearAddFriendsParent != null
                                        && container.buttonAddFriends != null) {
                                    if (isProfileActivity) {
                                        container.linearAddFriendsParent.setVisibility(View.GONE);
                                    } else {
                                        container.linearAddFriendsParent.setVisibility(View.VISIBLE);
                                        container.buttonAddFriends.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, ListFollowersFollowingActivity.class);
                                                intent.putExtra("type", "facebook_friends");
                                                context.startActivityForResult(intent, ADD_FACEBOOK);
                                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                                        .putBoolean("showAddFriends", false).commit();
                                                Amplitude.logEvent("Taps on invite facebook friends");
                                            }
                                        });
                                    }
                                }
                                break;
                            // Hidden in profile lists. setColor highlights one substring and bolds
                            // another, and both must occur in the donate text. The payment screen
                            // uses the ADD_FRIENDS request code, so its OK result removes invite
                            // and donate cards.
                            case Pray.TYPE_ADD_DONATE:
                                if (container != null && container.linearAddFriendsParent != null &&
                                        container.buttonAddFriends != null) {
                                    if (isProfileActivity) {
                                        container.linearAddFriendsParent.setVisibility(View.GONE);
                                    } else {
                                        container.linearAddFriendsParent.setVisibility(View.VISIBLE);
                                        setColor(container.feedDonateText, context.getString(R.string.feedDonateText),
                                                context.getString(R.string.feedDonateTextSubtext),
                                                context.getString(R.string.feedDonateTextSubtext2),
                                                getResources().getColor(R.color.yellow));
                                        container.buttonAddFriends.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context,
                                                        PmtStepOneActivity.class);
                                                context.startActivityForResult(intent, ADD_FRIENDS);
                                                try {
                                                    Amplitude.logEvent("Taps on donate button", new JSONObject().put("from", "from " +
                                                            "feed"));
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            // Hidden in profile lists. A tap opens profile editing from the feed,
                            // and an OK result with EDIT_PROFILE removes every edit-profile card.
                            case Pray.TYPE_EDIT_PROFILE:
                                if (container != null && container.linearAddFriendsParent != null &&
                                        container.buttonAddFriends != null) {
                                    if (isProfileActivity) {
                                        container.linearAddFriendsParent.setVisibility(View.GONE);
                                    } else {
                                        container.linearAddFriendsParent.setVisibility(View.VISIBLE);
                                        container.buttonAddFriends.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(context, EditProfileActivity.class);
                                                intent.putExtra("fromFeed", true);
                                                context.startActivityForResult(intent, EDIT_PROFILE);
                                                Amplitude.logEvent("Taps on edit profile from feed");
                                            }
                                        });
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            return convertView;
        }

        /**
         * Profile listing request for profileID, carrying the page, a timestamp in seconds and the
         * stored token.
         */
        private String getURLProfile(int cont, long profileID) {
            String token = PreferenceManager.getDefaultSharedPreferences(
                    context).getString("Token", null);

            return "https://api.velriza.net/user/" + profileID + "/prays?page="
                    + Integer.toString(cont) + "&timestamp="
                    + Integer.toString(getTimeStamp()) + "&token="
                    + token;
        }

        /**
         * Animates the pray button's backgroundColor between two ARGB values over 3000 ms, back
         * and forth without end. ArgbEvaluator blends each channel rather than interpolating the
         * packed int. The animator is kept in the holder so cancelColorAnimation can stop it.
         */
        @SuppressWarnings("deprecation")
        private void setColorAnimation(ContentView container) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ObjectAnimator anim = ObjectAnimator.ofInt(container.buttonPray,
                        "backgroundColor", 0xffEEEEEE, 0xffFF4444);
                anim.setDuration(3000);
                anim.setEvaluator(new ArgbEvaluator());
                anim.setRepeatCount(ValueAnimator.INFINITE);
                anim.setRepeatMode(ValueAnimator.REVERSE);
                anim.start();
                container.anim = anim;
            }
        }

        /**
         * Stops the stored animator and restores the drawable background, which the color
         * animation had replaced with a plain color. Listeners are removed first so that ending
         * the animation triggers none of them.
         */
        private void cancelColorAnimation(ContentView container) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (container.anim != null) {
                    container.anim.removeAllListeners();
                    container.anim.end();
                    container.anim.cancel();
                    container.buttonPray.setBackgroundResource(R.drawable.button_pray_rectangle);
                }
            }
        }

        /**
         * Server timestamps are in seconds, and RelativeTime takes milliseconds; for example, 90
         * becomes 90000.
         */
        private String getDatestamp(long datestamp) {
            return RelativeTime.getRelativeTime(context,
                    datestamp * 1000, false);
        }

        /**
         * View holder stored as each row's tag. Only the fields that belong to that row's layout
         * are filled.
         */
        class ContentView {
            private LinearLayout linearLayoutParent;
            private LinearLayout suggestionsParent;
            private LinearLayout linearFeatured;
            private LinearLayout buttonUrgent;
            private TextView content;
            private TextView datestamp;
            private TextView repray;
            private ImageView imageContentType;
            private TextView textContentType;
            private TextView city;
            private ImageView avatar;
            private ImageView avatarBackground;
            private ImageView chevron;
            private TextView name;
            private AppCompatButton buttonPray;
            private LinearLayout layoutComment;
            private TextView comment, textPoke, textRepray;
            private ImageView avatarCommentSup;
            private RelativeLayout layoutCountPrays;
            private TextView praysCount;
            private RelativeLayout linearAddFriendsParent;
            private LinearLayout linearExpand;
            private LinearLayout linearRepray;
            private LinearLayout linearPoke;
            private LinearLayout linearComment;
            private TextView feedDonateText;
            private Button buttonAddFriends;
            private Button buttonSolvePray;
            private LinearLayout viewAllSuggestions;
            private HorizontalListView horizontalScrollView;
            private TextView buttonTranslate;
            private LinearLayout linearTooltip;
            /**
             * Animator from setColorAnimation. It stays in the holder after cancelling, so later
             * binds stop it again harmlessly.
             */
            private ObjectAnimator anim;
            private ImageView imageBadge;
            private TextView tooltipButtonOk;
        }
    }

    /**
     * Asks for confirmation using the author's first name, then on accept runs NoShowPray for the
     * post id. NoShowPray later removes the row from homeAdapter at positionSelected. A failure
     * while building or showing the dialog is printed and nothing else happens.
     */
    private void noShowPray(final Pray pray, final Activity context) {
        AlertDialog.Builder dlgAlert;
        try {
            dlgAlert = new AlertDialog.Builder(context);

            dlgAlert.setMessage(getString(R.string.no_show_popup, pray.getUser().
                    getName().split(" ")[0]));

            dlgAlert.setPositiveButton(getString(R.string.accept),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Connection.executeAsyncTask(new NoShowPray(context), String.valueOf(pray.getId()));
                            Amplitude.logEvent("No show pray");
                            try {
                                dialog.cancel();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });

            dlgAlert.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            AlertDialog alert = dlgAlert.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Translates one post, showing the refresh indicator while the request runs.
     */
    public class TranslatePray extends AsyncTask<String, Void, String> {

        private Adapter adapter;
        private Pray pray;
        private TextView buttonTranslate;

        public TranslatePray(Activity context, Adapter adapter, Pray pray,
                             TextView buttonTranslate) {
            this.adapter = adapter;
            this.pray = pray;
            this.buttonTranslate = buttonTranslate;
        }

        @Override
        protected void onPreExecute() {
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(true);
            }
            super.onPreExecute();
        }

        /**
         * Requests a translation into the device's two-letter language and returns the translation
         * field. It returns null when the field is missing or an error occurs.
         */
        @Override
        protected String doInBackground(String... params) {
            String text = null;

            if (pray != null) {
                String url = "https://api.velriza.net/pray/" +
                        pray.getId() + "/translate?to=" + Locale.getDefault().toString().substring(0, 2);
                try {
                    String item = Connection.getURLContent(url, null);

                    if (item != null) {
                        JSONObject jsonObject = new JSONObject(item);

                        if (jsonObject.has("translation")) {
                            text = jsonObject.getString("translation");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(false);
            }
            // On success only the in-memory post text changes and the button is hidden. The cached
            // row keeps the original text.
            if (result != null && adapter != null && pray != null) {

                if (buttonTranslate != null) {
                    buttonTranslate.setVisibility(View.GONE);
                }
                pray.setContent(result);
                adapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Posts a hide request for one post, then removes the chosen row from the feed.
     */
    private class NoShowPray extends AsyncTask<String, Void, String> {
        private Activity context;

        public NoShowPray(Activity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            mPullToRefreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                HashMap<String, String> data = new HashMap<>();

                data.put("token", prefs.getString("Token", ""));

                Connection.postMethod("https://api.velriza.net/pray/" + params[0] + "/no-show",
                        data, "POST", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mPullToRefreshLayout.setRefreshing(false);

            // Works on homeAdapter rather than the adapter that opened the menu. The index is the
            // one stored before the dialog opened.
            int position = homeAdapter.getPositionSelected();
            if (position != -1 && position < homeAdapter.getListPrays().size()) {
                homeAdapter.getListPrays().remove(position);
                homeAdapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the user suggestions as a JSON array and maps them to User objects with Gson.
     */
    private class GetSuggestions extends AsyncTask<String, Void, ArrayList<User>> {
        private SharedPreferences prefs;
        private ArrayList<User> listSuggestions;
        private Adapter adapter;

        public GetSuggestions(SharedPreferences prefs, Adapter adapter) {
            this.prefs = prefs;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<User> doInBackground(String... params) {

            try {
                String token = prefs.getString("Token", null);
                String url = "https://api.velriza.net/user/suggestions?token=" + token;

                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();

                JsonParser jsonParser = new JsonParser();

                String jsonString = Connection.getURLContent(url, null);

                // Any exception leaves listSuggestions null, and onPostExecute then falls back to
                // an invite card.
                JsonArray jsonArraySuggestions = jsonParser.parse(jsonString).getAsJsonArray();

                listSuggestions = gson.fromJson(jsonArraySuggestions,
                        new TypeToken<List<User>>() {
                        }.getType());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return listSuggestions;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            // Calls the two-argument addSuggestions, which inserts the card or the fallback and
            // redraws the adapter.
            addSuggestions(result, adapter);
            super.onPostExecute(result);
        }
    }

    /**
     * With users, inserts a suggestions placeholder at index 1 and gives the users to the adapter.
     * With none, it tries an invite card at index 1 instead. Inserting at index 1 needs at least
     * one row, otherwise add throws and the exception is printed.
     */
    private void addSuggestions(ArrayList<User> items, Adapter adapter) {
        if (adapter != null) {
            if (items != null && items.size() > 0) {
                try {
                    Pray suggestions = new Pray();
                    suggestions.setType(Pray.TYPE_SUGGESTIONS);
                    suggestions.setUser(new User());
                    adapter.getListPrays().add(ADD_SUGGESTIONS_ARRAY_POSITION, suggestions);
                    adapter.setArraySuggestions(items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                addFriends(ADD_FRIENDS_ARRAY_POSITION, adapter.getListPrays(), prefs);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drives the horizontal strip of suggested users inside a suggestions row. It reads
     * arraySuggestions directly by position.
     */
    private class SuggestionsAdapter extends BaseAdapter {
        private Activity context;
        private ArrayList<User> arraySuggestions;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public void setSuggestions(ArrayList<User> listSuggestions) {
            this.arraySuggestions = listSuggestions;
        }

        public SuggestionsAdapter(Activity context, ArrayList<User> objects) {
            this.context = context;
            this.arraySuggestions = objects;
            imageLoader = new ImageLoader(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            int count = 0;

            if (arraySuggestions != null) {
                count = arraySuggestions.size();
            }

            return count;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.pray_item_suggestions_cards, null);
                viewHolder.imageUser = (ImageView) convertView.
                        findViewById(R.id.imageUser);
                viewHolder.textUserName = (TextView) convertView.
                        findViewById(R.id.userName);
                viewHolder.buttonAddSuggestion = (LinearLayout) convertView.
                        findViewById(R.id.buttonAddSuggestion);
                viewHolder.buttonDeleteSuggestion = (ImageView) convertView.
                        findViewById(R.id.buttonDeleteSuggestion);
                viewHolder.layoutParent = (LinearLayout) convertView.
                        findViewById(R.id.linearLayoutUserSuggestions);
                viewHolder.textAddSuggesion = (TextView) convertView.
                        findViewById(R.id.textAddSuggesion);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (arraySuggestions != null && position < arraySuggestions.size()
                    && arraySuggestions.get(position) != null) {
                imageLoader.DisplayImageHighQuality(arraySuggestions.get(position).getAvatar(),
                        viewHolder.imageUser);
                viewHolder.textUserName.setText(arraySuggestions.get(position).getName());

                // Users that have an fb id get the invite label, and the others get follow.
                if (arraySuggestions.get(position).getFb_id() != null) {
                    viewHolder.textAddSuggesion.setText(R.string.inviteFacebookButton);
                } else {
                    viewHolder.textAddSuggesion.setText(R.string.follow);
                }

                final ViewHolder finalViewHolder = viewHolder;
                viewHolder.buttonAddSuggestion.setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Users with an fb id only log an analytics event here. Other
                                // users are followed and then removed from the strip.
                                if (arraySuggestions.get(position).getFb_id() != null) {
                                    Amplitude.logEvent("Display facebook invite dialog");
                                } else {
                                    Amplitude.logEvent("Followed suggestion");
                                    Connection.executeAsyncTask(new ConnectionToServerFollow(
                                            arraySuggestions.get(position), PreferenceManager
                                                    .getDefaultSharedPreferences(context)));
                                    deleteSuggestion(position, finalViewHolder);
                                }
                            }
                        });

                viewHolder.buttonDeleteSuggestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSuggestion(position, finalViewHolder);
                    }
                });

                viewHolder.textUserName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arraySuggestions != null && position < arraySuggestions.size()
                                && arraySuggestions.get(position) != null) {
                            Intent intent = new Intent(context, ProfileFollowerActivity.class);
                            intent.putExtra("user", arraySuggestions.get(position));
                            intent.putExtra("registered", REGISTERED);
                            context.startActivityForResult(intent, ProfileFollowerActivity.PROFILE_FOLLOWER);
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Fades the card out over 500 ms. When the fade ends, it tells the server to drop the
         * suggestion and removes it locally. If the strip is then empty, it removes row 1 of
         * homeAdapter, but only if that row is still the suggestions card. Followed users also
         * pass through here, so they are dismissed on the server too.
         */
        private void deleteSuggestion(final int position, final ViewHolder finalViewHolder) {
            Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            anim.setDuration(500);
            if (finalViewHolder.layoutParent != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (arraySuggestions != null && position < arraySuggestions.size()
                                && arraySuggestions.get(position) != null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            Connection.executeAsyncTask(
                                    new DeleteSuggestions(prefs), Long.toString(
                                            arraySuggestions.get(position).getId()));

                            // The index is checked again first, because the list may have shrunk
                            // during the fade.
                            arraySuggestions.remove(position);
                            if (arraySuggestions.size() == 0 && homeAdapter != null &&
                                    homeAdapter.getListPrays() != null &&
                                    ADD_SUGGESTIONS_ARRAY_POSITION < homeAdapter.getListPrays().size() &&
                                    homeAdapter.getListPrays().get(ADD_SUGGESTIONS_ARRAY_POSITION) != null &&
                                    homeAdapter.getListPrays().get(ADD_SUGGESTIONS_ARRAY_POSITION).getType() == Pray.TYPE_SUGGESTIONS) {
                                homeAdapter.getListPrays().remove(ADD_SUGGESTIONS_ARRAY_POSITION);
                                homeAdapter.notifyDataSetChanged();
                            }
                            SuggestionsAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                finalViewHolder.layoutParent.startAnimation(anim);
                Amplitude.logEvent("Remove suggestion");

            }
        }

        class ViewHolder {
            private ImageView imageUser;
            private TextView textUserName;
            private LinearLayout buttonAddSuggestion;
            private ImageView buttonDeleteSuggestion;
            private LinearLayout layoutParent;
            private TextView textAddSuggesion;
        }
    }

    /**
     * Posts a follow for the user with the token, then saves the user in the local users table
     * with the flag true. It returns the server response, or null on error, and onPostExecute does
     * nothing with it.
     */
    private class ConnectionToServerFollow extends
            AsyncTask<String, Void, String> {
        private User user;
        private SharedPreferences prefs;

        public ConnectionToServerFollow(User user, SharedPreferences prefs) {
            this.user = user;
            this.prefs = prefs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            String resultString = null;

            try {
                String token = prefs.getString("Token", null);

                HashMap<String, String> data = new HashMap<String, String>();

                data.put("token", token);

                resultString = Connection.postMethod("https://api.velriza.net/user/" + user.getId() + "/follow", data, "POST", null);

                UserDBDataSource userDBDataSource = null;

                try {
                    userDBDataSource = new UserDBDataSource(getActivity());
                    userDBDataSource.open();

                    userDBDataSource.saveUser(user, true, "users");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (userDBDataSource != null) {
                        userDBDataSource.close();
                    }
                }

                return resultString;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(final String parametro) {
            super.onPostExecute(parametro);
        }
    }

    /**
     * Sends the candidates' fb ids to the server and drops every candidate whose id appears in the
     * reply. The rest are appended to the suggestion list and the suggestions card is inserted.
     * Example: candidates 11, 22 and 33 are sent as 11,22,33, and a reply of [22] leaves 11 and 33
     * appended.
     */
    private class CheckFBFriends extends AsyncTask<String, Void, String> {
        private ArrayList<User> arraySuggestions;
        private ArrayList<User> fbFriends;
        private SharedPreferences prefs;
        private Adapter adapter;

        public CheckFBFriends(ArrayList<User> arraySuggestions, ArrayList<User> fbFriends,
                              SharedPreferences prefs, Adapter adapter) {
            this.arraySuggestions = arraySuggestions;
            this.fbFriends = fbFriends;
            this.prefs = prefs;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                HashMap<String, String> data = new HashMap<String, String>();

                StringBuilder builder = new StringBuilder();
                String separator = "";
                // The separator is empty before the first id and a comma after it, so no comma
                // leads or trails.
                for (User user : fbFriends) {
                    builder.append(separator);
                    builder.append(user.getFb_id());
                    separator = ",";
                }
                data.put("fb_ids", builder.toString());
                data.put("token", prefs.getString("Token", ""));

                return Connection.postMethod("https://api.velriza.net/user/check-fb-suggestions", data, "POST", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    // Looping over a copy lets fbFriends shrink without a
                    // ConcurrentModificationException.
                    ArrayList<User> resultUsers = (ArrayList<User>) fbFriends.clone();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id = jsonArray.getString(i);

                        for (User user :
                                resultUsers) {
                            if (user.getFb_id().equals(id)) {
                                fbFriends.remove(user);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also runs when the request failed, and then every candidate is appended.
            if (arraySuggestions != null && fbFriends != null) {
                arraySuggestions.addAll(fbFriends);
                addSuggestions(arraySuggestions, adapter);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends a DELETE for the suggestion id in params[0], with the token in the query string.
     */
    private class DeleteSuggestions extends AsyncTask<String, Void, String> {
        private SharedPreferences prefs;

        public DeleteSuggestions(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> data = new HashMap<String, String>();

                Connection.postMethod("https://api.velriza.net/user/suggestion?suggestion_id=" +
                        params[0] + "&token=" + prefs.getString("Token", ""), data, "DELETE", prefs);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs only for the main feed, because onCreate enables the options menu only there. The
     * compose item uses a custom action view, so its click listener is set on that view. The
     * compose screen starts from the activity with PRAY_ACTIVITY, and guests see the register
     * button 500 ms later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);

        LinearLayout layoutPray = (LinearLayout) MenuItemCompat.getActionView(menu.findItem(R.id.action_pray));

        layoutPray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), PrayActivity.class);
                    intent.putExtra("registered", REGISTERED);
                    intent.putExtra("startWithFastRegister", fastRegister);
                    getActivity().startActivityForResult(intent, PRAY_ACTIVITY);
                    if (!REGISTERED) {
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    txtButtonRegister.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Acts only on RESULT_OK. A new post goes to the top, and comment and solve results replace or
     * remove the row at positionSelected. Edit-profile, invite and suggestions results remove
     * their cards, and an urgent result restarts the first page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == PRAY_ACTIVITY) {
                    try {
                        if (data != null && data.getExtras() != null) {
                            Pray newPray = data.getParcelableExtra("pray");

                            if (newPray != null && homeAdapter != null
                                    && homeAdapter.getListPrays() != null) {
                                // The new post is inserted at index 0, ahead of any promo card.
                                homeAdapter.getListPrays().add(0, newPray);
                                homeAdapter.notifyDataSetChanged();
                                scrollToFirstPosition();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == PRAY_COMMENTS || requestCode == SOLVE_PRAY) {
                    try {
                        // The comments screen can ask for the opened pray to be removed, or it can
                        // return an updated copy (a solved one too). Either way the row is found by
                        // the last position stored when a comment, urgent or solve control was tapped.
                        if (data.getBooleanExtra("remove", false)) {
                            int position = homeAdapter.getPositionSelected();

                            if (position != -1 && position < homeAdapter.getListPrays().size()) {
                                homeAdapter.getListPrays().remove(position);
                                homeAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Pray pray = data.getParcelableExtra("pray");

                            if (pray != null && homeAdapter != null &&
                                    homeAdapter.getListPrays() != null) {
                                int position = homeAdapter.getPositionSelected();

                                if (position != -1 && position < homeAdapter.getListPrays().size()) {
                                    homeAdapter.getListPrays().remove(position);
                                    homeAdapter.getListPrays().add(position, pray);
                                    homeAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (requestCode == EDIT_PROFILE) {
                    if (homeAdapter != null && homeAdapter.getListPrays() != null) {
                        // Iterates over a copy so that removing from the live list does not break
                        // the loop.
                        for (Pray pray :
                                (ArrayList<Pray>) homeAdapter.getListPrays().clone()) {
                            if (pray.getType() == Pray.TYPE_EDIT_PROFILE) {
                                homeAdapter.getListPrays().remove(pray);
                            }
                        }
                        homeAdapter.notifyDataSetChanged();
                    }

                } else if (requestCode == ADD_FRIENDS || requestCode == ADD_FACEBOOK) {

                    if (homeAdapter != null && homeAdapter.getListPrays() != null) {
                        for (Pray pray :
                                (ArrayList<Pray>) homeAdapter.getListPrays().clone()) {
                            // The donate card is removed here as well, because its payment screen
                            // also returns with ADD_FRIENDS.
                            if (pray.getType() == Pray.TYPE_ADD_FRIENDS || pray.getType() == Pray.TYPE_ADD_FACEBOOK || pray.getType() == Pray.TYPE_ADD_DONATE) {
                                homeAdapter.getListPrays().remove(pray);
                            }
                        }
                        homeAdapter.notifyDataSetChanged();
                    }

                } else if (requestCode == ADD_SUGGESTIONS) {
                    if (homeAdapter != null && homeAdapter.getListPrays() != null) {
                        for (Pray pray :
                                (ArrayList<Pray>) homeAdapter.getListPrays().clone()) {
                            if (pray.getType() == Pray.TYPE_SUGGESTIONS) {
                                homeAdapter.getListPrays().remove(pray);
                            }
                        }
                        homeAdapter.notifyDataSetChanged();
                    }
                } else if (requestCode == URGENT) {
                    homeAdapter.notifyDataSetChanged();
                    // Works like a pull refresh: with refreshing set, the new first page gets an
                    // invite card at index 0.
                    refreshing = true;
                    if (conn != null) {
                        conn.cancel(true);
                        conn = null;
                    }

                    conn = new ConnectionToServer(getActivity(), false, null, false, homeAdapter, true,
                            speedScrollListener, false, mPullToRefreshLayout);
                    page = 1;
                   Connection.executeAsyncTask(conn, getURL(page));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the scroll so that it runs after the list has laid out the row just inserted.
     */
    private void scrollToFirstPosition() {
        if (listView == null) {
            listView = (CustomListView) getListView();
        }
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.smoothScrollToPosition(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Cancels the tasks held in fields. cancel(true) may interrupt their background work, and a
     * cancelled AsyncTask calls onCancelled instead of onPostExecute.
     */
    @Override
    public void onDestroy() {
        if (connToPray != null) {
            connToPray.cancel(true);
        }

        if (reportPray != null) {
            reportPray.cancel(true);
        }

        if (deletePray != null) {
            deletePray.cancel(true);
        }

        if (connToShare != null) {
            connToShare.cancel(true);
        }

        if (translatePray != null) {
            translatePray.cancel(true);
        }

        if (connToLoadMore != null) {
            connToLoadMore.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Cancels any first-page load still running, then starts a new one from page 1 with
     * fromPullToRefresh set, because the library already shows its indicator. Because newPage is
     * false, onPreExecute first shows the cached table again. Because page is 1, doInBackground
     * clears that table before saving the new page.
     */
    @Override
    public void onRefreshStarted(View view) {
        refreshing = true;
        if (conn != null) {
            conn.cancel(true);
            conn = null;
        }

        conn = new ConnectionToServer(getActivity(), false, null, false, homeAdapter, true,
                speedScrollListener, false, mPullToRefreshLayout);
        page = 1;
        Connection.executeAsyncTask(conn, getURL(page));
    }
}
