/*
 * Robolectric tests that drive the pray center screens against a backend reached through the
 * Backend and Connection helpers. Each test signs a user in or up, seeds resolutions or prays by
 * posting to the server, and builds Tabs, AddTodoActivity, MyFiveActivity or
 * PrayCenterGraphActivity. It then polls with Backend.waitFor until the views or the server reach
 * the expected state, and checks the views, the server's JSON and the local data sources. Helpers
 * find list rows by text, walk the day dialog and rebuild the graph cache ids. The default shared
 * preferences carry the signed-in user's Id and Token, and the author field carries the token of
 * the last user fivePrays created.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.db.ChecklistDBDataSource;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.GraphDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.obj.ToDo;
import com.velriza.util.MultiSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.velriza.Backend.newPray;
import static com.velriza.Backend.post;
import static com.velriza.Backend.signIn;
import static com.velriza.Backend.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pray center: today's resolutions, adding and editing one, the impact graph and My Five. */
@RunWith(RobolectricTestRunner.class)
public class PrayCenterTest {
	/**
	 * JUnit runs this after every test, including one that fails.
	 */
	@After
	public void settle() {
		Backend.settle();
	}

	/**
	 * Application context used for resources, preferences and the local data sources.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * ISO date such as yyyy-MM-dd; used both as the server's date parameter and as the local
	 * checklist's key.
	 */
	private final String today = LocalDate.now().toString();
	/**
	 * Values run 1 to 7 with Sunday as 7, and the day_week strings and the day dialog are treated
	 * as using the same numbering.
	 */
	private final int weekDay = LocalDate.now().getDayOfWeek().getValue(); // Monday = 1

	/**
	 * Creates a resolution dated today with a comma-separated day list, which may be null, and
	 * returns the id read from the reply's "id" field.
	 */
	private long newTodo(String token, String name, String days) throws Exception {
		return JsonParser.parseString(post("https://api.prayer-app.example/praycenter/todo/new", "token", token, "name", name, "day_week", days, "date", today))
				.getAsJsonObject().get("id").getAsLong();
	}

	/**
	 * Reads today's resolutions straight from the server, so assertions see what was stored
	 * remotely rather than what the app cached.
	 */
	private JsonArray serverToday(String token) throws Exception {
		return JsonParser.parseString(Connection.getURLContent("https://api.prayerhub.example/praycenter/today?date=" + today + "&token=" + token, null)).getAsJsonArray();
	}

	/**
	 * Returns the first object whose "name" equals name exactly and skips elements that have no
	 * name; a null result is how the tests detect a deletion.
	 */
	private static JsonObject find(JsonArray todos, String name) {
		for (JsonElement e : todos)
			if (e.getAsJsonObject().has("name") && e.getAsJsonObject().get("name").getAsString().equals(name))
				return e.getAsJsonObject();
		return null;
	}

	/**
	 * Set by fivePrays and used as a token; myFivePrayAllThenFinish copies it before calling
	 * fivePrays again so it can still act as the first author.
	 */
	private String author;

	/** Five new prays by a new author: the newest in the store, so they make up a new user's My Five. */
	private List<String> fivePrays() throws Exception {
		author = signUp("ada")[0];
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// The nanoTime suffix keeps each text distinct from prays made by earlier calls, so
			// shows() and the set comparisons cannot match an older pray.
			texts.add("Pray for peace " + i + " " + System.nanoTime());
			newPray(author, texts.get(i));
		}
		return texts;
	}

	/**
	 * Each element carries at least id, content and can_pray, which the tests read.
	 */
	private JsonArray serverMyFive(String token) throws Exception {
		return JsonParser.parseString(Connection.getURLContent("https://api.prayers.example/user/myfive?token=" + token, null)).getAsJsonArray();
	}

	/** Test-only: the signed-in user has bought the impact graph. */
	private void markPaid() throws Exception {
		// Reaches the server-side PrayCenter class by reflection; get(null) requires "purchased"
		// to be a static field. markPaid reads the Id preference when it is called, falling back
		// to 0, so it marks whoever is signed in at that moment.
		@SuppressWarnings("unchecked")
		Set<Long> purchased = (Set<Long>) Backend.serverClass("PrayCenter").getField("purchased").get(null);
		purchased.add(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("Id", 0));
	}

	/** The device's media store, where the graph's screenshot is saved before it is shared. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/**
	 * The "tab" extra picks the page that opens: the tests pass 3 for the pray center list and 1
	 * for My Five. setup() takes the activity through create, start, resume and visible.
	 */
	private static Tabs tabs(int tab) {
		return Robolectric.buildActivity(Tabs.class, new Intent(RuntimeEnvironment.getApplication(), Tabs.class).putExtra("tab", tab)).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(Tabs tabs, Class<T> type) {
		// Returns the first attached fragment of the type and fails the test with the type's name
		// if none is attached.
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return (T) f;
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The row (bound by the list's adapter) whose text contains s, or null. */
	private static View row(PrayCenterFragment pcf, String s) {
		ListView list = pcf.getListView();
		ListAdapter adapter = list.getAdapter();
		// Each item is bound afresh with a null convertView, so the row returned is a new view
		// built by the adapter and not the one on screen. Matching uses contains, so the first row
		// in adapter order whose text includes s wins, and a missing adapter gives null.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.textViewTodoItem)).getText().toString().contains(s))
				return row;
		}
		return null;
	}

	private static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.checkBoxTodoItem);
	}

	/**
	 * Reads the local checklist entry for today. The finally block closes the source even if the
	 * query throws.
	 */
	private boolean checkedLocally(long todoId) throws Exception {
		ChecklistDBDataSource checks = new ChecklistDBDataSource(ctx);
		checks.open();
		try {
			return checks.getIfTodoIsChecked(todoId, today);
		} finally {
			checks.close();
		}
	}

	/** Runs AddTodoActivity as PrayCenterFragment started it, taps done and hands its result back. */
	private void runAddTodo(Tabs tabs, String text, int... tickDays) {
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(AddTodoActivity.class.getName(), started.intent.getComponent().getClassName());
		AddTodoActivity add = Robolectric.buildActivity(AddTodoActivity.class, started.intent).setup().get();
		((EditText) add.findViewById(R.id.editTextAddTodo)).setText(text);
		if (tickDays.length > 0) {
			// Day n is list item n-1, Monday first. A click toggles the item, so a day that is
			// already ticked gets unticked.
			add.findViewById(R.id.spinnerAddTodo).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			for (int day : tickDays)
				dialog.getListView().performItemClick(null, day - 1, day - 1);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the dialog's callbacks run before done is tapped.
			shadowOf(Looper.getMainLooper()).idle();
		}
		add.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		// Waits for the activity to finish, because saving may complete after the click returns.
		Backend.waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Delivers the result to Tabs as a reply to the original request intent.
		shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
	}

	/** Whether a My Five page in the pager shows one of the texts. */
	private static boolean shows(ViewPager pager, List<String> texts) {
		// Only the pages the pager currently has attached are searched, not every page in the
		// adapter. Pages without a Pray text view, such as a finish page, are skipped.
		for (int i = 0; pager.getAdapter() != null && i < pager.getChildCount(); i++) {
			TextView content = (TextView) pager.getChildAt(i).findViewById(R.id.Pray);
			if (content != null && texts.contains(content.getText().toString()))
				return true;
		}
		return false;
	}

	/** Taps the pray button of n My Five pages, going through the pages in order. */
	private static void prayMyFive(ViewPager pager, int n) {
		int prayed = 0;
		// Visits positions 0 to 9, which is two passes over the five pages (pos % 5). It taps only
		// enabled buttons and idles 400 ms of looper time after each tap. It fails unless exactly
		// n taps were made.
		for (int pos = 0; prayed < n && pos < 10; pos++) {
			pager.setCurrentItem(pos % 5, false);
			for (int i = 0; i < pager.getChildCount() && prayed < n; i++) {
				View button = pager.getChildAt(i).findViewById(R.id.btnPrayRepray);
				if (button != null && button.isEnabled()) {
					button.performClick();
					prayed++;
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
				}
			}
		}
		assertEquals(n, prayed);
	}

	/** Drops the cached graphs of the current week, month and year (ids as the graph screen makes them). */
	private void clearGraphCache() throws Exception {
		// The German locale gives Monday-first weeks with at least four days in the first week.
		// getWeekYear can differ from YEAR near New Year, for example when late December falls in
		// week 1 of the next week-year.
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		GraphDBDataSource graphs = new GraphDBDataSource(ctx);
		graphs.open();
		// The week id is "week-weekYear", so week 5 gives "5-" followed by the week-year.
		graphs.deleteGraph(cal.get(Calendar.WEEK_OF_YEAR) + "-" + cal.getWeekYear());
		// MONTH is zero-based, so March gives 2 + 1 and the id "3-" followed by the year.
		graphs.deleteGraph((cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR));
		graphs.deleteGraph(String.valueOf(cal.get(Calendar.YEAR)));
		graphs.close();
	}

	@Test
	public void todaysResolutionsCheckDeleteOpenAndRefresh() throws Exception {
		String token = signIn("tina");
		long psalm = newTodo(token, "Read a psalm", "1,2,3,4,5,6,7");
		Tabs tabs = tabs(3);
		PrayCenterFragment pcf = page(tabs, PrayCenterFragment.class);
		// Waits for both the seeded row and the My Five row. The default family row is shown next
		// to the user's own rows.
		Backend.waitFor(() -> row(pcf, "Read a psalm") != null && row(pcf, ctx.getString(R.string.prayCenterPrayMy5)) != null);
		assertNotNull(row(pcf, ctx.getString(R.string.defaultTodoFamily)));

		// Checking and then unchecking shows that the local checklist follows each click.
		box(row(pcf, "Read a psalm")).performClick();
		assertTrue(box(row(pcf, "Read a psalm")).isChecked());
		assertTrue(checkedLocally(psalm));
		box(row(pcf, "Read a psalm")).performClick();
		assertFalse(checkedLocally(psalm));

		row(pcf, ctx.getString(R.string.prayCenterPrayMy5)).findViewById(R.id.linearLayoutTodoItem).performClick();
		assertEquals(MyFiveActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

		// The long press starts selection mode, and its delete action is looked up in the Tabs
		// view. The test then polls the server until the resolution is gone.
		row(pcf, "Read a psalm").findViewById(R.id.linearLayoutTodoItem).performLongClick();
		tabs.findViewById(R.id.action_delete_todo).performClick();
		Backend.waitFor(() -> {
			try {
				return find(serverToday(token), "Read a psalm") == null;
			} catch (Exception e) {
				return false;
			}
		});
		// This resolution is added on the server only. onRefreshStarted is the pull-to-refresh
		// callback that makes the list load it, and the deleted row stays gone.
		newTodo(token, "Call my sister", null);
		pcf.onRefreshStarted(pcf.getListView());
		Backend.waitFor(() -> row(pcf, "Call my sister") != null);
		assertNull(row(pcf, "Read a psalm"));
	}

	@Test
	public void addThenEditAResolution() throws Exception {
		String token = signIn("omar");
		Tabs tabs = tabs(3);
		PrayCenterFragment pcf = page(tabs, PrayCenterFragment.class);
		Backend.waitForTasks();

		shadowOf(tabs).clickMenuItem(R.id.action_add_todo);
		// Wraps to the next day: weekDay 7 gives 7 % 7 + 1 = 1.
		int other = weekDay % 7 + 1;
		runAddTodo(tabs, "Fast on Friday", weekDay, other);
		assertNotNull(row(pcf, "Fast on Friday"));
		// The server is expected to keep the days in ascending order whatever order they were
		// ticked in, so weekDay 7 and other 1 give "1,7".
		String days = Math.min(weekDay, other) + "," + Math.max(weekDay, other);
		assertEquals(days, find(serverToday(token), "Fast on Friday").get("week_day").getAsString());

		row(pcf, "Fast on Friday").findViewById(R.id.linearLayoutTodoItem).performLongClick();
		tabs.findViewById(R.id.action_edit_todo).performClick();
		// peek leaves the request queued, so runAddTodo later consumes this same edit intent.
		ShadowActivity.IntentForResult edit = shadowOf(tabs).peekNextStartedActivityForResult();
		ToDo todo = edit.intent.getParcelableExtra("todo");
		assertEquals("Fast on Friday", todo.getName());
		// the days it has are ticked when the dialog first opens
		AddTodoActivity probe = Robolectric.buildActivity(AddTodoActivity.class, edit.intent).setup().get();
		probe.findViewById(R.id.spinnerAddTodo).performClick();
		boolean[] ticked = ((MultiSpinner) probe.findViewById(R.id.spinnerAddTodo)).getItemsSelected();
		// Index i of getItemsSelected stands for day i + 1.
		for (int i = 0; i < 7; i++)
			assertEquals(i + 1 == weekDay || i + 1 == other, ticked[i]);

		// With no days passed the dialog is not opened, so the edited resolution keeps the days it
		// already had.
		runAddTodo(tabs, "Fast on Friday and pray");
		Backend.waitFor(() -> row(pcf, "Fast on Friday and pray") != null);
		JsonObject onServer = find(serverToday(token), "Fast on Friday and pray");
		assertEquals(days, onServer.get("week_day").getAsString());
	}

	@Test
	public void impactGraphCountsAndShares() throws Exception {
		String token = signIn("gina"), friend = signUp("fred")[0];
		markPaid();
		clearGraphCache();
		long mine = newPray(token, "Pray for my exam");
		// The friend prays for gina's pray and gina prays for the friend's, which gives one on
		// each side of the graph's counts.
		post("https://api.velriza.net/pray/pray", "token", friend, "pray_id", String.valueOf(mine));
		long theirs = newPray(friend, "Pray for my trip");
		post("https://api.velriza.net/pray/pray", "token", token, "pray_id", String.valueOf(theirs));

		PrayCenterGraphActivity graph = Robolectric.buildActivity(PrayCenterGraphActivity.class).setup().get();
		TextView prayedFor = graph.findViewById(R.id.textViewGraphYouHavePrayedFor);
		Backend.waitFor(() -> "1".equals(prayedFor.getText().toString()));
		assertEquals("1", ((TextView) graph.findViewById(R.id.textViewGraphHavePrayedForYou)).getText().toString());
		assertEquals("0", ((TextView) graph.findViewById(R.id.textViewGraphNumberPrays)).getText().toString());
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		GraphDBDataSource graphs = new GraphDBDataSource(ctx);
		graphs.open();
		// The week's cached graph has one entry per day, stored under the id that clearGraphCache
		// builds.
		assertEquals(7, graphs.getGraph(cal.get(Calendar.WEEK_OF_YEAR) + "-" + cal.getWeekYear()).getGraph().length);
		graphs.close();

		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		// The bound uri equals what MediaProvider.insert returns, so a non-empty buffer shows that
		// the screenshot was written.
		shadowOf(ctx.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), shot);
		shadowOf(graph).clickMenuItem(R.id.action_share_graph);
		Intent chooser = shadowOf(graph).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(shot.size() > 0);

		// opened again while the graph's answer comes back empty: the counts shown and cached stay
		try (AutoCloseable down = Backend.answer("GET", "praycenter/graph", 200, "")) {
			PrayCenterGraphActivity again = Robolectric.buildActivity(PrayCenterGraphActivity.class).setup().get();
			Backend.waitForTasks();
			assertEquals("1", ((TextView) again.findViewById(R.id.textViewGraphYouHavePrayedFor)).getText().toString());
		}
		graphs.open();
		// The cache still holds a count of 1 after the empty answer.
		assertEquals(1, graphs.getGraph(cal.get(Calendar.WEEK_OF_YEAR) + "-" + cal.getWeekYear()).getCount_prays());
		graphs.close();
	}

	@Test
	public void myFivePrayAllThenFinish() throws Exception {
		// The prays are made before mia signs in, so they are the newest ones when her My Five is
		// picked.
		List<String> five = fivePrays();
		String token = signIn("mia");
		ActivityController<Tabs> screen = Robolectric.buildActivity(Tabs.class, new Intent(ctx, Tabs.class).putExtra("tab", 1)).setup();
		Tabs tabs = screen.get();
		MyFiveFragmentPrays my5 = page(tabs, MyFiveFragmentPrays.class);
		ViewPager pager = my5.getView().findViewById(R.id.pager);
		Backend.waitFor(() -> shows(pager, five));

		prayMyFive(pager, 5);
		// Six pages after five prays: the five prays plus a finish page at position 5 that holds
		// the continue button.
		assertEquals(6, pager.getAdapter().getCount());
		// Stores the default-locale day of the year on which My Five was finished.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), PreferenceManager.getDefaultSharedPreferences(ctx).getInt("finishedMy5", 0));
		// Polls until the server reports that none of the five can still be prayed.
		Backend.waitFor(() -> {
			try {
				for (JsonElement p : serverMyFive(token))
					if (p.getAsJsonObject().get("can_pray").getAsBoolean())
						return false;
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		pager.setCurrentItem(5, false);
		Backend.waitFor(() -> pager.findViewById(R.id.buttonContinueGraph) != null);
		pager.findViewById(R.id.buttonContinueGraph).performClick();
		assertEquals(PrayCenterGraphActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

		// the app is left and opened again, then one of the five is deleted, so a pull brings a
		// new, unprayed set: no finish page for it
		screen.pause().resume();
		String first = author;
		List<String> next = fivePrays();
		// Deletes the first pray of the current set using the first author's token, which was
		// saved before fivePrays replaced author.
		Connection.postMethod("https://api.velriza.net/pray/" + serverMyFive(token).get(0).getAsJsonObject().get("id").getAsLong() + "?token=" + first,
				new HashMap<>(), "DELETE", null);
		View pull = my5.getView().findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		// A down event at y 0 followed by moves to 50 and 5000, all with the same down time and no
		// up event, is enough to start the pull.
		for (float y : new float[]{0, 50, 5000})
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
		Backend.waitFor(() -> shows(pager, next));
		// The new set has only five pages, with no finish page added.
		assertEquals(5, pager.getAdapter().getCount());
	}

	@Test
	public void selectionAndDayDialogKeepToTheirRow() throws Exception {
		String token = signIn("rita");
		newTodo(token, "Walk and pray", "1,2,3,4,5,6,7");
		newTodo(token, "Give alms", "1,2,3,4,5,6,7");
		Tabs tabs = tabs(3);
		PrayCenterFragment pcf = page(tabs, PrayCenterFragment.class);
		ListView list = pcf.getListView();
		Backend.waitFor(() -> row(pcf, "Walk and pray") != null && row(pcf, "Give alms") != null);

		View walk = row(pcf, "Walk and pray");
		walk.findViewById(R.id.linearLayoutTodoItem).performLongClick();
		int alms = 0;
		while (!"Give alms".equals(((ToDo) list.getAdapter().getItem(alms)).getName()))
			alms++;
		// Binding another item into the long-pressed view must clear its selection highlight.
		list.getAdapter().getView(alms, walk, list); // the list scrolls and reuses the highlighted row
		assertFalse(walk.findViewById(R.id.linearLayoutTodoItem).isSelected());
		tabs.findViewById(R.id.action_mode_close_button).performClick();
		row(pcf, "Give alms").findViewById(R.id.linearLayoutTodoItem).performLongClick();
		// Drains any queued requests so the next one read is the one started by edit.
		while (shadowOf(tabs).getNextStartedActivityForResult() != null)
			;
		tabs.findViewById(R.id.action_edit_todo).performClick();
		assertEquals("Give alms", ((ToDo) shadowOf(tabs).getNextStartedActivityForResult().intent.getParcelableExtra("todo")).getName());

		// a refresh puts a row before it while its day dialog is open
		row(pcf, "Give alms").findViewById(R.id.linearLayoutButtonTodo).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Adds a resolution dated yesterday while the day dialog is still open.
		post("https://api.prayer-app.example/praycenter/todo/new", "token", token, "name", "Fast", "day_week", "1", "date", LocalDate.now().minusDays(1).toString());
		pcf.onRefreshStarted(list);
		Backend.waitFor(() -> row(pcf, "Fast") != null);
		// Unticks Monday (item 0). The change must land on "Give alms", leaving "2,3,4,5,6,7", and
		// "Walk and pray" must keep all seven days.
		days.getListView().performItemClick(null, 0, 0);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitForTasks();
		assertEquals("2,3,4,5,6,7", find(serverToday(token), "Give alms").get("week_day").getAsString());
		assertEquals("1,2,3,4,5,6,7", find(serverToday(token), "Walk and pray").get("week_day").getAsString());
	}

	@Test
	public void onlyTodaysWeekDaysCanBeChecked() throws Exception {
		String token = signIn("ivan");
		long due = newTodo(token, "Due today", String.valueOf(weekDay));
		// Wraps to the next day, as in addThenEditAResolution.
		long notDue = newTodo(token, "Due tomorrow", String.valueOf(weekDay % 7 + 1));
		Tabs tabs = tabs(3);
		PrayCenterFragment pcf = page(tabs, PrayCenterFragment.class);
		Backend.waitFor(() -> row(pcf, "Due today") != null && row(pcf, "Due tomorrow") != null);

		// A row not due today hides its box, and clicking it records nothing locally.
		assertEquals(View.INVISIBLE, box(row(pcf, "Due tomorrow")).getVisibility());
		box(row(pcf, "Due tomorrow")).performClick();
		assertFalse(checkedLocally(notDue));
		// The box of the default detail row is disabled.
		assertFalse(box(row(pcf, ctx.getString(R.string.defaultTodoDetail))).isEnabled());
		box(row(pcf, "Due today")).performClick();
		assertTrue(checkedLocally(due));
	}

	@Test
	public void graphScoresTheDayFromMyFiveChecks() throws Exception {
		List<String> five = fivePrays();
		signIn("sara");
		markPaid();
		Tabs tabs = tabs(1);
		ViewPager pager = page(tabs, MyFiveFragmentPrays.class).getView().findViewById(R.id.pager);
		Backend.waitFor(() -> shows(pager, five));
		prayMyFive(pager, 3);
		// The cache is cleared after praying so the graph screen cannot show a score it stored
		// earlier.
		clearGraphCache();

		PrayCenterGraphActivity graph = Robolectric.buildActivity(PrayCenterGraphActivity.class).setup().get();
		TextView score = graph.findViewById(R.id.textViewGraphScore);
		Backend.waitFor(() -> score.getText().length() > 0);
		// 3 of the day's 5 prayed gives 3 on the 0-5 scale
		assertEquals("3", score.getText().toString());
	}

	@Test
	public void myFiveShowsOnlyAFullSetOfFive() throws Exception {
		List<String> five = fivePrays();
		String token = signIn("lena");
		JsonArray set = serverMyFive(token);
		List<String> got = new ArrayList<>();
		for (JsonElement p : set)
			got.add(p.getAsJsonObject().get("content").getAsString());
		// Compared as sets because the server's order is not fixed; the size check then rules out
		// duplicates.
		assertEquals(new HashSet<>(five), new HashSet<>(got));
		assertEquals(5, got.size());
		long prayed = set.get(2).getAsJsonObject().get("id").getAsLong();
		post("https://api.velriza.net/pray/pray", "token", token, "pray_id", String.valueOf(prayed));

		// a cached set of four is not shown
		ArrayList<Pray> four = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			four.add(new Gson().fromJson(set.get(i), Pray.class));
		PrayDBDataSource prays = new PrayDBDataSource(ctx);
		UserDBDataSource users = new UserDBDataSource(ctx);
		CommentDBDataSource comments = new CommentDBDataSource(ctx);
		prays.open();
		users.open();
		comments.open();
		prays.deleteAllPrays("my_five");
		prays.savePrays(four, users, comments, "my_five");
		prays.close();
		users.close();
		comments.close();

		ActivityController<MyFiveActivity> screen = Robolectric.buildActivity(MyFiveActivity.class).setup();
		MyFiveActivity act = screen.get();
		Backend.waitFor(() -> act.getSupportFragmentManager().findFragmentById(R.id.fragmentNewList) != null);
		ViewPager pager = act.findViewById(R.id.pager);
		// The screen ends with five pages, so the cached four are not what it shows.
		Backend.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
		ChecklistDBDataSource checks = new ChecklistDBDataSource(ctx);
		checks.open();
		// The pray posted on the server is recorded in the local checklist as well.
		assertTrue(checks.isTodoAdded(prayed));
		checks.close();

		// turned with the fetched five now cached: the restored page is kept, not added again
		Backend.waitForTasks();
		screen.recreate();
		assertNotNull(screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentNewList));
	}

	@Test
	public void graphNotPurchasedStaysEmpty() throws Exception {
		signIn("nora");
		clearGraphCache();

		ActivityController<PrayCenterGraphActivity> screen = Robolectric.buildActivity(PrayCenterGraphActivity.class).setup();
		PrayCenterGraphActivity graph = screen.get();
		// The dialog shown during setup carries the "generating graph" message; its dismissal
		// marks the point where the graph's answer has come.
		ProgressDialog generating = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.prayCenterGeneratingGraph), shadowOf(generating).getMessage().toString());
		Backend.waitFor(() -> !generating.isShowing()); // the graph's answer has come
		// nora was never marked as paid, so the counts and the score stay empty.
		assertEquals("", ((TextView) graph.findViewById(R.id.textViewGraphYouHavePrayedFor)).getText().toString());
		assertEquals("", ((TextView) graph.findViewById(R.id.textViewGraphScore)).getText().toString());

		// turned: the month page comes back as a month page
		screen.recreate();
		// Collects the score label of each restored page; one of them must be the month label.
		Set<String> pages = new HashSet<>();
		for (Fragment f : screen.get().getSupportFragmentManager().getFragments())
			pages.add(((TextView) f.getView().findViewById(R.id.textViewYourScore)).getText().toString());
		assertTrue(pages.contains(ctx.getString(R.string.prayCenterGraphScoreThisMonth)));
	}

	@Test
	public void aFailedAddKeepsTheScreenOpen() throws Exception {
		signIn("olga");
		// commit() writes synchronously, so AddTodoActivity reads the replaced token when it is
		// built.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("Token", "expired").commit();
		AddTodoActivity add = Robolectric.buildActivity(AddTodoActivity.class).setup().get();
		((EditText) add.findViewById(R.id.editTextAddTodo)).setText("Fast on Friday");
		add.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		Backend.waitForTasks();
		// The activity stays open after the failed save.
		assertFalse(add.isFinishing());
	}
}
