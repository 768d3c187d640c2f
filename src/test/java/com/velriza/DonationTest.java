/*
 * Drives the donation and promotion payment screens under Robolectric. The first step passes
 * amount, currency and recurrence to the card screen in extras. The card tests sign a user in,
 * type the card as a person would, and wait past the progress dialog to the final dialog. One test
 * swaps the charge predicate on the backend's own Payments class to force an approval. The
 * promotion tests open a pray's promotion screen through PrayTest.openPromotion and override the
 * promote route with Backend.answer. cardRules calls the Card checks directly.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.velriza.net.Connection;
import com.velriza.payments.Card;
import com.velriza.payments.PmtStepOneActivity;
import com.velriza.payments.PmtWithBrainTreeActivity;
import com.velriza.payments.PmtWithPayPalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The donate flow, the card form against the billing stand-in, a PayPal promotion and the card rules. */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {
	/**
	 * Same clean-up as the chat tests: background tasks end inside their own test and the database
	 * helper is released.
	 */
	@After
	public void settle() {
		Backend.settle();
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The current year modulo 100; expiry years are built from it so that the cards stay valid or
	 * expired relative to today.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) % 100;

	@Test
	public void chooseADonationThenTheCardForm() {
		PmtStepOneActivity act = Robolectric.buildActivity(PmtStepOneActivity.class).setup().get();
		((EditText) act.findViewById(R.id.pmtAmount)).setText("10");
		((Spinner) act.findViewById(R.id.pmtCurrency)).setSelection(1);
		((CheckBox) act.findViewById(R.id.pmtRecurrent)).setChecked(true);
		// Amount 10, spinner index 1 and the recurring box checked.
		act.findViewById(R.id.buttonPmtNext).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(PmtWithBrainTreeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10", next.getStringExtra("amount"));
		// Spinner index 1 arrives as EUR, and the checked box as type "YES".
		assertEquals("EUR", next.getStringExtra("currency"));
		assertEquals("YES", next.getStringExtra("type"));
		// The first step ends with RESULT_OK when it moves on.
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
	}

	/** Fills the card form as typed and taps Donate; returns the dialog it ends with. */
	private AlertDialog donate() throws Exception {
		// A fresh user is signed in, so the card screen pays as that user.
		Backend.logIn(Backend.signUp("dan")[0]);
		PmtWithBrainTreeActivity act = Robolectric.buildActivity(PmtWithBrainTreeActivity.class, new Intent(ctx, PmtWithBrainTreeActivity.class)
				.putExtra("type", "NO").putExtra("currency", "USD").putExtra("amount", "5")).setup().get();
		EditText card = act.findViewById(R.id.pmtCardNumber);
		// Typed one character at a time so that the form's formatting inserts a space after each
		// group of four, as the assert shows.
		for (char c : "4111111111111111".toCharArray())
			card.append(String.valueOf(c));
		assertEquals("4111 1111 1111 1111", card.getText().toString());
		((EditText) act.findViewById(R.id.pmtCardMonth)).setText("12");
		((EditText) act.findViewById(R.id.pmtCardYear)).setText(String.valueOf(YEAR + 1));
		Button donate = act.findViewById(R.id.buttonPmtDonate);
		// Donate stays disabled until the CVV is filled as well.
		assertFalse(donate.isEnabled());
		((EditText) act.findViewById(R.id.pmtCVV)).setText("123");
		assertTrue(donate.isEnabled());
		donate.performClick();
		// Waits past the progress dialog to the dialog the payment ends with.
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theBillingServiceDeclines() throws Exception {
		// With the default charge the payment is declined, so the error dialog names the decline.
		AlertDialog dialog = donate();
		assertEquals(ctx.getString(R.string.pmtErrorTitle), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("declined"));
	}

	@Test
	public void aPaidDonationMakesTheUserASubscriber() throws Exception {
		// Payments lives in the backend's own class loader; its charge is replaced by an
		// always-true predicate and restored in finally, so the other tests still get declines.
		Field charge = Backend.serverClass("Payments").getField("charge");
		Object decline = charge.get(null);
		charge.set(null, (Predicate<Object>) req -> true);
		try {
			AlertDialog dialog = donate();
			assertEquals(ctx.getString(R.string.pmtSuccessTitle), shadowOf(dialog).getTitle().toString());
		} finally {
			charge.set(null, decline);
		}
		// The token logIn stored in the default preferences identifies the user who paid.
		String token = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getString("Token", null);
		assertTrue(JsonParser.parseString(Connection.getURLContent("https://api.velriza.net/user?token=" + token, null))
				.getAsJsonObject().get("subscriber").getAsBoolean());
	}

	@Test
	public void aPayPalPromotionEndsDeclined() throws Exception {
		PrayCommentsActivity promotion = PrayTest.openPromotion(Backend.newPray(Backend.signIn("Pat Paypal"), "Pray for my sister's recovery"));
		while (shadowOf(promotion).getNextStartedActivityForResult() != null) ; // the screens opened on the way here
		promotion.findViewById(R.id.linearLayoutUrgentPaypal).performClick();
		// The payment screen starts asynchronously, after the promotion call answers.
		Backend.waitFor(() -> shadowOf(promotion).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(promotion).getNextStartedActivityForResult();
		// 105 is the request code the promotion screen starts the payment screen with.
		assertEquals(105, started.requestCode);
		PmtWithPayPalActivity act = Robolectric.buildActivity(PmtWithPayPalActivity.class, started.intent).setup().get();
		// The web view is the content view's only child.
		WebView web = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric's WebView loads nothing: the test goes where the checkout page leads, as the page would.
		Matcher back = Pattern.compile("href=\"([^\"]+)\"").matcher(Connection.getURLContent(shadowOf(web).getLastLoadedUrl(), null));
		assertTrue(back.find());
		// The link is given to the screen's WebViewClient as a navigation; true means the client
		// took it over.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back.group(1)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The error message carries the status DECLINED.
		assertEquals(ctx.getString(R.string.pmtError, "DECLINED"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		act.onBackPressed();
		assertTrue(act.isFinishing());
		// After the payment screen is closed, its result is handed back by hand; the promotion
		// screen stays open with the PayPal option shown again.
		shadowOf(promotion).receiveResult(started.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		assertFalse(promotion.isFinishing());
		assertTrue(promotion.findViewById(R.id.linearLayoutUrgentPaypal).isShown());

		// A PayPal start the server refuses ends in one failure dialog.
		try (AutoCloseable refused = Backend.answer("POST", "pray/{id}/promote", 200, "{\"status\":\"ERROR\"}")) {
			// Counted before and after, so a second dialog for the same failure would fail the
			// equality check.
			long before = failureDialogs();
			promotion.findViewById(R.id.linearLayoutUrgentPaypal).performClick();
			Backend.waitFor(() -> failureDialogs() > before);
			assertEquals(before + 1, failureDialogs());
		}
	}

	private long failureDialogs() {
		// Counts every shown AlertDialog titled with the error title; String.valueOf keeps a null
		// title from throwing.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& ctx.getString(R.string.pmtErrorTitle).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
	}

	@Test
	public void aCardPromotionAnsweredWithAPageEndsInTheFailureDialog() throws Exception {
		PrayCommentsActivity promotion = PrayTest.openPromotion(Backend.newPray(Backend.signIn("Cara Card"), "Pray for my exams"));
		((EditText) promotion.findViewById(R.id.urgentCardNumber)).setText("4242424242424242");
		((EditText) promotion.findViewById(R.id.urgentCardMonth)).setText("12");
		((EditText) promotion.findViewById(R.id.urgentCardYear)).setText(String.valueOf(YEAR + 2));
		((EditText) promotion.findViewById(R.id.urgentCVC)).setText("123");
		// The promote route answers with an HTML page instead of JSON until the try block ends.
		try (AutoCloseable page = Backend.answer("POST", "pray/{id}/promote", 200, "<html><body>Service unavailable</body></html>")) {
			promotion.findViewById(R.id.buttonUrgentPay).performClick();
			Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		}
		assertEquals(ctx.getString(R.string.pmtErrorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The promotion screen stays open after the failure.
		assertFalse(promotion.isFinishing());
	}

	private static Card card(String number, int month, int year, String cvv) {
		// Card is built with three nulls and then given its fields one by one.
		Card c = new Card(null, null, null);
		c.setNumber(number);
		c.setExpMonth(month);
		c.setExpYear(year);
		c.setCvv(cvv);
		return c;
	}

	@Test
	public void cardRules() {
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// A card expiring this month and year still passes.
		assertTrue(card("4111111111111111", month, YEAR, "123").validateCard());
		// A 15-digit number with a four-digit CVV passes, while the same CVV length fails on the
		// 16-digit card below.
		assertTrue(card("378282246310005", 1, YEAR + 1, "1234").validateCard());
		assertFalse(card("4111111111111112", 1, YEAR + 1, "123").validateNumber()); // check digit
		assertFalse(card("411111111111111", 1, YEAR + 1, "123").validateNumber()); // length
		assertFalse(card("4111111111111111", 13, YEAR + 1, "123").validateExpMonth());
		assertFalse(card("4111111111111111", 12, YEAR - 1, "123").validateExpYear());
		// Skipped in January, where month - 1 would be 0 and fail on the month range, not on the
		// expiry date.
		if (month > 1)
			assertFalse(card("4111111111111111", month - 1, YEAR, "123").validateExpiryDate());
		assertFalse(card("4111111111111111", 1, YEAR + 1, "1234").validateCard()); // CVV length
		assertFalse(card("378282246310005", 1, YEAR + 1, "123").validateCard());
		// 19 is 16 digits plus 3 spaces; 17 is 15 digits plus 2 spaces.
		assertEquals(19, card("4111", 1, YEAR, "").getMaxLength());
		assertEquals(17, card("3782", 1, YEAR, "").getMaxLength());
		// For this number no space is due after six characters, but one is due after ten.
		assertFalse(card("378282", 1, YEAR, "").shouldAddSpace());
		assertTrue(card("3782822463", 1, YEAR, "").shouldAddSpace());
	}
}
