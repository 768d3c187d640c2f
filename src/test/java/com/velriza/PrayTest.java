/*
 * Drives the pray screens end to end under Robolectric against the Backend replacement: writing a
 * pray with a mention, opening a pray and its comments from a link, and paying to promote a pray.
 * Each test creates its accounts and prays through Backend, logs one in, builds the activity,
 * clicks its views and polls with waitFor until the server or the screen catches up. It then
 * checks both the screen and the server's JSON. The helpers hide the Robolectric plumbing: typing
 * key by key, stepping the paused main looper, reading adapter rows and skipping progress dialogs.
 * Backend.settle runs after every test.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.Predicate;

import static com.velriza.Backend.logIn;
import static com.velriza.Backend.newPray;
import static com.velriza.Backend.post;
import static com.velriza.Backend.signUp;
import static com.velriza.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a pray, a pray with its comments, and promoting a pray, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PrayTest {
	@After
	public void settle() {
		// Runs after each test, whatever its outcome, so the next test starts from whatever state
		// Backend.settle leaves.
		Backend.settle();
	}

	private static final String API = "https://api.service.example/";
	private final Context app = RuntimeEnvironment.getApplication();

	private static JsonObject get(String path, String token) throws Exception {
		// Sends the token as a query parameter and parses the reply as a JSON object; a reply that
		// is not a JSON object throws, which the polling lambdas below catch and treat as "not
		// yet".
		return JsonParser.parseString(Connection.getURLContent(API + path + "?token=" + token, null)).getAsJsonObject();
	}

	/** Types text at the cursor one character at a time, as a keyboard does. */
	private static void type(EditText edit, String text) {
		// Inserting one character per edit makes any text watcher see each keystroke; Math.max(0,
		// ...) covers a selection end of -1, which Android reports when no cursor has been placed
		// yet.
		for (char c : text.toCharArray())
			edit.getText().insert(Math.max(0, edit.getSelectionEnd()), String.valueOf(c));
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task posted to run within
		// that window, such as work delayed after typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static PrayCommentsActivity openPray(long id) {
		// The pray is chosen by its numeric id in the "prayId" extra; setup() takes the activity
		// through create, start and resume before the wait.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrayCommentsActivity.class).putExtra("prayId", id);
		PrayCommentsActivity a = Robolectric.buildActivity(PrayCommentsActivity.class, intent).setup().get();
		// Returns only once the screen's own GET of the pray has finished, so rows and buttons
		// reflect the server.
		waitFor(() -> fetched(a));
		return a;
	}

	/** Whether the screen's GET pray/{id} has come back. */
	private static boolean fetched(PrayCommentsActivity a) {
		try {
			// Reads the screen's private AsyncTask field by reflection, because the activity
			// exposes no other completion signal.
			java.lang.reflect.Field task = PrayCommentsActivity.class.getDeclaredField("getPrayFromServer");
			task.setAccessible(true);
			return ((android.os.AsyncTask<?, ?, ?>) task.get(a)).getStatus() == android.os.AsyncTask.Status.FINISHED;
		} catch (Exception e) {
			// Any reflection failure is rethrown unchecked so that this check can run inside a
			// waitFor lambda.
			throw new RuntimeException(e);
		}
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listViewPrayComments);
	}

	/** Row at position (0 = the pray header, then the comments). */
	private static View row(Activity a, int position) {
		// Passing a null convertView makes the adapter inflate a fresh row each call, so views
		// taken from two calls are never the same object.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	/** The latest dialog, unless it is a progress dialog. */
	private static AlertDialog latestDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so without this filter a spinner shown
		// during a request would be taken for the answer dialog.
		return d instanceof android.app.ProgressDialog ? null : d;
	}

	@Test
	public void writeAndPublishAPrayWithAMention() throws Exception {
		// In this file the second element of Backend.signUp is what follows the @ of a mention;
		// the test checks it against getUsername.
		String friend = signUp("Mia Friend")[1];
		logIn(signUp("Pia Writer")[0]);
		PrayActivity a = Robolectric.buildActivity(PrayActivity.class).setup().get();
		AutoCompleteTextView content = (AutoCompleteTextView) a.findViewById(R.id.editTextPrayContent);

		type(content, "Pray with @" + friend);
		// Lets the delayed work started by typing run before the test polls for the suggestion
		// row.
		idle(800);
		waitFor(() -> suggestion(content, "Mia Friend") != null);
		suggestion(content, "Mia Friend").performClick();
		// Picking the suggestion must leave the text exactly as typed, with no second copy of the
		// name.
		assertEquals("Pray with @" + friend, content.getText().toString());
		type(content, " today");
		a.findViewById(R.id.actionBarSendPray).performClick();
		// Sending finishes the activity once the POST succeeds; its result intent then carries the
		// created Pray as a Parcelable.
		waitFor(a::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Pray pray = shadowOf(a).getResultIntent().getParcelableExtra("pray");
		assertEquals("Pray with @" + friend + " today", pray.getContent());
		assertEquals(friend, pray.getMentions().get(0).getUsername());
	}

	@Test
	public void aPrayThatFailsToSendStaysWithItsText() throws Exception {
		logIn(signUp("Fae Failed")[0]);
		PrayActivity a = Robolectric.buildActivity(PrayActivity.class).setup().get();
		EditText content = (EditText) a.findViewById(R.id.editTextPrayContent);
		type(content, "Pray for my friend");
		// The override lasts only for the try block, so the server fails just this one POST pray.
		try (AutoCloseable down = Backend.answer("POST", "pray", 500, "")) {
			a.findViewById(R.id.actionBarSendPray).performClick();
			// Waits for either outcome, finishing or a toast, so that a wrongly successful send
			// fails the asserts rather than hanging the poll.
			waitFor(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		}
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.requestFailed), ShadowToast.getTextOfLatestToast());
		// On failure the typed text stays in the editor, so it can be sent again.
		assertEquals("Pray for my friend", content.getText().toString());
	}

	@Test
	public void aPrayWithItsCommentsFromALink() throws Exception {
		String author = signUp("Ana Author")[0];
		long id = newPray(author, "Please pray for my exam"), earlier = newPray(author, "Please pray for my mother");
		String reader = signUp("Rob Reader")[0];
		logIn(reader);
		PrayCommentsActivity before = Robolectric.buildActivity(PrayCommentsActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.prayLink, String.valueOf(earlier))))).setup().get();
		waitFor(() -> fetched(before)); // the pray of a link opened before stays behind in the screen's class
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.prayLink, String.valueOf(id))));
		PrayCommentsActivity a = Robolectric.buildActivity(PrayCommentsActivity.class, link).setup().get();
		waitFor(() -> fetched(a));
		// Position 0 of the comments list is the pray header; comments start at position 1.
		View header = row(a, 0);
		assertEquals("Please pray for my exam", ((TextView) header.findViewById(R.id.Pray)).getText().toString());

		header.findViewById(R.id.btnPrayRepray).performClick();
		waitFor(() -> { // the server takes a comment only after the pray
			try {
				return get("pray/" + id, reader).get("prays_count").getAsInt() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		EditText comment = (EditText) a.findViewById(R.id.editTextSendComment);
		// The comment box is enabled once the reader has prayed; aCommentNeedsAPrayFirst checks
		// the disabled state before that.
		assertTrue(comment.isEnabled());
		comment.setText("Praying for you");
		a.findViewById(R.id.imageButtonSendComment).performClick();
		waitFor(() -> {
			try {
				return get("pray/" + id + "/comments", reader).getAsJsonArray("comments").size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		JsonObject pray = get("pray/" + id, reader);
		assertEquals(1, pray.get("prays_count").getAsInt());
		assertEquals("Praying for you", pray.getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());

		// Going back puts the updated Pray in the result: can_pray is now false and the new
		// comment is in its list.
		a.onBackPressed();
		Pray result = shadowOf(a).getResultIntent().getParcelableExtra("pray");
		assertFalse(result.isCan_pray());
		assertEquals("Praying for you", result.getComments().get(0).getContent());
	}

	/** Opens the author's own pray and taps the urgent button, which opens the promotion screen. */
	static PrayCommentsActivity openPromotion(long id) {
		PrayCommentsActivity a = openPray(id);
		// The urgent button does not promote in place; it starts a second PrayCommentsActivity,
		// which the test then builds from that started intent.
		row(a, 0).findViewById(R.id.buttonUrgent).performClick();
		Intent urgent = shadowOf(a).getNextStartedActivity();
		PrayCommentsActivity promotion = Robolectric.buildActivity(PrayCommentsActivity.class, urgent).setup().get();
		RadioGroup prices = (RadioGroup) promotion.findViewById(R.id.radioGroupUrgentPrice);
		// The promotion screen is ready once its three price options have been loaded into the
		// radio group.
		waitFor(() -> prices.getChildCount() == 3);
		return promotion;
	}

	@Test
	public void promoteAPrayIsDeclinedUnlessTheTestPays() throws Exception {
		String author = signUp("Uma Urgent")[0];
		long id = newPray(author, "Pray for rain on our farm");
		logIn(author);
		PrayCommentsActivity promotion = openPromotion(id);
		RadioGroup prices = (RadioGroup) promotion.findViewById(R.id.radioGroupUrgentPrice);
		assertEquals("24h for 5$", ((RadioButton) prices.getChildAt(0)).getText().toString());
		((EditText) promotion.findViewById(R.id.urgentCardNumber)).setText("4242424242424242");
		((EditText) promotion.findViewById(R.id.urgentCardMonth)).setText("12");
		((EditText) promotion.findViewById(R.id.urgentCardYear)).setText(String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 2) % 100));
		((EditText) promotion.findViewById(R.id.urgentCVC)).setText("123");
		View pay = promotion.findViewById(R.id.buttonUrgentPay);
		// With all four card fields filled, the pay button is enabled.
		assertTrue(pay.isEnabled());

		pay.performClick();
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("declined"));
		assertFalse(promotion.isFinishing());
		// A declined charge leaves the screen open and the pray still promotable on the server.
		assertTrue(get("pray/" + id, author).get("can_promote").getAsBoolean());

		// The server's static charge predicate decides each payment; it is swapped for one that
		// accepts every request, and the finally block restores the declining default so that
		// later tests are not affected.
		Class<?> payments = Backend.serverClass("Payments");
		Object decline = payments.getField("charge").get(null);
		payments.getField("charge").set(null, (Predicate<Object>) req -> true);
		try {
			// The decline dialog is dismissed first; otherwise the wait below could still find it
			// showing.
			latestDialog().dismiss();
			pay.performClick();
			waitFor(promotion::isFinishing);
		} finally {
			payments.getField("charge").set(null, decline);
		}
		Pray result = shadowOf(promotion).getResultIntent().getParcelableExtra("pray");
		// A paid promotion returns a Pray that can no longer be promoted, and the server marks it
		// urgent.
		assertFalse(result.isCan_promote());
		assertTrue(get("pray/" + id, author).get("urgent").getAsBoolean());
	}

	@Test
	public void theAuthorPraysOnThePromotionScreen() throws Exception {
		String author = signUp("Ivy Urgent")[0];
		long id = newPray(author, "Pray for our new home");
		logIn(author);
		PrayCommentsActivity promotion = openPromotion(id);
		promotion.findViewById(R.id.btnPrayRepray).performClick();
		// The button is disabled at once, before the server has confirmed, which stops a second
		// tap from sending a second pray.
		assertFalse(promotion.findViewById(R.id.btnPrayRepray).isEnabled());
		waitFor(() -> {
			try {
				return get("pray/" + id, author).get("prays_count").getAsInt() == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void aCommentNeedsAPrayFirst() throws Exception {
		String author = signUp("Al Author")[0];
		long id = newPray(author, "Pray for my brother");
		String reader = signUp("Bea Reader")[0];
		logIn(reader);
		PrayCommentsActivity a = openPray(id);
		// A reader who has not prayed cannot comment from the screen: both the box and the send
		// button start disabled.
		assertFalse(a.findViewById(R.id.editTextSendComment).isEnabled());
		assertFalse(a.findViewById(R.id.imageButtonSendComment).isEnabled());
		// The server rejects the same comment sent directly, answering with an empty body and
		// storing nothing.
		assertEquals("", post(API + "pray/" + id + "/comment", "token", reader, "content", "Hi"));
		assertEquals(0, get("pray/" + id + "/comments", reader).getAsJsonArray("comments").size());
	}

	@Test
	public void onlyTheAuthorDeletesAndThanks() throws Exception {
		String author = signUp("Oli Owner")[0];
		long id = newPray(author, "Pray for a new job");
		String reader = signUp("Ned Neighbour")[0];
		// The reader prays and comments through the API directly, since only the resulting rows
		// matter here.
		post(API + "pray/pray", "token", reader, "pray_id", String.valueOf(id));
		post(API + "pray/" + id + "/comment", "token", reader, "content", "Good luck");
		// A comment that asks to mark the pray solved is refused from a non-author, with an empty
		// reply.
		assertEquals("", post(API + "pray/" + id + "/comment", "token", reader, "content", "Solved?", "solved", "1"));

		logIn(reader);
		PrayCommentsActivity other = openPray(id);
		row(other, 0).findViewById(R.id.chevron).performClick();
		// A reader's header menu has three entries, the author's only one; the poke layout shows
		// only for a reader, and thanking a comment only for the author.
		assertEquals(3, latestDialog().getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, row(other, 0).findViewById(R.id.layoutPraysPoke).getVisibility());
		assertEquals(View.GONE, row(other, 1).findViewById(R.id.buttonThankComment).getVisibility());

		logIn(author);
		// The author also prays before opening the screen, so both counts are on the server when
		// the rows are drawn.
		post(API + "pray/pray", "token", author, "pray_id", String.valueOf(id));
		PrayCommentsActivity mine = openPray(id);
		row(mine, 0).findViewById(R.id.chevron).performClick();
		assertEquals(1, latestDialog().getListView().getAdapter().getCount());
		assertEquals(View.GONE, row(mine, 0).findViewById(R.id.layoutPraysPoke).getVisibility());
		row(mine, 1).findViewById(R.id.buttonThankComment).performClick();
		// Thanking disables the button at once; the poll then waits for the server to record
		// is_thanked.
		assertFalse(row(mine, 1).findViewById(R.id.buttonThankComment).isEnabled());
		waitFor(() -> {
			try {
				return get("pray/" + id + "/comments", author).getAsJsonArray("comments").get(0).getAsJsonObject().get("is_thanked").getAsBoolean();
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void aFailedDeleteKeepsThePray() throws Exception {
		String author = signUp("Del Failed")[0];
		long id = newPray(author, "Pray for my garden");
		logIn(author);
		PrayCommentsActivity a = openPray(id);
		// Fails only DELETE on the pray's delete route while the menu's first item is chosen, so
		// the delete is attempted and refused.
		try (AutoCloseable down = Backend.answer("DELETE", "pray/{id}/delete", 500, "")) {
			row(a, 0).findViewById(R.id.chevron).performClick();
			shadowOf(latestDialog()).clickOnItem(0);
			waitFor(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		}
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.requestFailed), ShadowToast.getTextOfLatestToast());
		// The pray is still on the server with its content unchanged.
		assertEquals("Pray for my garden", get("pray/" + id, author).get("content").getAsString());
	}

	@Test
	public void mentionsAreLookedUpFromThreeCharacters() throws Exception {
		String friend = signUp("Lou Lookup")[1];
		logIn(signUp("Max Mention")[0]);
		PrayActivity a = Robolectric.buildActivity(PrayActivity.class).setup().get();
		AutoCompleteTextView content = (AutoCompleteTextView) a.findViewById(R.id.editTextPrayContent);

		// Types only the first two characters of the username after the @.
		type(content, "Hi @" + friend.substring(0, 2));
		idle(800);
		// The real-time sleep gives work off the main thread a chance to finish; the extra idle
		// then delivers anything it posted back, so a missing suggestion really means no lookup
		// happened.
		Thread.sleep(300);
		idle(100);
		assertEquals(null, suggestion(content, "Lou Lookup"));
		// Typing the rest of the username crosses the three-character mark, and the suggestion
		// must then appear.
		type(content, friend.substring(2));
		idle(800);
		waitFor(() -> suggestion(content, "Lou Lookup") != null);
	}

	/** The row of the mention suggestions that shows this name, or null. */
	private static View suggestion(AutoCompleteTextView content, String name) {
		// The adapter is null until the first lookup; the loop condition then returns null rather
		// than failing.
		ListAdapter adapter = content.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			if (name.equals(((TextView) row.findViewById(R.id.followingTextName)).getText().toString()))
				return row;
		}
		return null;
	}
}
