/*
 * Builds a prayer-promotion payment panel: it loads promotion price options for one prayer from
 * the backend, shows them as radio buttons, and submits the chosen option by card or PayPal. The
 * constructor inflates the layout, wires watchers on the card, month, year and CVV fields into one
 * shared Card validator that toggles the pay button, and starts GetUrgentPrices. That task fills
 * currency, options, times, prices and any saved card, then builds the radio buttons that set
 * optionSelected. SendPayment posts optionSelected and currency and handles the reply. The Context
 * passed in must be a PrayCommentsActivity, since both tasks cast it to one.
 */
package com.velriza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.payments.Card;
import com.velriza.payments.PmtWithPayPalActivity;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Not a View itself; callers add the layout returned by getView to their own hierarchy.
 */
public class UrgentPrayView {

	/**
	 * Holds an option value from options, not a radio index; it is 0 until prices load, then
	 * options[0], then whichever option is tapped.
	 */
	private int optionSelected = 0;

	/**
	 * Codes sent as payment_method; SendPayment also compares against them to pick how to read the
	 * reply.
	 */
	private final String PAYPAL = "pp";
	private final String CREDIT_CARD = "cc";

	private Context mContext;

	/**
	 * Used in both request URLs; changing it later affects only requests started afterwards.
	 */
	private long prayId;
	private LayoutInflater mInflater;
	private LinearLayout linearLayoutUrgentParent;
	private RadioGroup radioGroupUrgentPrice;
	private LinearLayout linearLayoutUrgentPayment;
	private LinearLayout linearLayoutUrgentPayButton;
	private ProgressBar progressBarUrgent;
	private EditText card, month, year, cvv;
	private TextView textUrgentCard;
	private LinearLayout linearLayoutPayPal;
	private Button buttonUrgentPay;

	/**
	 * Shared by all four field watchers: each one updates its own part, then validateCard decides
	 * whether the pay button is enabled.
	 */
	private Card cardValidator;
	/**
	 * options, times and prices are parallel arrays indexed by radio button id.
	 */
	private int[] options;
	private int[] times;
	private int[] prices;
	private String currency;
	/**
	 * The server's "cc" string; when set, the manual card form is hidden and no card fields are
	 * posted.
	 */
	private String creditCardSaved;
	private Pray pray;

	/**
	 * amount and type are read only by the PayPal analytics event.
	 */
	private String amount;
	private String type;

	public UrgentPrayView(Context context, Pray pr) {
		mContext = context;
		pray = pr;
		prayId = pr.getId();
		mInflater = LayoutInflater.from(context);
		linearLayoutUrgentParent = (LinearLayout) mInflater.inflate(R.layout.urgent_view, null);
		radioGroupUrgentPrice = (RadioGroup) linearLayoutUrgentParent.findViewById(R.id.radioGroupUrgentPrice);
		linearLayoutUrgentPayment = (LinearLayout) linearLayoutUrgentParent.findViewById(R.id.linearLayoutUrgentPayment);
		linearLayoutUrgentPayButton = (LinearLayout) linearLayoutUrgentParent.findViewById(R.id.linearLayoutUrgentPay);
		progressBarUrgent = (ProgressBar) linearLayoutUrgentParent.findViewById(R.id.progressBarUrgent);

		card = (EditText) linearLayoutUrgentParent.findViewById(R.id.urgentCardNumber);
		month = (EditText) linearLayoutUrgentParent.findViewById(R.id.urgentCardMonth);
		year = (EditText) linearLayoutUrgentParent.findViewById(R.id.urgentCardYear);
		cvv = (EditText) linearLayoutUrgentParent.findViewById(R.id.urgentCVC);
		textUrgentCard = (TextView) linearLayoutUrgentParent.findViewById(R.id.textUrgentCard);
		
		linearLayoutPayPal = (LinearLayout) linearLayoutUrgentParent.findViewById(R.id.linearLayoutUrgentPaypal);
		linearLayoutPayPal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The PayPal path starts the payment at once, with no card check.
				Connection.executeAsyncTask(new SendPayment(PAYPAL));
			}
		});
		
		buttonUrgentPay = (Button) linearLayoutUrgentParent.findViewById(R.id.buttonUrgentPay);
		// Starts disabled; only a passing validateCard or a saved card enables it.
		buttonUrgentPay.setEnabled(false);

		cardValidator = new Card(null, null, null);

		card.addTextChangedListener(new TextWatcher() {

			// Captured before each edit so afterTextChanged can tell a deletion from an insertion
			// and whether the old text ended in a separator.
			private int lastLength = 0;
			private boolean lastCharIsSpace = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				lastLength = s.length();
				try {
					// Empty text is skipped so charAt is never called with -1; lastCharIsSpace
					// then keeps its previous value.
					if(s.length() > 0)
						lastCharIsSpace = s.charAt(s.length()-1) == ' ';
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				try {
					if (s.length() > 0) {

						card.setTextColor(Color.parseColor("#000000"));
						// Spaces are stripped so the validator sees digits only.
						cardValidator.setNumber((card.getText().toString()).replaceAll(" ", ""));
						InputFilter[] filters = new InputFilter[1];
						// The length limit is recomputed on every edit from the validator's
						// current number, and it applies to the displayed text.
						filters[0] = new InputFilter.LengthFilter(cardValidator.getMaxLength());
						card.setFilters(filters);

						if(cardValidator.validateCard()) {
							buttonUrgentPay.setEnabled(true);
						} else
							buttonUrgentPay.setEnabled(false);
						// insert a group separator while typing, drop it again when deleting past it
						if(!lastCharIsSpace && s.charAt(s.length()-1) != ' ' && cardValidator.shouldAddSpace()) {
							// setText re-enters this watcher, but then the last char is the new
							// space, so no second space is added; setSelection puts the cursor
							// back at the end.
							card.setText(card.getText() + " ");
							card.setSelection(card.getText().length());
						}
						// Example: backspacing the space of "4111 " gives "4111" with
						// lastCharIsSpace true, so this trims it to "411", removing the digit
						// before the separator too.
						if(lastLength > s.length() && lastCharIsSpace) {
							s.delete(s.length()-1, s.length());
						}

						// A complete valid number moves focus to the month field.
						if (cardValidator.validateNumber()) {
							month.requestFocus();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}

		});

		// On leaving the field the number is checked again, and an invalid one is recolored.
		card.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(!hasFocus) {

					cardValidator.setNumber((card.getText().toString()).replaceAll(" ", ""));
					if(!cardValidator.validateNumber()) {
						card.setTextColor(Color.parseColor("#eb0000"));
					}
					if(cardValidator.validateCard()) {
						buttonUrgentPay.setEnabled(true);
					} else
						buttonUrgentPay.setEnabled(false);
				}

			}
		});

		month.addTextChangedListener(new TextWatcher() {

			private int lastLength = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				lastLength = s.length();
			}

			@Override
			public void afterTextChanged(Editable s) {

				month.setTextColor(Color.parseColor("#000000"));
				// n stays 0 when the field is empty or not a number, so the validator receives
				// month 0.
				int n = 0;
				if(s.length() > 0){

					try{
						n = Integer.parseInt(s.toString());
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}

				cardValidator.setExpMonth(n);

				if(cardValidator.validateCard()) {
					buttonUrgentPay.setEnabled(true);
				} else
					buttonUrgentPay.setEnabled(false);
				
				// Two digits and a valid month jump to year; clearing the field by deletion goes
				// back to card; two invalid digits are recolored.
				if(s.length() == 2 && cardValidator.validateExpMonth()) {
					year.requestFocus();
				} else if(lastLength > s.length() && s.length() == 0){
					card.requestFocus();
				} else if(s.length() == 2) {
					//not valid
					month.setTextColor(Color.parseColor("#ab0000"));
				}

			}

		});

		year.addTextChangedListener(new TextWatcher() {

			private int lastLength = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				// Stores count, the number of characters about to be replaced, not the text
				// length.
				lastLength = count;
			}

			@Override
			public void afterTextChanged(Editable s) {

				year.setTextColor(Color.parseColor("#000000"));
				int n = 0;
				if(s.length() > 0){

					try{
						n = Integer.parseInt(s.toString());
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}

				cardValidator.setExpYear(n);

				if(cardValidator.validateCard()) {
					buttonUrgentPay.setEnabled(true);
				} else
					buttonUrgentPay.setEnabled(false);
				
				if(!cardValidator.validateExpYear() && s.length() == 2) 
					year.setTextColor(Color.parseColor("#ab0000"));
				
				// Backspacing the only digit gives count 1 and length 0, so focus returns to
				// month.
				if(lastLength > s.length() && s.length() == 0){
					month.requestFocus();
				}
				// Runs on every edit, so focus moves to CVV whenever the number and expiry both
				// pass.
				if(cardValidator.validateNumber() && cardValidator.validateExpiryDate()) {
					cvv.requestFocus();
				}
			}

		});

		cvv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				cvv.setTextColor(Color.parseColor("#000000"));

				// Passed as text, so leading zeros are kept.
				final String cvvString = cvv.getText().toString();
				cardValidator.setCvv(cvvString);
				if(cardValidator.validateCard()) {
					buttonUrgentPay.setEnabled(true);
				} else
					buttonUrgentPay.setEnabled(false);

			}

		});

		buttonUrgentPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A valid typed card or a non-empty saved card is required; otherwise the tap does
				// nothing.
				if (cardValidator.validateCard() || (creditCardSaved != null && creditCardSaved.length() > 0)) {
					Connection.executeAsyncTask(new SendPayment(CREDIT_CARD));
					Amplitude.logEvent("Did enter valid credit card for pray promotion");
				}
			}
		});

		// Started from the constructor, so it uses the prayId passed in here.
		Connection.executeAsyncTask(new GetUrgentPrices());
	}

	/**
	 * Only requests started after this call use the new id.
	 */
	public void setPrayId(long pId) {
		prayId = pId;
	}

	public View getView() {
		return linearLayoutUrgentParent;
	}

	private class GetUrgentPrices extends AsyncTask<String, Void, String> {

		/**
		 * Hides the form while prices load; onPostExecute shows it again.
		 */
		protected void onPreExecute() {
			progressBarUrgent.setVisibility(View.VISIBLE);
			linearLayoutUrgentPayment.setVisibility(View.GONE);
			radioGroupUrgentPrice.setVisibility(View.GONE);
			linearLayoutUrgentPayButton.setVisibility(View.GONE);
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... arg0) {
			try {

				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				String token = pref.getString("Token", "");
				// The device locale supplies a default currency; Currency.getInstance throws for a
				// locale without a country, which the catch turns into a null result.
				currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
				String url = "https://api.app-backend.example/pray/" + prayId + "/promote-quantities?token=" + token + "&currency=" + currency;

				// The token travels in the query string here, while SendPayment posts it in the
				// body.
				String result = Connection.getURLContent(url, null);
				parseResult(result);
				
				return result;
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String res) {
			try {
				progressBarUrgent.setVisibility(View.GONE);
				linearLayoutUrgentPayment.setVisibility(View.VISIBLE);
				radioGroupUrgentPrice.setVisibility(View.VISIBLE);
				linearLayoutUrgentPayButton.setVisibility(View.VISIBLE);
				// A null result, from any failure, still shows the sections but adds no price
				// buttons.
				if (res != null) {
					parseResult(res);
					addButtons();
				}
				((PrayCommentsActivity) mContext).scrollToUrgent();
			} catch (Exception e) { e.printStackTrace(); }
			super.onPostExecute(res);
		}

		/**
		 * Each key is optional and a missing one leaves the field unchanged; a JSON error stops
		 * parsing, keeping the arrays already filled.
		 */
		private void parseResult(String res) {
			try {
				JSONObject resultJSON = new JSONObject(res);
				if (resultJSON.has("currency_code"))
					currency = resultJSON.getString("currency_code");

				if (resultJSON.has("options")) {
					JSONArray jarray = resultJSON.getJSONArray("options");
					options = new int[jarray.length()];
					for (int i = 0; i<jarray.length(); i++) {
						options[i] = jarray.getInt(i);
					}
				}
				if (resultJSON.has("times")) {
					JSONArray jarray = resultJSON.getJSONArray("times");
					times = new int[jarray.length()];
					for (int i = 0; i<jarray.length(); i++) {
						times[i] = jarray.getInt(i);
					}
				}
				if (resultJSON.has("prices")) {
					JSONArray jarray = resultJSON.getJSONArray("prices");
					prices = new int[jarray.length()];
					for (int i = 0; i<jarray.length(); i++) {
						prices[i] = jarray.getInt(i);
					}
				}
				if (resultJSON.has("cc")) {
					creditCardSaved = resultJSON.getString("cc");
				}

			} catch (Exception e) { e.printStackTrace(); }
		}
		
		private void addButtons() {

			// All three arrays must be non-empty; otherwise no buttons are added and
			// optionSelected stays as it was.
			if (times != null && times.length > 0 && prices != null && prices.length > 0 && options != null && options.length > 0) {
				optionSelected = options[0];
				// With a saved card the typed form is hidden and the button enabled at once.
				if (creditCardSaved != null) {
					linearLayoutUrgentPayment.setVisibility(View.GONE);
					
					
					textUrgentCard.setText(creditCardSaved);
					buttonUrgentPay.setEnabled(true);
					
				}
				

				for (int i = 0; i<times.length; i++) {
					RadioButton radioBt = (RadioButton) mInflater.inflate(R.layout.urgent_price_item, null);
					// The id equals the index, so checkedId in the listener indexes options and
					// prices directly; tapping the second button gives options[1] and prices[1].
					radioBt.setId(i);
					// For times 24 and price 5 the arguments are "24h" and "5" followed by the
					// currency's symbol.
					radioBt.setText(mContext.getString(R.string.urgentPrices, times[i] + "h", prices[i] + Currency.getInstance(currency).getSymbol()));
					// Checked before the listener is attached, so no analytics event fires for the
					// default choice.
					if (i==0)
						radioBt.setChecked(true);
					radioGroupUrgentPrice.addView(radioBt);
				}
				buttonUrgentPay.setText(mContext.getString(R.string.urgentButton, prices[0] + Currency.getInstance(currency).getSymbol()));
				radioGroupUrgentPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						try {
							optionSelected = options[checkedId];
							buttonUrgentPay.setText(mContext.getString(R.string.urgentButton, prices[checkedId] + Currency.getInstance(currency).getSymbol()));
							// Analytics records the button label, not the option value.
							JSONObject params = new JSONObject().put("option", buttonUrgentPay.getText().toString());
							Amplitude.logEvent("Taps on promotion option", params);
						} catch (Exception e) { e.printStackTrace(); }

					}
				});
			}
		}
	}

	private class SendPayment extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;
		private String paymentType;

		public SendPayment(String payment) {
			paymentType = payment;
		}

		protected void onPreExecute() {

			// Not cancelable so the user waits for the reply; show is guarded because it can throw
			// if the activity is no longer running.
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(mContext.getString(R.string.fastLogin));
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (Exception e) { e.printStackTrace(); }
			super.onPreExecute();
		};
		
		@Override
		protected String doInBackground(String... arg0) {
			try {

				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("token", pref.getString("Token", ""));
				postData.put("option", String.valueOf(optionSelected));
				// String.valueOf turns a currency never set into the text "null".
				postData.put("currency", String.valueOf(currency));
				postData.put("payment_method", paymentType);
				
				// Card fields go only with a card payment and no saved card; cc_date joins plain
				// ints, so month 3 and year 27 give "3/27" with no zero padding.
				if (paymentType.equals(CREDIT_CARD) && creditCardSaved == null) {
					postData.put("cc_number", cardValidator.getNumber());
					postData.put("cc_date", cardValidator.getExpMonth() + "/" + cardValidator.getExpYear());
					postData.put("cc_cvc", cardValidator.getCvv());
				}
				
				String url = "https://api.app-backend.example/pray/" + prayId + "/promote";
				String result = Connection.postMethod(url, postData, "POST", pref);
				return result;
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(String res) {
			
			try {
				// Dismissed before any outcome dialog is shown.
				progressDialog.dismiss();
			} catch(Exception e) { e.printStackTrace(); }
			if (res != null && res.length() > 0) {
				if (paymentType.equals(CREDIT_CARD)) {
					JSONObject object;
					try {
						// A body that is not JSON shows the failure dialog with the raw response
						// and returns early, still calling super.
						object = new JSONObject(res);
					} catch (Exception e1) {
						e1.printStackTrace();
						PmtWithPayPalActivity.showEndDialog(false, (Activity)mContext, res);
						super.onPostExecute(res);
						return;
					}
					JSONObject json = new JSONObject();
					try {
						// Only status "OK" counts as success; the prayer is marked as no longer
						// promotable and the activity is told through setIntent.
						if (object.has("status") && object.getString("status").equals("OK")) {
							PmtWithPayPalActivity.showEndDialog(true, (Activity)mContext, "");
							json.put("status", "OK");
							pray.setCan_promote(false);
							
							((PrayCommentsActivity) mContext).setIntent();
							Amplitude.logEvent("Credit Card payment success for pray promotion", json);
						} else {
							PmtWithPayPalActivity.showEndDialog(false, (Activity)mContext, res);
							json.put("status", "ERROR");
							json.put("result", res);
							Amplitude.logEvent("Credit Card payment error for pray promotion", json);
						}
					} catch (Exception e) { }
				} else if (paymentType.equals(PAYPAL)) {
					String url = null;
					try {
						JSONObject json = new JSONObject(res);
						// PayPal needs both status "OK" and a url to continue. Anything else leaves
						// url null, and the failure dialog below.
						if (json.has("status") && json.getString("status").equals("OK") && json.has("url")) {
							url = json.getString("url");
						}
					} catch (Exception e) { e.printStackTrace();} 
					// The checkout page opens in PmtWithPayPalActivity; its result returns to
					// PrayCommentsActivity under request code 105.
					if (url != null) {
						Intent intent = new Intent(mContext, PmtWithPayPalActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("promote", true);
						((PrayCommentsActivity) mContext).startActivityForResult(intent, 105);
						JSONObject json = new JSONObject();
						try {
							json.put("amount", amount);
							json.put("currency", currency);
							json.put("type", type);
						} catch (Exception e) { }
						Amplitude.logEvent("Taps on pay promoted pay with PayPal", json);
					} else {
						PmtWithPayPalActivity.showEndDialog(false, (Activity)mContext, "");
					}
				}
			} else {
				// A null or empty reply from the server means failure for both payment methods.
				PmtWithPayPalActivity.showEndDialog(false, (Activity)mContext, "");
			}

			super.onPostExecute(res);
		}

	}

}
