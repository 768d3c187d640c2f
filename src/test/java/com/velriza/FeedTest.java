/*
 * Drives the feed list under Robolectric, in Tabs and in SearchPraysActivity, against the server
 * that Backend provides. Each test creates users and prays with post() and Backend, opens a
 * screen, and acts on rows through the HomeFragment adapter. It then checks the bound views, the
 * intents the host started, and what the server returns afterwards. Loads finish in the
 * background, so the helpers find rows by their content and poll with Backend.waitFor. Every call
 * that opens a screen replaces host and feed, so later helpers act on the newest screen.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.util.HorizontalListView;
import com.velriza.util.WebViewActivity;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static com.velriza.Backend.id;
import static com.velriza.Backend.signIn;
import static com.velriza.Backend.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed page of Tabs, for a guest and for a signed-in user, and the hashtag search, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * JUnit calls this after every test, whether it passed or failed, and hands the shared state
	 * to Backend.settle.
	 */
	@After
	public void settle() {
		Backend.settle();
	}

	/**
	 * Base of the server URLs that the tests read through Connection.getURLContent.
	 */
	private static final String API = "https://api.velriza.net/";
	/**
	 * The activity whose started intents started() pops. openTabs, searchOfTwelve and the hashtag
	 * test reassign it.
	 */
	private Activity host;
	/**
	 * The list fragment inside host. It is reassigned together with host, and again after a
	 * recreate, because the old fragment instance is then gone.
	 */
	private HomeFragment feed;

	// ---- helpers: users and prays through the app's Connection, screens through Robolectric

	private static JsonObject post(String token, String content) throws Exception {
		// Returns the created pray as parsed JSON. Its "id" element is what server() and entry()
		// match on.
		return JsonParser.parseString(Backend.post("https://api.service.example/pray", "token", token, "content", content)).getAsJsonObject();
	}

	private static JsonObject server(String token, JsonObject pray) throws Exception {
		// pray.get("id") is a JsonElement, so its JSON text goes into the path. The delete test
		// treats a FileNotFoundException thrown from here as the pray being gone.
		return JsonParser.parseString(Connection.getURLContent(API + "pray/" + pray.get("id") + "?token=" + token, null)).getAsJsonObject();
	}

	/** The entry for the pray in a JSON list the server gives at url, or null. */
	private static JsonObject entry(String url, JsonObject pray) throws Exception {
		// Ids are compared as JsonElements with equals, so the JSON values must match, and the
		// first match wins. A response that is not an array throws, which call() turns into false.
		for (JsonElement e : JsonParser.parseString(Connection.getURLContent(url, null)).getAsJsonArray())
			if (e.getAsJsonObject().get("id").equals(pray.get("id")))
				return e.getAsJsonObject();
		return null;
	}

	private void openTabs() {
		// setup() runs create, start and resume. The loop keeps the last HomeFragment found, and
		// if there is none, feed keeps its earlier value.
		host = Robolectric.buildActivity(Tabs.class).setup().get();
		for (Fragment f : ((Tabs) host).getSupportFragmentManager().getFragments())
			if (f instanceof HomeFragment)
				feed = (HomeFragment) f;
	}

	private HomeFragment.Adapter adapter() {
		// Null until the fragment has set an adapter, which is why rows() checks for it.
		return (HomeFragment.Adapter) feed.getListAdapter();
	}

	private List<Pray> rows() {
		// While no adapter exists yet, an empty list lets waits poll before the first load lands.
		return adapter() == null ? new ArrayList<Pray>() : adapter().getListPrays();
	}

	private int row(String content) {
		// rows() is read again on every pass, so a list the adapter swaps mid-loop is seen as it
		// is now.
		for (int i = 0; i < rows().size(); i++)
			if (content.equals(rows().get(i).getContent()))
				return i;
		// -1 both when the content is absent and before any adapter exists.
		return -1;
	}

	private View shown(final String content) {
		// Waits until the row exists, then binds a fresh view (convertView null) at its current
		// index. A view taken before a click does not show the change, so call this again
		// afterwards.
		Backend.waitFor(() -> row(content) >= 0);
		return adapter().getView(row(content), null, feed.getListView());
	}

	/** Waits until the running load (the pull-to-refresh bar) ends. */
	private void loaded() {
		// The refresh header is VISIBLE while a load runs. If no load has started, the wait
		// returns at once.
		View bar = ((PullToRefreshLayout) feed.getView().findViewById(R.id.ptr_layout)).getHeaderTransformer().getHeaderView();
		Backend.waitFor(() -> bar.getVisibility() == View.GONE);
	}

	private static void click(View row, int id) {
		// performClick returns true only when the view has a click listener, so this also asserts
		// that the view is clickable.
		assertTrue(row.findViewById(id).performClick());
	}

	private static void endAnimation(View v) {
		// The view must have a running animation, otherwise a is null and this throws.
		Animation a = v.getAnimation();
		// Sampling at time 0 starts the animation, and sampling at 60000 ms ends any animation
		// shorter than a minute. Its end listener then runs without real waiting.
		a.getTransformation(0, new Transformation());
		a.getTransformation(60000, new Transformation());
	}

	/** The animators running on the main thread. */
	private static int animations() throws Exception {
		// Reads, by reflection, the framework's static count of running animators. The framework
		// method is not public API.
		return ReflectionHelpers.callStaticMethod(Class.forName("android.animation.AnimationHandler"), "getAnimationCount");
	}

	private Intent started() {
		// Each call consumes one intent, so calls must follow the order in which the activities
		// were started. It returns null when none are left.
		return shadowOf(host).getNextStartedActivity();
	}

	/** Twelve prays of a new user with a new hashtag, and the search for it open; returns the tag. */
	private String searchOfTwelve(String prefix, String name) throws Exception {
		// nanoTime makes the tag unique, so the search finds only these twelve prays.
		String tag = prefix + System.nanoTime();
		String me = signIn(name);
		// With ten per page and the newest first, page 1 holds Row 11 down to Row 2, and page 2
		// holds Row 1 and Row 0.
		for (int i = 0; i < 12; i++)
			post(me, "Row " + i + " #" + tag);
		// The "hashtag" extra is what the search screen queries.
		SearchPraysActivity search = Robolectric.buildActivity(SearchPraysActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchPraysActivity.class).putExtra("hashtag", tag)).setup().get();
		host = search;
		// The search screen hosts the same HomeFragment class at linearSearchPrays, so every feed
		// helper works on it unchanged.
		feed = (HomeFragment) search.getSupportFragmentManager().findFragmentById(R.id.linearSearchPrays);
		return tag;
	}

	/** Opens a row's menu (the chevron) and returns its items. */
	private CharSequence[] menu(View row) {
		// The chevron shows an AlertDialog, and its item labels are read from the dialog's shadow.
		click(row, R.id.chevron);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	// ---- one test per job

	@Test
	public void aGuestSeesTheTermsTheNewestPraysAndTheRegisterBar() throws Exception {
		// Unique content keeps the row distinct from prays left on the server by other tests.
		String content = "Newest " + System.nanoTime();
		post(signUp("Gil Guest")[0], content);
		openTabs();
		// On first launch Tabs shows the EULA dialog. Accepting it stores EULA_accepted once the
		// main looper runs its posted work.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.eulaTitle), shadowOf(eula).getTitle().toString());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("EULA_accepted", false));
		shown(content);
		// The newest pray sits at index 0 for a guest.
		assertEquals(0, row(content));

		((Tabs) host).getSupportActionBar().getCustomView().findViewById(R.id.txtButtonRegister).performClick();
		// The register button in the custom action bar opens AccessActivity on page 0.
		Intent access = started();
		assertEquals(AccessActivity.class.getName(), access.getComponent().getClassName());
		assertEquals(0, access.getIntExtra("page", -1));
	}

	@Test
	public void feedShowsCacheThenServerAndPullReloads() throws Exception {
		String me = signIn("Fay Reader");
		String first = "First " + System.nanoTime();
		post(me, first);
		openTabs();
		shown(first);
		String second = "Second " + System.nanoTime();
		post(me, second);
		// Calls the pull-to-refresh callback directly, as a pull would, and the reload puts the
		// newer pray above the older one.
		feed.onRefreshStarted(feed.getView());
		shown(second);
		assertTrue(row(second) < row(first));

		// Ten newer prays push first off page 1 after the refresh.
		for (int i = 0; i < 10; i++)
			post(me, "More " + i + " " + first);
		feed.onRefreshStarted(feed.getView());
		shown("More 9 " + first);
		assertEquals(-1, row(first)); // page 1 holds the ten newest
		adapter().getView(rows().size() - 1, null, feed.getListView()); // the end of the list: page 2
		shown(first);

		// With the token logged out, the reopened Tabs can show only what it cached, still newest
		// first.
		Connection.getURLContent(API + "user/logout?token=" + me, null); // the server now refuses the feed
		openTabs();
		loaded();
		assertTrue(row(second) >= 0 && row(first) > row(second)); // the cached rows
	}

	@Test
	public void prayThenRepray() throws Exception {
		String other = signUp("Ola Author")[0];
		String content = "Pray for me " + System.nanoTime();
		JsonObject pray = post(other, content);
		String me = signIn("Per Prayer");
		openTabs();

		View prayable = shown(content); // its pray button pulses
		assertEquals(View.GONE, prayable.findViewById(R.id.textRepray).getVisibility()); // not a repray
		// Snapshot of the running animators while the row's pray button pulses.
		int pulsing = animations();
		// Rebinding the same convertView must not start another pulse, so the count stays equal.
		for (int i = 0; i < 3; i++) // the row's view bound again, as scrolling does
			adapter().getView(row(content), prayable, feed.getListView());
		assertEquals(pulsing, animations());
		// Praying updates the row at once: the count becomes 1 and the button is disabled. The
		// server catches up asynchronously.
		click(shown(content), R.id.btnPrayRepray);
		Pray p = rows().get(row(content));
		assertEquals(1, p.getPrays_count());
		View row = shown(content);
		assertFalse(row.findViewById(R.id.btnPrayRepray).isEnabled());
		assertEquals("1", ((TextView) row.findViewById(R.id.txtCountPrays)).getText().toString());
		// call() maps exceptions to false, so a failed read counts as not yet and the wait keeps
		// polling.
		Backend.waitFor(() -> call(() -> server(me, pray).get("prays_count").getAsInt() == 1));

		click(row, R.id.layoutPraysRepray);
		assertEquals(host.getString(R.string.notificationTypeRepray), ShadowToast.getTextOfLatestToast());
		// The signed-in user's id is stored under "Id". It picks the user's own pray list, where
		// the repray must appear flagged is_repray.
		long myId = PreferenceManager.getDefaultSharedPreferences(host).getLong("Id", 0);
		Backend.waitFor(() -> call(() -> entry(API + "user/" + myId + "/prays?page=1&token=" + me, pray).get("is_repray").getAsBoolean()));
		assertFalse(server(me, pray).get("can_repray").getAsBoolean());
	}

	@Test
	public void rowMenuDeletesSharesAndHides() throws Exception {
		String other = signUp("Hal Hidden")[0];
		String theirs = "Theirs " + System.nanoTime();
		JsonObject hidden = post(other, theirs);
		String me = signIn("Dee Deleter");
		String mine = "Mine " + System.nanoTime();
		JsonObject own = post(me, mine);
		openTabs();

		View row = shown(mine);
		// For one's own pray, item 0 is delete, the only item (see the owner-menu test).
		menu(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The row is dropped from the list only when its removal animation ends.
		endAnimation(row.findViewById(R.id.LinearLayoutPray));
		assertEquals(-1, row(mine));
		// Either a null body or a 404 means the delete reached the server.
		Backend.waitFor(() -> call(() -> {
			try {
				return server(me, own) == null;
			} catch (FileNotFoundException gone) { // 404: the server no longer has it
				return true;
			}
		}));

		menu(shown(theirs));
		// For another user's pray, item 0 is share. It starts a chooser whose wrapped text intent
		// carries the content, and its title names the author.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share the pray of Hal Hidden", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(theirs));

		menu(shown(theirs));
		// Item 1 is hide, which asks for confirmation. After it the row leaves the list and the
		// server feed no longer lists the pray.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> row(theirs) == -1);
		assertEquals(null, entry(API + "pray/feed?page=1&token=" + me, hidden));
	}

	@Test
	public void solvingFromTheFeedMarksTheRowAndThePray() throws Exception {
		String me = signIn("Sol Solver");
		String mine = "Exam " + System.nanoTime();
		JsonObject pray = post(me, mine);
		// The author prays on their own pray before the feed opens.
		Backend.post(API + "pray/pray", "token", me, "pray_id", pray.get("id").getAsString());
		openTabs();

		// The solve button starts the comments screen. Its result, delivered back through
		// receiveResult, disables the row's solve button.
		click(shown(mine), R.id.buttonSolvePray);
		Intent solve = started();
		// Parceled as Android hands it over, so the two screens share no pray object.
		Parcel parcel = Parcel.obtain();
		solve.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Sending a comment from this screen sets the result. The server then marks both the pray
		// and its first comment as solved.
		PrayCommentsActivity comments = Robolectric.buildActivity(PrayCommentsActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		((EditText) comments.findViewById(R.id.editTextSendComment)).setText("Passed, thank you");
		comments.findViewById(R.id.imageButtonSendComment).performClick();
		Backend.waitFor(() -> shadowOf(comments).getResultIntent() != null);
		shadowOf(host).receiveResult(solve, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		assertFalse(shown(mine).findViewById(R.id.buttonSolvePray).isEnabled());
		JsonObject solved = server(me, pray);
		assertTrue(solved.get("is_solved").getAsBoolean());
		assertTrue(solved.getAsJsonArray("comments").get(0).getAsJsonObject().get("is_solved").getAsBoolean());
	}

	@Test
	public void pokeTheAuthor() throws Exception {
		String other = signUp("Pia Poked")[0];
		String content = "Still waiting " + System.nanoTime();
		JsonObject pray = post(other, content);
		String me = signIn("Pat Poker");
		openTabs();

		View row = shown(content);
		// Poke is offered only on other users' prays (see the owner-menu test). The toast carries
		// the first word of the author's name.
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutPraysPoke).getVisibility());
		click(row, R.id.layoutPraysPoke);
		assertEquals(host.getString(R.string.poke_text, "Pia"), ShadowToast.getTextOfLatestToast());
		Backend.waitFor(() -> call(() -> server(me, pray).get("is_poked").getAsBoolean()));
	}

	@Test
	@Config(qualifiers = "fr")
	public void translateAPrayInAnotherLanguage() throws Exception {
		String content = "In English " + System.nanoTime();
		post(signUp("Eli English")[0], content);
		signIn("Fleur Francaise");
		openTabs();

		View row = shown(content);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttonTranslate).getVisibility());
		click(row, R.id.buttonTranslate);
		Backend.waitFor(() -> row(content) == -1);
		assertTrue(rows().toString(), rows().stream().anyMatch(p -> ("[translation stand-in, fr] " + content).equals(p.getContent())));
	}

	@Test
	public void opensCommentsAuthorPrayersAndNewPray() throws Exception {
		String other = signUp("Cal Commented")[0];
		String content = "Comment on me " + System.nanoTime();
		JsonObject pray = post(other, content);
		String me = signIn("Cory Opener");
		openTabs();
		View row = shown(content);

		// The author's name opens their profile with the User parcelable.
		click(row, R.id.textName);
		Intent profile = started();
		assertEquals(ProfileFollowerActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("Cal Commented", ((com.velriza.obj.User) profile.getParcelableExtra("user")).getName());

		// The count opens the list of who prayed, typed following_prays, for this pray's id.
		click(row, R.id.layoutCountPrays);
		Intent prayers = started();
		assertEquals("following_prays", prayers.getStringExtra("type"));
		assertEquals(pray.get("id").getAsLong(), prayers.getLongExtra("prayId", 0));

		click(row, R.id.layoutPraysComment);
		Intent comments = started();
		assertEquals(PrayCommentsActivity.class.getName(), comments.getComponent().getClassName());
		// An OK result carrying remove=true from the comments screen drops the row at once.
		shadowOf(host).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("remove", true));
		assertEquals(-1, row(content));

		MenuBuilder menu = new MenuBuilder(host);
		feed.onCreateOptionsMenu(menu, ((Tabs) host).getMenuInflater());
		// The compose action lives in the action view of the menu item. An OK result carrying
		// "pray" inserts it at index 0.
		MenuItemCompat.getActionView(menu.findItem(R.id.action_pray)).performClick();
		Intent write = started();
		assertEquals(PrayActivity.class.getName(), write.getComponent().getClassName());
		Pray written = new Gson().fromJson(post(me, "Written " + System.nanoTime()), Pray.class);
		shadowOf(host).receiveResult(write, Activity.RESULT_OK, new Intent().putExtra("pray", written));
		assertEquals(written.getContent(), rows().get(0).getContent());
	}

	@Test
	public void promoCardsEditProfileAndSuggestions() throws Exception {
		String me = signIn("Sue Suggested");
		openTabs();
		// A new user's first load puts the edit-profile card at index 0 and suggestions at index 1
		// above the prays.
		Backend.waitFor(() -> rows().size() > 2 && rows().get(1).getType() == Pray.TYPE_SUGGESTIONS);
		assertEquals(Pray.TYPE_EDIT_PROFILE, rows().get(0).getType());

		click(adapter().getView(0, null, feed.getListView()), R.id.buttonFeedEditProfile);
		Intent edit = started();
		assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("fromFeed", false));

		HorizontalListView people = (HorizontalListView) adapter().getView(1, null, feed.getListView())
				.findViewById(R.id.horizontalScrollView);
		// Dismisses the second suggested person, then follows the one now first. The server's
		// suggestion list must name neither, matched as quoted JSON strings.
		View card = people.getAdapter().getView(1, null, people);
		String dismissed = ((TextView) card.findViewById(R.id.userName)).getText().toString();
		click(card, R.id.buttonDeleteSuggestion);
		endAnimation(card);
		card = people.getAdapter().getView(0, null, people);
		String followed = ((TextView) card.findViewById(R.id.userName)).getText().toString();
		click(card, R.id.buttonAddSuggestion);
		endAnimation(card);
		Backend.waitFor(() -> call(() -> {
			String left = Connection.getURLContent(API + "user/suggestions?token=" + me, null);
			return !left.contains("\"" + followed + "\"") && !left.contains("\"" + dismissed + "\"");
		}));
	}

	@Test
	public void hashtagLinkOpensSearch() throws Exception {
		String tag = "tag" + System.nanoTime();
		String[] other = signUp("Mia Mentioned");
		String content = "Join us @" + other[1] + " #" + tag;
		String me = signIn("Hank Hashtag");
		Backend.post("https://api.service.example/pray", "token", me, "content", content,
				"mentions", "[{\"id\":" + id(other[0]) + ",\"value\":\"" + other[1] + "\"}]");
		String untagged = "No tag " + System.nanoTime();
		post(me, untagged);
		openTabs();

		TextView text = (TextView) shown(content).findViewById(R.id.Pray);
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertTrue(links[0].getURL() + links[1].getURL(), (links[0].getURL() + links[1].getURL()).contains("mf_user://"));
		URLSpan hashtag = links[0].getURL().startsWith("mf_hashtag://") ? links[0] : links[1];
		hashtag.onClick(text);
		Intent link = started();
		assertEquals(Uri.parse("mf_hashtag://" + tag), link.getData());

		ActivityController<SearchPraysActivity> search = Robolectric.buildActivity(SearchPraysActivity.class, link).setup();
		host = search.get();
		feed = (HomeFragment) search.get().getSupportFragmentManager().findFragmentById(R.id.linearSearchPrays);
		// The search screen reads the tag from the link's data and shows it as its title.
		assertEquals(tag, search.get().getSupportActionBar().getTitle());
		shown(content);

		search.recreate(); // e.g. a rotation: the restored list still searches the hashtag
		feed = (HomeFragment) search.get().getSupportFragmentManager().findFragmentById(R.id.linearSearchPrays);
		loaded();
		shown(content);
		assertEquals(-1, row(untagged));
	}

	@Test
	public void campaignBadgeOpensTheUnitPage() throws Exception {
		// The remainder keeps the username at most nine digits plus its prefix. Signing up with
		// unit 2 gives the author's prays a badge that opens the web page of unit 2.
		String user = "c" + System.nanoTime() % 1000000000L;
		String author = JsonParser.parseString(Backend.post("https://api.service.example/user/signup", "name", "Cam Campaign", "username", user,
				"email", user + "@example.org", "password", "secret1", "day", "3", "month", "4", "year", "1990", "unit", "2"))
				.getAsJsonObject().get("token").getAsString();
		String content = "From the campaign " + System.nanoTime();
		post(author, content);
		signIn("Bea Badge");
		openTabs();

		click(shown(content), R.id.imageBadge);
		Activity page = Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.velriza.net/unit/2", shadowOf(web).getLastLoadedUrl());
	}

	// ---- rules

	@Test
	public void pagingStopsOnAnEmptyPage() throws Exception {
		String tag = searchOfTwelve("paged", "Paula Pager");
		shown("Row 2 #" + tag);
		// Row 1 is on page 2, so it is absent until the end of the list is bound.
		assertEquals(-1, row("Row 1 #" + tag)); // page 1 holds ten prays

		// Binding the last row asks for the next page. That is page 2, which brings Row 1 and Row
		// 0.
		adapter().getView(rows().size() - 1, null, feed.getListView()); // the end of the list: page 2
		shown("Row 0 #" + tag);
		loaded();
		adapter().getView(rows().size() - 1, null, feed.getListView()); // page 3 (if the list has not asked yet) is empty
		loaded();
		// After an empty page, binding the end again starts no load: the bar stays GONE and the
		// size stays the same.
		View bar = ((PullToRefreshLayout) feed.getView().findViewById(R.id.ptr_layout)).getHeaderTransformer().getHeaderView();
		int size = rows().size();
		adapter().getView(size - 1, null, feed.getListView());
		assertEquals(View.GONE, bar.getVisibility()); // no further page is asked for
		assertEquals(size, rows().size());
	}

	@Test
	public void aFailedPageIsAskedForAgain() throws Exception {
		String tag = searchOfTwelve("retry", "Rhea Retry");
		shown("Row 11 #" + tag); // the first row: page 1 is in
		loaded();
		// While down is open, the search call answers 500. Closing it restores normal answers.
		try (AutoCloseable down = Backend.answer("GET", "search/prays", 500, "")) {
			adapter().getView(rows().size() - 1, null, feed.getListView()); // page 2 fails
			loaded();
		}
		// The failed page 2 is not marked as loaded, so binding the end asks for it again and Row
		// 0 arrives.
		adapter().getView(rows().size() - 1, null, feed.getListView()); // the end of the list again: page 2
		shown("Row 0 #" + tag);
	}

	@Test
	public void cardsFollowTheirDailyRules() throws Exception {
		signIn("Carl Cards");
		// Each openTabs is a new load of the same day, and the cards shown depend on the load
		// count.
		openTabs(); // 1st load: edit profile and suggestions (asserted in promoCardsEditProfileAndSuggestions)
		Backend.waitFor(() -> rows().size() > 2 && rows().get(1).getType() == Pray.TYPE_SUGGESTIONS);

		openTabs(); // 2nd load the same day: neither again, add friends instead
		Backend.waitFor(() -> rows().size() > 2 && rows().get(1).getType() != Pray.TYPE_PRAY);
		// Add-friends or add-Facebook takes index 1 on the second load, with no donate card, and
		// both buttons open ListFollowersFollowingActivity.
		assertTrue(rows().get(1).getType() == Pray.TYPE_ADD_FRIENDS || rows().get(1).getType() == Pray.TYPE_ADD_FACEBOOK);
		assertEquals(Pray.TYPE_PRAY, rows().get(0).getType());
		assertFalse(rows().stream().anyMatch(p -> p.getType() == Pray.TYPE_ADD_DONATE));
		click(adapter().getView(1, null, feed.getListView()), rows().get(1).getType() == Pray.TYPE_ADD_FRIENDS
				? R.id.buttonFeedAddFriends : R.id.buttonFeedAddFacebookFriends);
		assertEquals(ListFollowersFollowingActivity.class.getName(), started().getComponent().getClassName());

		// The donate card appears at index 2 on the third load, and its button starts the payment
		// screen.
		openTabs(); // the 3rd load is the first that may show donate, at index 2
		Backend.waitFor(() -> rows().size() > 2 && rows().get(2).getType() == Pray.TYPE_ADD_DONATE);
		click(adapter().getView(2, null, feed.getListView()), R.id.feedDonateButton);
		assertEquals("com.velriza.payments.PmtStepOneActivity", started().getComponent().getClassName());
	}

	@Test
	public void ownPrayMenuOnlyDeletesOthersShareHideReport() throws Exception {
		String other = signUp("Oona Other")[0];
		String theirs = "Other's " + System.nanoTime();
		post(other, theirs);
		String me = signIn("Owen Owner");
		String mine = "Own " + System.nanoTime();
		post(me, mine);
		openTabs();

		// The owner's menu has only delete.
		CharSequence[] own = menu(shown(mine));
		assertEquals(1, own.length);
		assertEquals(host.getString(R.string.deletePray), own[0]);
		// Another user's menu has three items, with report last. Poke is hidden on one's own pray,
		// and solve is shown only on it.
		CharSequence[] items = menu(shown(theirs));
		assertEquals(3, items.length);
		assertEquals(host.getString(R.string.reportPray), items[2]);
		assertEquals(View.GONE, shown(mine).findViewById(R.id.layoutPraysPoke).getVisibility());
		assertEquals(View.VISIBLE, shown(mine).findViewById(R.id.buttonSolvePray).getVisibility());
		assertEquals(View.GONE, shown(theirs).findViewById(R.id.buttonSolvePray).getVisibility());
	}

	/**
	 * Lets waitFor lambdas throw checked exceptions.
	 */
	private interface Check {
		boolean get() throws Exception;
	}

	/**
	 * Turns any exception into false, so a read that fails while the server catches up keeps the
	 * wait polling instead of ending the test.
	 */
	private static boolean call(Check c) {
		try {
			return c.get();
		} catch (Exception e) {
			return false;
		}
	}
}
