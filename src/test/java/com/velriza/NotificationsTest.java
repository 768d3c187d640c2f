/*
 * Tests the notification list, its settings, the My Five reminder alarms and service, the rating
 * prompt and the install-referrer broadcast under Robolectric. Tests that need the server create
 * users through Backend, log one in, open NotificationActivity and wait for its background tasks
 * before reading the list. The offline tests write rows straight into the notification database
 * and set an unusable token, so the screen shows the stored rows. A click is checked through the
 * next intent started on the activity's shadow.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velriza.alarm.ServiceNotification;
import com.velriza.db.NotificationDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Notification;
import com.velriza.obj.User;
import com.velriza.preferences.PreferencesActivity;
import com.velriza.preferences.PreferencesNotificationActivity;
import com.velriza.util.AppRater;
import com.velriza.util.CampaignHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static com.velriza.Backend.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, settings, the My Five reminders, the rating prompt and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * JUnit calls this after every test and hands the shared state to Backend.settle.
	 */
	@After
	public void settle() {
		Backend.settle();
	}

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * The application context used for broadcasts, preferences, the databases and system services.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	static String signUp(String name) throws Exception {
		// Keeps only the first element of what Backend.signUp returns, the token.
		return Backend.signUp(name)[0];
	}

	/**
	 * fields are name, value pairs, and the answer is parsed without assuming an object or an
	 * array.
	 */
	static JsonElement post(String url, String... fields) throws Exception {
		return JsonParser.parseString(Backend.post(url, fields));
	}

	/** A new user who follows the user of `token` (a follow notification for them). */
	static String follower(String token) throws Exception {
		// A fresh user follows the user of token, looked up by id, which creates one follow
		// notification for them.
		String by = signUp("bob");
		post("https://api.velriza.net/user/" + id(token) + "/follow", "token", by);
		return by;
	}

	static JsonArray serverList(String token) throws Exception {
		// Only page 1, which holds up to twenty rows (see theLastRowLoadsTheNextPage).
		return JsonParser.parseString(Connection.getURLContent("https://api.moodnotes.example/notification?page=1&token=" + token, null)).getAsJsonArray();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsWhatOthersDidAndOpensIt() throws Exception {
		String ann = signUp("ann"), bob = follower(ann);
		// The screen loads for whichever user Backend.logIn made current.
		Backend.logIn(ann);

		NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ListView list = act.findViewById(R.id.listViewNotification);
		Backend.waitForTasks();
		assertEquals(1, list.getAdapter().getCount());
		// Opening the list marks the notifications read on the server as well as in the adapter
		// row checked at the end.
		assertEquals(0, serverList(ann).get(0).getAsJsonObject().get("new_content").getAsInt()); // opening marked all read
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(act.getString(R.string.notificationTypeFollow), text(row, R.id.textViewNotificationType));
		assertEquals(act.getString(R.string.notificationFollow, "bob"), text(row, R.id.textViewNotificationContent));
		row.findViewById(R.id.relativeLayoutNotification).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ProfileFollowerActivity.class.getName(), next.getComponent().getClassName());
		// A follow row opens the follower's profile, carrying the follower's id.
		assertEquals(id(bob), ((User) next.getParcelableExtra("user")).getId());
		assertEquals(0, ((Notification) list.getAdapter().getItem(0)).getNew_content());
	}

	@Test
	public void theLastRowLoadsTheNextPage() throws Exception {
		String ann = signUp("ann");
		// Twenty-one follows give twenty-one notifications: twenty on page 1 and one on page 2.
		for (int i = 0; i < 21; i++)
			follower(ann);
		Backend.logIn(ann);

		ListView list = Robolectric.buildActivity(NotificationActivity.class).setup().get().findViewById(R.id.listViewNotification);
		Backend.waitForTasks();
		ListAdapter adapter = list.getAdapter();
		assertEquals(20, adapter.getCount());
		// Binding index 19, the last row of page 1, asks for page 2.
		adapter.getView(19, null, list);
		Backend.waitFor(() -> adapter.getCount() == 21);
		long last = ((Notification) adapter.getItem(20)).getId();
		// The row from page 2 must not repeat any id already on page 1.
		for (int i = 0; i < 20; i++)
			assertTrue(((Notification) adapter.getItem(i)).getId() != last);
	}

	@Test
	public void prayingAndCommentingOnAPrayNotifyItsAuthor() throws Exception {
		String ann = signUp("ann"), bob = signUp("bob");
		// Creates the pray as the author, then has the other user pray on it and comment, which
		// makes one wall_like and one wall_comment notification.
		String pray = post("https://api.service.example/pray", "token", ann, "content", "Rain").getAsJsonObject().get("id").getAsString();
		post("https://api.service.example/pray/pray", "token", bob, "pray_id", pray);
		long comment = post("https://api.service.example/pray/" + pray + "/comment", "token", bob, "content", "Amen").getAsJsonObject().get("id").getAsLong();
		Backend.logIn(ann);

		NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ListView list = act.findViewById(R.id.listViewNotification);
		Backend.waitFor(() -> list.getAdapter() != null);
		List<String> types = new ArrayList<>();
		// The positions of the two types are found by indexOf, so no order between them is
		// assumed.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			types.add(((Notification) list.getAdapter().getItem(i)).getType());
		assertEquals(2, types.size());
		assertEquals(act.getString(R.string.notificationWallLike, "bob", "Rain"),
				text(list.getAdapter().getView(types.indexOf("wall_like"), null, list), R.id.textViewNotificationContent));
		View row = list.getAdapter().getView(types.indexOf("wall_comment"), null, list);
		assertEquals(act.getString(R.string.notificationWallComment, "bob", "Rain"), text(row, R.id.textViewNotificationContent));
		row.findViewById(R.id.relativeLayoutNotification).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(PrayCommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Long.parseLong(pray), next.getLongExtra("prayId", 0));
		// A comment row passes both the pray id and the comment id.
		assertEquals(comment, next.getLongExtra("commentId", 0));

		// The pray opens at that comment: the row after the pray's header.
		ListView comments = Robolectric.buildActivity(PrayCommentsActivity.class, next).setup().get().findViewById(R.id.listViewPrayComments);
		// Selection is set by work posted to the main thread, so the looper is idled on every
		// poll. Position 1 is the first row after the pray's header.
		Backend.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return comments.getSelectedItemPosition() == 1;
		});
	}

	/** The notification screen over these rows, stored as the only cached ones. */
	private NotificationActivity stored(ArrayList<Notification> list) throws Exception {
		// Both sources are opened before use and closed after. The old rows are cleared first, so
		// the screen shows exactly list.
		NotificationDBDataSource notifications = new NotificationDBDataSource(ctx);
		UserDBDataSource users = new UserDBDataSource(ctx);
		notifications.open();
		users.open();
		notifications.deleteAllNotifications();
		notifications.saveNotifications(list, users);
		notifications.close();
		users.close();
		// Built after the database write, so its load reads these rows.
		NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		Backend.waitForTasks();
		return act;
	}

	/** Each notification type opens its screen, from the cached rows when the server can't be reached. */
	@Test
	public void eachTypeOpensItsScreen() throws Exception {
		// An unusable token makes the server load fail, leaving the stored rows on screen.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("Token", "none").commit();
		// Each pair is a notification type and the simple name of the screen it must open.
		String[][] rows = {{"wall_like", "PrayCommentsActivity"}, {"news_mention", "PrayCommentsActivity"}, {"poke", "PrayCommentsActivity"},
				{"solved_pray", "PrayCommentsActivity"}, {"wall_comment", "PrayCommentsActivity"}, {"wall_alsocomment", "PrayCommentsActivity"},
				{"thanked_comment", "PrayCommentsActivity"}, {"repray", "ProfileFollowerActivity"}, {"follow", "ProfileFollowerActivity"},
				{"join_velriza", "ProfileFollowerActivity"}, {"x_person", "ProfileFollowerActivity"}, {"do_you_know", "ProfileFollowerActivity"},
				{"chat", "ChatMessageActivity"}, {"chat_group", "ChatMessageActivity"}};
		User sender = new User();
		sender.setId(7);
		sender.setName("Bob");
		ArrayList<Notification> list = new ArrayList<>();
		for (int i = 0; i < rows.length; i++) {
			Notification n = new Notification();
			// Descending timestamps (1000, 999, …) keep list order equal to array order, which the
			// click loop relies on. Content ids run from 30: for example, chat at index 12 gets
			// "42".
			n.setId(i + 1);
			n.setTimestamp(1000 - i);
			n.setType(rows[i][0]);
			n.setContent_id(String.valueOf(30 + i));
			n.setSubcontent_id("9");
			n.setSender(sender);
			list.add(n);
		}
		NotificationActivity act = stored(list);
		ListView view = act.findViewById(R.id.listViewNotification);
		assertEquals(rows.length, view.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			view.getAdapter().getView(i, null, view).findViewById(R.id.relativeLayoutNotification).performClick();
			Intent next = shadowOf(act).getNextStartedActivity();
			// The type is the failure message, so a mismatch names the row.
			assertEquals(rows[i][0], "com.velriza." + rows[i][1], next.getComponent().getClassName());
			if (rows[i][1].equals("PrayCommentsActivity"))
				assertEquals(rows[i][0], 30 + i, next.getLongExtra("prayId", 0));
			// Matches wall_comment, wall_alsocomment and thanked_comment, which must carry
			// subcontent 9 as commentId.
			if (rows[i][0].contains("comment"))
				assertEquals(9, next.getLongExtra("commentId", 0));
			if (rows[i][1].equals("ProfileFollowerActivity"))
				assertEquals(7, ((User) next.getParcelableExtra("user")).getId());
			// Chat rows pass their content id as a String, not a long.
			if (rows[i][0].startsWith("chat"))
				assertEquals(String.valueOf(30 + i), next.getStringExtra("chatId"));
		}
	}

	/** A chat row without its sender and a solved row without its pray id still open their screens. */
	@Test
	public void rowsMissingTheirSenderOrIdOpenTheirScreens() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("Token", "none").commit();
		// A chat row with content id "3,4" and no sender, and a solved_pray row with a null
		// content id.
		String[][] rows = {{"chat", "3,4", "ChatMessageActivity"}, {"solved_pray", null, "PrayCommentsActivity"}};
		ArrayList<Notification> list = new ArrayList<>();
		for (int i = 0; i < rows.length; i++) {
			Notification n = new Notification();
			n.setId(i + 1);
			n.setTimestamp(1000 - i);
			n.setType(rows[i][0]);
			n.setContent_id(rows[i][1]);
			list.add(n);
		}
		NotificationActivity act = stored(list);
		ListView view = act.findViewById(R.id.listViewNotification);
		for (int i = 0; i < rows.length; i++) {
			view.getAdapter().getView(i, null, view).findViewById(R.id.relativeLayoutNotification).performClick();
			Intent next = shadowOf(act).getNextStartedActivity();
			assertEquals("com.velriza." + rows[i][2], next.getComponent().getClassName());
		}
	}

	@Test
	public void settingsOpenTheirScreens() {
		PreferencesActivity act = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The feedback entry starts a chooser around a mailto intent, terms open the website
		// string, and rating opens the store listing.
		String[] keys = {"settingsNotification", "settingsOpinion", "settingsTerms", "settingsrateApp"};
		List<Intent> started = new ArrayList<>();
		for (String key : keys) {
			Preference p = act.findPreference(key);
			p.getOnPreferenceClickListener().onPreferenceClick(p);
			started.add(shadowOf(act).getNextStartedActivity());
		}
		assertEquals(PreferencesNotificationActivity.class.getName(), started.get(0).getComponent().getClassName());
		Intent mail = started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + act.getString(R.string.infoMail), mail.getDataString());
		assertEquals(act.getString(R.string.reviewApp), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(act.getString(R.string.termsWebsite), started.get(2).getDataString());
		assertEquals("market://details?id=com.velriza", started.get(3).getDataString());
	}

	@Test
	public void aToggledOffTypeIsNotMade() throws Exception {
		String ann = signUp("ann");
		Backend.logIn(ann);
		ActivityController<PreferencesNotificationActivity> c = Robolectric.buildActivity(PreferencesNotificationActivity.class).setup();
		CheckBoxPreference follow = (CheckBoxPreference) c.get().findPreference("settingsNotificationFollow");
		// Pausing the screen sends the changed setting to the server, which sent() waits for.
		follow.setChecked(false);
		c.pause();
		sent(ann, false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("settingsNotificationFollow", true));
		follower(ann);
		// With follow notifications off, a new follower creates none.
		assertEquals(0, serverList(ann).size());

		c.resume();
		follow.setChecked(true);
		c.pause();
		sent(ann, true);
		follower(ann);
		assertEquals(1, serverList(ann).size());
	}

	/** Waits until the backend replacement holds the follow setting the screen sends on pause. */
	private static void sent(String token, boolean follow) throws Exception {
		// Reads, by reflection, the static settings map of the Backend server's Notifications
		// class, keyed by user id. The value's string form must contain the follow flag as JSON.
		Field field = Backend.serverClass("Notifications").getDeclaredField("settings");
		field.setAccessible(true);
		Map<?, ?> settings = (Map<?, ?>) field.get(null);
		long me = id(token);
		Backend.waitFor(() -> String.valueOf(settings.get(me)).contains("\"follow\":" + follow));
	}

	@Test
	public void remindersComeOnDayOneAndTwoAfterSignUp() {
		long signup = System.currentTimeMillis();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("signupdate", signup).commit();
		// Boot completion makes the app schedule its reminder alarms from the stored sign-up time.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		List<ScheduledAlarm> alarms = shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		// both alarms fire together, so the service is started twice before it is destroyed
		ServiceController<ServiceNotification> running = Robolectric.buildService(ServiceNotification.class).create();
		List<PowerManager.WakeLock> locks = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms) {
			Intent service = shadowOf(alarm.operation).getSavedIntent();
			int day = service.getIntExtra("day", 0);
			Calendar due = Calendar.getInstance();
			due.setTimeInMillis(signup);
			// Each alarm fires whole days after sign-up, at the same clock time, with its day
			// number in the "day" extra.
			due.add(Calendar.DAY_OF_YEAR, day);
			assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs());
			running.withIntent(service).startCommand(0, 1);
			locks.add(ShadowPowerManager.getLatestWakeLock());
			// The notification id is the day number, so day 1 and day 2 never replace each other.
			android.app.Notification shown = shadowOf(nm).getNotification(day);
			assertEquals(ctx.getString(day == 1 ? R.string.my_five_notification_title_1 : R.string.my_five_notification_title_2),
					shadowOf(shown).getContentTitle().toString());
			// The last saved intent of the content PendingIntent is the one that opens Tabs on tab
			// 0, marked fromAlarm.
			Intent open = shadowOf(shown.contentIntent).getSavedIntents()[shadowOf(shown.contentIntent).getSavedIntents().length - 1];
			assertEquals(Tabs.class.getName(), open.getComponent().getClassName());
			assertEquals(0, open.getIntExtra("tab", -1));
			assertTrue(open.getBooleanExtra("fromAlarm", false));
		}
		running.destroy();
		// Destroying the service must release every wake lock taken by the two starts.
		for (PowerManager.WakeLock lock : locks)
			assertFalse(lock.isHeld());
	}

	@Test
	public void noReminderOnceTodaysFiveAreDone() {
		// The preference holds today's day of the year, which means today's five are done, so the
		// day-2 start posts nothing.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("finishedMy5", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
		Robolectric.buildService(ServiceNotification.class, new Intent(ctx, ServiceNotification.class).putExtra("day", 2)).create().startCommand(0, 1);
		assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void ratingPromptAfterThreeLaunchesAndADay() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences rater = act.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		AppRater.app_launched(act);
		// Two launches alone show nothing, even once the first launch is moved two days back.
		AppRater.app_launched(act);
		rater.edit().putLong("date_firstlaunchRater", System.currentTimeMillis() - 2 * DAY).commit();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The third launch, more than a day after the first, shows the prompt. Rating opens the
		// store and sets dontshowagain.
		AppRater.app_launched(act);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.velriza", shadowOf(act).getNextStartedActivity().getDataString());
		assertTrue(rater.getBoolean("dontshowagain", false));
	}

	@Test
	public void ratingPromptTooSoonLaterAndNever() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences rater = act.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Four launches within the same day are not enough, because the day has not passed.
		for (int i = 0; i < 4; i++)
			AppRater.app_launched(act); // under a day since the first launch
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		rater.edit().putLong("date_firstlaunchRater", System.currentTimeMillis() - 2 * DAY).commit();
		AppRater.app_launched(act);
		// Later resets the wait: two days after it are not enough, while four are.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		rater.edit().putLong("date_firstlaunchRater", System.currentTimeMillis() - 2 * DAY).commit();
		AppRater.app_launched(act);
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // later waits three days
		rater.edit().putLong("date_firstlaunchRater", System.currentTimeMillis() - 4 * DAY).commit();
		AppRater.app_launched(act);
		// Never stops the prompt for good, even though every condition is met on the next launch.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // never
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		AppRater.app_launched(act);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void installReferrerIsKeptAndRead() {
		ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail%26utm_campaign%3Dcommunity%26unit%3D2"));
		shadowOf(Looper.getMainLooper()).idle();
		CampaignHelper helper = new CampaignHelper(ctx);
		assertEquals("2", helper.getUnit());
		assertEquals("news", helper.getSource());
		assertEquals("mail", helper.getMedium());
		assertEquals("community", helper.getCampaign());
		assertNull(helper.getTerm());

		// A referrer with a broken escape is stored as the empty string.
		ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews%2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("referrer", null));
	}
}
