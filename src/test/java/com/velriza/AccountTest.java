/*
 * Robolectric tests that drive the sign-up, login, forgot-password, logout and guest-to-member
 * screens through their views. They then check the stored preferences, the local user database,
 * scheduled alarms, toasts and what the backend returns. Every test creates its own accounts
 * through Backend with unique() names and addresses, so tests and repeated runs do not reuse an
 * email or username. Each asynchronous step is awaited by handing waitFor a condition on the
 * screen, the latest toast or the backend.
 */
package com.velriza;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.preferences.PreferencesActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;

import static com.velriza.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs through the app's screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Runs after every test, whether it passed or failed.
	 */
	@After
	public void settle() {
		Backend.settle();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static String unique() {
		// A clock-based suffix in base 36. A remainder of 1234567890 becomes "kf12oi", and any
		// remainder below 10^10 fits in at most 7 characters.
		return Long.toString(System.nanoTime() % 10000000000L, 36);
	}

	/** A sign-up as RegisterActivitySecond sends it; returns the token. */
	private static String signUp(String email, String username) throws Exception {
		// The tests later log in to these accounts with "secret1", which is also the password
		// stepOne passes.
		return Backend.signUp("Ann Example", username, email)[0];
	}

	private static void type(FragmentActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void waitShown(FragmentActivity a, int id) {
		// The username check is posted 750 ms after the last edit: move the looper's clock on.
		waitFor(() -> {
			// Each try moves the main looper 100 ms on, so the delayed check runs after about
			// eight tries and its result can show.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return a.findViewById(id).getVisibility() == View.VISIBLE;
		});
	}

	private static void waitToast(int string) {
		// Compares the latest toast's text with the given string resource, so it waits for that
		// exact message.
		waitFor(() -> RuntimeEnvironment.getApplication().getString(string).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void pickDate(RegisterActivitySecond a, int year) {
		// The click shows the date picker fragment, and idle lets that transaction finish so
		// findFragmentByTag can find it. onDateSet is then called directly with month index 2,
		// which the DatePicker callback counts from 0, and day 5.
		a.findViewById(R.id.textViewRegisterDate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((RegisterActivitySecond.DatePickerFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, year, 2, 5);
	}

	/** Step 2 of sign-up for the extras step 1 gives, with the suggested username checked. */
	private static RegisterActivitySecond secondStep(Intent extras) {
		// setup() takes the activity through create, start and resume with the given intent, so
		// the extras are read as in a real launch.
		RegisterActivitySecond a = Robolectric.buildActivity(RegisterActivitySecond.class, extras).setup().get();
		// Returns only once the suggested username's check has answered OK, so every caller starts
		// from a checked name.
		waitShown(a, R.id.textViewRegisterUserNameOk);
		return a;
	}

	private static Intent stepOne(String name, String email) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegisterActivitySecond.class);
		// These are the name, email and pass extras that step one puts on its intent, as the first
		// test checks for email.
		return i.putExtra("name", name).putExtra("email", email).putExtra("pass", "secret1");
	}

	@Test
	public void signUpStoresTheTokenAndOpensTabs() {
		String email = "su" + unique() + "@example.org";
		AccessActivity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
		type(access, R.id.editTextRegisterName, "Sam Signup");
		type(access, R.id.editTextRegisterEmail, email);
		type(access, R.id.editTextRegisterPass, "secret1");
		access.findViewById(R.id.buttonRegisterNext).performClick();
		// Step one only starts RegisterActivitySecond, so the test takes the started intent and
		// builds step two from it.
		Intent next = shadowOf(access).getNextStartedActivity();
		assertEquals(email, next.getStringExtra("email"));

		RegisterActivitySecond second = secondStep(next);
		// The suggested username comes from the typed name in lower case without the space,
		// followed by anything.
		assertTrue(((TextView) second.findViewById(R.id.editTextUserName)).getText().toString().startsWith("samsignup"));
		pickDate(second, 1990);
		second.findViewById(R.id.buttonRegister).performClick();
		// The Join request completes asynchronously, and the screen finishing is the sign of
		// success.
		waitFor(second::isFinishing);

		Intent tabs = shadowOf(second).getNextStartedActivity();
		assertEquals(Tabs.class.getName(), tabs.getComponent().getClassName());
		assertTrue(tabs.getBooleanExtra("showWelcomeMessage", false));
		// the two My Five reminders count from the sign-up
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly two alarms, the My Five reminders the comment above describes.
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertNotNull(prefs.getString("Token", null));
		UserDBDataSource users = new UserDBDataSource(app);
		try {
			users.open();
			// Reads the new user back from the local "users" table by the stored Id, so both prefs
			// and database must have been written.
			assertEquals("Sam Signup", users.getUser(prefs.getLong("Id", 0), "users").getName());
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			users.close();
		}
	}

	@Test
	public void signUpShowsTheServersErrors() throws Exception {
		String taken = "taken" + unique() + "@example.org";
		// Registering this email first makes the server refuse it in step two.
		signUp(taken, "t" + unique());
		RegisterActivitySecond a = secondStep(stepOne("Eve Error", taken));
		pickDate(a, 1990);
		a.findViewById(R.id.buttonRegister).performClick();
		waitToast(R.string.registerEmailProblem);

		// The checked username is taken by someone else before Join is pressed.
		signUp("other" + unique() + "@example.org", ((TextView) a.findViewById(R.id.editTextUserName)).getText().toString());
		// Pressing Join again now meets a taken username, which must show the toast and the
		// visible problem label.
		a.findViewById(R.id.buttonRegister).performClick();
		waitToast(R.string.registerUserNameProblem);
		assertEquals(View.VISIBLE, a.findViewById(R.id.textViewRegisterUserNameProblem).getVisibility());
		// Neither refusal may leave a token behind.
		assertNull(prefs.getString("Token", null));
	}

	@Test
	public void usernameAndAgeRulesGateJoinAndThePickedDateComesBack() throws Exception {
		String used = "u" + unique();
		signUp("used" + unique() + "@example.org", used);
		RegisterActivitySecond a = secondStep(stepOne("Uma Rules", "uma" + unique() + "@example.org"));
		View join = a.findViewById(R.id.buttonRegister);

		// A name already in use must show the problem label once its delayed check answers.
		type(a, R.id.editTextUserName, used);
		waitShown(a, R.id.textViewRegisterUserNameProblem);
		// A name with a space keeps Join disabled even with a valid date.
		type(a, R.id.editTextUserName, "two words");
		pickDate(a, 1990);
		assertFalse(join.isEnabled());
		// A fresh valid name checks OK, but a birth year only 13 years back still keeps Join
		// disabled.
		type(a, R.id.editTextUserName, "uma" + unique());
		waitShown(a, R.id.textViewRegisterUserNameOk);
		pickDate(a, Calendar.getInstance().get(Calendar.YEAR) - 13);
		assertFalse(join.isEnabled());

		// A new screen (e.g. after the process was killed) restores a stored date, not only its label.
		app.getSharedPreferences("date", Context.MODE_PRIVATE).edit().putInt("day", 5).putInt("month", 3).putInt("year", 1990).commit();
		// Stored day 5, month 3 and year 1990 must appear as "5 / 3 / 1990", and with the
		// suggested name checked OK Join is enabled.
		RegisterActivitySecond again = secondStep(stepOne("Uma Rules", "uma" + unique() + "@example.org"));
		assertEquals("5 / 3 / 1990", ((TextView) again.findViewById(R.id.textViewRegisterDate)).getText().toString());
		assertTrue(again.findViewById(R.id.buttonRegister).isEnabled());
		// Another name is unchecked until its own check answers.
		type(again, R.id.editTextUserName, "uma" + unique());
		assertFalse(again.findViewById(R.id.buttonRegister).isEnabled());
	}

	private AccessActivity loginPage(String email, String password) {
		return login(email, password).get();
	}

	/** The login page with the fields typed and the button tapped. */
	private ActivityController<AccessActivity> login(String email, String password) {
		// The extra page 1 opens AccessActivity on its login page, the page these login tests use.
		ActivityController<AccessActivity> controller = Robolectric.buildActivity(AccessActivity.class, new Intent(app, AccessActivity.class).putExtra("page", 1)).setup();
		AccessActivity access = controller.get();
		type(access, R.id.editTextLoginEmail, email);
		type(access, R.id.editTextLoginPass, password);
		access.findViewById(R.id.buttonLogin).performClick();
		// The controller is returned, not only the activity, so a test can destroy the screen
		// while the login is still pending.
		return controller;
	}

	@Test
	public void logInStoresTheTokenAndOpensTabs() throws Exception {
		String email = "li" + unique() + "@example.org";
		signUp(email, "li" + unique());
		AccessActivity access = loginPage(email, "secret1");
		waitFor(access::isFinishing);
		Intent tabs = shadowOf(access).getNextStartedActivity();
		assertEquals(Tabs.class.getName(), tabs.getComponent().getClassName());
		// Asks the backend who the stored token belongs to, and that id must match the Id saved in
		// prefs.
		JSONObject me = new JSONObject(Connection.getURLContent("https://api.prayerapp.example/user?token=" + prefs.getString("Token", null), null));
		assertEquals(me.getLong("id"), prefs.getLong("Id", 0));

		// The feed greets a user the first time in (HomeFragment's popupInit).
		Robolectric.buildActivity(Tabs.class, tabs).setup();
		// Building Tabs from the intent the login started opens the feed, whose first-time
		// greeting has the popupInit title.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.popupInitTitle).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// After the greeting, the popupInit flag is stored as true.
		assertTrue(prefs.getBoolean("popupInit", false));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String email = "wp" + unique() + "@example.org";
		signUp(email, "wp" + unique());
		AccessActivity access = loginPage(email, "secret2");
		waitToast(R.string.passwordEmailIncorrect);
		assertFalse(access.isFinishing());
		assertNull(prefs.getString("Token", null));

		// A login that fails on the way says so, too.
		try (AutoCloseable down = Backend.answer("POST", "user/login", 500, "")) {
			access = loginPage(email, "secret1");
			waitToast(R.string.loginFailed);
		}
		assertFalse(access.isFinishing());
		assertNull(prefs.getString("Token", null));

		// Leaving while a login is on its way takes its progress dialog along.
		login(email, "secret2").destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgotPasswordSendsAKnownEmailOnly() throws Exception {
		String email = "fp" + unique() + "@example.org";
		signUp(email, "fp" + unique());
		AccessActivity access = Robolectric.buildActivity(AccessActivity.class, new Intent(app, AccessActivity.class).putExtra("page", 1)).setup().get();
		access.findViewById(R.id.textViewForgotPasswordLogin).performClick();
		// The forgot-password screen is built from the intent the link on the login page started.
		ForgotPasswordFirstActivity forgot = Robolectric.buildActivity(ForgotPasswordFirstActivity.class, shadowOf(access).getNextStartedActivity()).setup().get();

		type(forgot, R.id.editTextForgotPasswordEmail, "nobody" + unique() + "@example.org");
		forgot.findViewById(R.id.buttonForgotPassword).performClick();
		// An address with no account gets the unknown-email toast and the screen stays open.
		waitToast(R.string.forgotPasswordUnknown);
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.editTextForgotPasswordEmail, email);
		forgot.findViewById(R.id.buttonForgotPassword).performClick();
		waitFor(forgot::isFinishing);
		// A known address closes the screen, and the sent message is the latest toast.
		assertEquals(app.getString(R.string.forgotPasswordSent), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * True when the request throws, as happens when the token no longer works.
	 */
	private static boolean refused(String token) {
		try {
			Connection.getURLContent("https://api.prayerapp.example/user?token=" + token, null);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	@Test
	public void logOutEndsTheSessionAndKeepsTheReferrer() throws Exception {
		String token = signUp("lo" + unique() + "@example.org", "lo" + unique());
		Backend.logIn(token);
		// A referrer stored before logout must survive it, unlike the token.
		prefs.edit().putString("referrer", "utm_source=test").commit();

		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference logout = settings.findPreference("settingslogout");
		// Runs the logout preference's click handler, confirms with the dialog's positive button,
		// and then idles so posted work runs.
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(prefs.getString("Token", null));
		assertEquals("utm_source=test", prefs.getString("referrer", null));
		assertEquals(Tabs.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The server must also stop accepting the old token, and waitFor allows for that to happen
		// late.
		waitFor(() -> refused(token));
	}

	@Test
	public void actionsSavedBeforeLoginAreSentAfterIt() throws Exception {
		String friendToken = signUp("fr" + unique() + "@example.org", "fr" + unique());
		// A second account and one of its prays give the guest something to pray for and someone
		// to message.
		long friend = Backend.id(friendToken), prayId = Backend.newPray(friendToken, "For my exams");

		// As the guest's screens store them: HomeFragment (prayed ids), PrayActivity, ChatMessageActivity.
		prefs.edit().putString("prayIds", prayId + ";").commit();
		PrayActivity write = Robolectric.buildActivity(PrayActivity.class).setup().get();
		type(write, R.id.editTextPrayContent, "Saved while a guest");
		// As a guest, sending a pray only stores its text in the PraySaved preferences.
		write.findViewById(R.id.actionBarSendPray).performClick();
		assertEquals("Saved while a guest", app.getSharedPreferences("PraySaved", Context.MODE_PRIVATE).getString("content", null));
		ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
				new Intent(app, ChatMessageActivity.class).putExtra("chatId", "" + friend).putExtra("chatUserId", friend)).setup().get();
		type(chat, R.id.editTextSendMessage, "Hello friend");
		// As a guest, this message is kept in the MessageSaved preferences, which are checked
		// empty after login.
		chat.findViewById(R.id.imageButtonSendMessage).performClick();

		String email = "sa" + unique() + "@example.org";
		signUp(email, "sa" + unique());
		AccessActivity access = loginPage(email, "secret1");
		waitFor(access::isFinishing);
		String token = prefs.getString("Token", null);
		long me = prefs.getLong("Id", 0);

		// The pray id saved as a guest was sent after login, so that pray now has one pray.
		assertEquals(1, new JSONObject(Connection.getURLContent("https://api.velriza.net/pray/" + prayId + "?token=" + token, null)).getInt("prays_count"));
		JSONArray mine = new JSONArray(Connection.getURLContent("https://api.velriza.net/user/" + me + "/prays?page=1&token=" + token, null));
		// The pray written as a guest is the first in the new user's own list.
		assertEquals("Saved while a guest", mine.getJSONObject(0).getString("content"));
		// The chat's id puts the smaller user id first: users 42 and 7 give "7,42", sent
		// URL-encoded as "7%2C42".
		String chatId = Math.min(me, friend) + "," + Math.max(me, friend);
		JSONArray messages = new JSONArray(Connection.getURLContent("https://api.chatservice.example/chat/" + URLEncoder.encode(chatId, "UTF-8") + "/messages?token=" + token, null));
		assertEquals("Hello friend", messages.getJSONObject(messages.length() - 1).getString("message"));
		// All three guest stores are emptied once their actions have been sent.
		assertNull(prefs.getString("prayIds", null));
		assertNull(app.getSharedPreferences("PraySaved", Context.MODE_PRIVATE).getString("content", null));
		assertNull(app.getSharedPreferences("MessageSaved", Context.MODE_PRIVATE).getString("message", null));
	}
}
