/*
 * Collects a card number, expiry month and year, and security code for a donation. Each field's
 * text watcher writes its value into one shared Card validator, recolors the text, and enables the
 * donate button only while validateCard accepts the whole card. The watchers also move focus
 * forward when a field is complete and back when it is emptied. A tap on the button starts a
 * background task that posts the card data with the amount, currency and stored user id. The reply
 * then decides between a success and an error dialog, and an analytics event is logged.
 */
package com.velriza.payments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.amplitude.api.Amplitude;
import com.velriza.R;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;

import java.util.HashMap;

import org.json.JSONObject;

public class PmtWithBrainTreeActivity extends AppCompatActivity {
    /**
     * One validator shared by all four field watchers, the focus listener, the button and the
     * upload task, so each validateCard call sees whatever each watcher last wrote.
     */
    private Card cardValidator;
    private EditText card, month, year, cvv;
    private Button buttonDonate;
    /**
     * Copied from the launching intent in onCreate; only a type equal to YES adds the recurring
     * flag to the request.
     */
    private String type, currency, amount;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // On HONEYCOMB and later, view creation goes to the default implementation; below it,
        // returning null leaves inflation to the inflater's own fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.pmtStepThreeButtonCredit);
        setContentView(R.layout.activity_pmt_with_braintree);
        type = getIntent().getStringExtra("type");
        currency = getIntent().getStringExtra("currency");
        amount = getIntent().getStringExtra("amount");
        // Created before any listener is attached, since every watcher below reads it.
        cardValidator = new Card(null, null, null);

        card = (EditText) findViewById(R.id.pmtCardNumber);
        card.addTextChangedListener(new TextWatcher() {
            // Both values are captured in beforeTextChanged so afterTextChanged can tell a
            // deletion from an insertion and know whether the text ended in a separator space.
            private int lastLength = 0;
            private boolean lastCharIsSpace = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                this.lastLength = charSequence.length();
                try {
                    if(charSequence.length() > 0) {
                        this.lastCharIsSpace = charSequence.charAt(charSequence.length() - 1) == ' ';
                    }
                } catch(Exception e) {e.printStackTrace();}
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(s.length() > 0) {
                        card.setTextColor(Color.parseColor("#000000"));
                        // Spaces are stripped before the number reaches the validator, so
                        // separators never count as digits; the length filter is then reset from
                        // getMaxLength for the number typed so far.
                        cardValidator.setNumber(card.getText().toString().replaceAll(" ", ""));
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(cardValidator.getMaxLength());
                        card.setFilters(filterArray);

                        if (cardValidator.validateCard()) buttonDonate.setEnabled(true);
                        else buttonDonate.setEnabled(false);

                        // Insert a space between digit groups while typing, and drop it again on backspace
                        if (lastCharIsSpace == false && s.charAt(s.length() - 1) != ' ' && cardValidator.shouldAddSpace()) {
                            // setText re-enters this watcher, but on that pass the last character
                            // is the new space, so the append condition fails and no second space
                            // is added; the cursor is then moved to the end.
                            card.setText(card.getText() + " ");
                            card.setSelection(card.getText().length());
                        }
                        // Example: the text "4111 " shrinks to "4111" on backspace, the previous
                        // last character was a space, so one more character is deleted, leaving
                        // "411".
                        if (this.lastLength > s.length() && lastCharIsSpace == true) {
                            s.delete(s.length() - 1, s.length());
                        }
                        // Once the number alone is accepted, typing continues in the month field.
                        if (cardValidator.validateNumber() == true) {
                            month.requestFocus();
                        }
                    }
                } catch(Exception e) {e.printStackTrace();}
            }
        });
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field re-checks the number without spaces and marks a rejected one
                // red, since the watcher only runs on edits.
                if(hasFocus == false) {
                    cardValidator.setNumber(card.getText().toString().replaceAll(" ", ""));
                    if(cardValidator.validateNumber() == false) {
                        card.setTextColor(Color.parseColor("#eb0000"));
                    }
                    if (cardValidator.validateCard()) buttonDonate.setEnabled(true);
                    else buttonDonate.setEnabled(false);
                }
            }
        });

        month = (EditText) findViewById(R.id.pmtCardMonth);
        month.addTextChangedListener(new TextWatcher() {
            private int lastLength = 0;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                this.lastLength = charSequence.length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                month.setTextColor(Color.parseColor("#000000"));
                // An empty or non-numeric entry reaches the validator as month 0, so the previous
                // month never lingers in it.
                int parsedMonth = 0;
                if(s.length() > 0) {
                    try {
                        parsedMonth = Integer.parseInt(s.toString());
                    } catch(Exception e) {e.printStackTrace();}
                }
                cardValidator.setExpMonth(parsedMonth);

                if(cardValidator.validateCard()) buttonDonate.setEnabled(true);
                else buttonDonate.setEnabled(false);
                // Focus advances only at two digits that validateExpMonth accepts. Deleting down
                // to an empty field goes back to the number. Any other two-digit entry stays put
                // in a darker red; for example, "13" stays here colored if the validator rejects
                // it.
                if(s.length() == 2 && cardValidator.validateExpMonth()) year.requestFocus();
                else if(this.lastLength > s.length() && s.length() == 0) card.requestFocus();
                else if(s.length() == 2) month.setTextColor(Color.parseColor("#ab0000"));
            }
        });

        year = (EditText) findViewById(R.id.pmtCardYear);
        year.addTextChangedListener(new TextWatcher() {
            private int lastLength = 0;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                this.lastLength = count;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                year.setTextColor(Color.parseColor("#000000"));
                // As with the month, an empty or non-numeric year is passed on as 0.
                int parsedYear = 0;
                if(s.length() > 0) {
                    try {
                        parsedYear = Integer.parseInt(s.toString());
                    } catch(Exception e) {e.printStackTrace();}
                }
                cardValidator.setExpYear(parsedYear);

                if(cardValidator.validateCard()) buttonDonate.setEnabled(true);
                else buttonDonate.setEnabled(false);
                // Only a complete two-digit year is colored as rejected, so partial input stays
                // black.
                if (!cardValidator.validateExpYear() && s.length() == 2) year.setTextColor(Color.parseColor("#ab0000"));
                if(this.lastLength > s.length() && s.length() == 0) month.requestFocus();

                // Focus jumps to the security code only when both the number and the full expiry
                // date validate.
                if(cardValidator.validateNumber() && cardValidator.validateExpiryDate()) cvv.requestFocus();
            }
        });

        cvv = (EditText) findViewById(R.id.pmtCVV);
        cvv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                cvv.setTextColor(Color.parseColor("#000000"));
                // This local String shadows the cvv field, hence the qualified outer reference to
                // read the EditText.
                String cvv = PmtWithBrainTreeActivity.this.cvv.getText().toString();
                cardValidator.setCvv(cvv);

                if(cardValidator.validateCard()) buttonDonate.setEnabled(true);
                else buttonDonate.setEnabled(false);
            }
        });

        buttonDonate = (Button) findViewById(R.id.buttonPmtDonate);
        buttonDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The validator is checked again on tap; a rejected card starts no request.
                if (cardValidator.validateCard()) {
                    // A new task object is created on every tap, because an AsyncTask instance can
                    // be executed only once.
                    Connection.executeAsyncTask(new SendDataToBrainTree());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The Amplitude session spans exactly the time this screen is in the foreground, ended
        // again in onPause.
        Amplitude.startSession();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private class SendDataToBrainTree extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PmtWithBrainTreeActivity.this);
            progressDialog.setMessage(getString(R.string.pmtSending));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Form fields for the request are gathered here; the card values are read back
                // from the validator, not from the views.
                HashMap<String, String> values = new HashMap<>();
                values.put("amount", amount);
                values.put("currency", currency);
                if(type.equals("YES")) {
                    values.put("recurrent", "YES");
                }
                values.put("number", cardValidator.getNumber());
                // Month and year are joined with a slash, for example 7 and 27 give "7/27", with
                // no zero padding.
                values.put("date", cardValidator.getExpMonth() + "/" + cardValidator.getExpYear());
                values.put("cvv", cardValidator.getCvv());

                User user = null;
                UserDBDataSource dataSource = new UserDBDataSource(getApplicationContext());
                try {
                    dataSource.open();
                    // The user id is read from default preferences under "Id", defaulting to 0;
                    // the database is closed in finally whether or not the lookup succeeds.
                    user = dataSource.getUser(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Id", 0), "users");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dataSource.close();
                }
                // The same id is sent under both keys.
                values.put("username", String.valueOf(user.getId()));
                values.put("user_id", String.valueOf(user.getId()));

                // The response body is returned as the task result; any exception above returns
                // null instead, which onPostExecute handles like an empty reply.
                return Connection.postMethod("https://api.donations.example/pay/bt", values, "POST", null);
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                // Dismissal is guarded so a failure there does not stop the result handling below.
                progressDialog.dismiss();
            } catch(Exception e) {e.printStackTrace();}
            // A null or empty result shows the failure dialog with an empty message.
            if(s != null && s.length() > 0) {
                JSONObject object = null;
                JSONObject values = null;
                try {
                    // A non-empty body that is not JSON ends here, with the error dialog.
                    object = new JSONObject(s);
                    values = new JSONObject();
                } catch(Exception e) {
                    e.printStackTrace();
                    PmtWithPayPalActivity.showEndDialog(false, PmtWithBrainTreeActivity.this, s);
                    return;
                }
                try {
                    // Success requires a JSON reply whose status is exactly "OK". Any other JSON
                    // shows the error dialog with the raw reply, and that reply is logged in the
                    // error event.
                    if(object.has("status") && object.getString("status").equals("OK")) {
                        PmtWithPayPalActivity.showEndDialog(true, PmtWithBrainTreeActivity.this, "");
                        values.put("status", "OK");
                        Amplitude.logEvent("Credit Card payment success for donation", values);
                    } else {
                        PmtWithPayPalActivity.showEndDialog(false, PmtWithBrainTreeActivity.this, s);
                        values.put("status", "ERROR");
                        values.put("result", s);
                        Amplitude.logEvent("Credit Card payment error for donation", values);
                    }
                } catch(Exception e) {}
            }
            else {
                PmtWithPayPalActivity.showEndDialog(false,PmtWithBrainTreeActivity.this, "");
            }
        }
    }
}
