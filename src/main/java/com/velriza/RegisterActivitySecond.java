/*
 * Collects the second sign-up step, a username and a birth date, and posts them with the name,
 * email and password taken from the launching intent. On start, a background task asks the server
 * for a username suggestion and fills the field with it. Each valid edit to the username schedules
 * a delayed availability check, and picking a date runs an age test. The static flags userOk and
 * dateOk, shared with the static date-picker fragment, decide through enableButtonRegister whether
 * the register button is enabled. Registering runs ConnectionToServer, which on success opens the
 * tabbed screen and on a known server error code shows a matching message.
 */
package com.velriza;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.alarm.AlarmReceiver;
import com.velriza.net.Connection;
import com.velriza.util.CampaignHelper;
import com.velriza.util.CustomFontHelper;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivitySecond extends AppCompatActivity {

    /**
     * Handle to the newest availability check still running, so a later check can cancel it and
     * onDestroy can stop it.
     */
    private CheckUserName checkUserName;
    private UserNameSuggestion userNameSuggestion;

    private static TextView date;
    private static Button buttonRegister;

    private EditText user;
    /**
     * Static, like the date fields and the views above, so the static DatePickerFragment can read
     * and write them. userOk is true only after the server confirms the current text, and dateOk
     * only while the age test passes.
     */
    private static boolean userOk;
    private static boolean dateOk;

    private ProgressBar progressBarUserName;
    private TextView textUserProblem;
    private TextView textUserOk;

    private String name;
    private String email;
    private String password;

    /**
     * Birth date sent to the server. Each part is -1 until a date is picked or restored, and month
     * is 1-based once set.
     */
    private static int day = -1;
    private static int month = -1;
    private static int year = -1;

    /**
     * Main-thread handler that holds the pending delayed username check, so a newer edit can
     * remove it before it runs.
     */
    private Handler mHandler;

    /**
     * Codes the server may return in its error member. ConnectionToServer maps each one to a
     * message, and any other code, or -1, shows nothing.
     */
    private final int TOO_YOUNG = 1;
    private final int USERNAME_IN_USE = 2;
    private final int EMAIL_ALREADY_REGISTERED = 3;
    private final int USERNAME_NOT_VALID = 4;

    private ConnectionToServer conn;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Returning null from this factory hook lets the layout inflater build the view itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        else
            return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        ab.setTitle(getString(R.string.registerJoin));

        setContentView(R.layout.activity_register_second);

        // Without extras the name, email and password would be missing, so the screen closes
        // instead of building its views.
        if (getIntent() == null || getIntent().getExtras() == null)
            finish();
        else {
            mHandler = new Handler();
            // The flags are static: a new screen starts unchecked.
            userOk = false;
            dateOk = false;

            name = getIntent().getStringExtra("name");
            email = getIntent().getStringExtra("email");
            password = getIntent().getStringExtra("pass");

            progressBarUserName = (ProgressBar)findViewById(R.id.progressBarUserName);

            //Ottengo il nome per l'autocompilazione del nome utente
            userNameSuggestion = new UserNameSuggestion();
            // The suggestion is written into the username field, which fires the text watcher
            // below and so schedules an availability check for the suggested name.
            Connection.executeAsyncTask(userNameSuggestion, name);

            //Username
            user = (EditText)findViewById(R.id.editTextUserName);
            CustomFontHelper.setCustomFontFromJava(user, getApplicationContext(), "fonts/roboto_bold.ttf");
            user.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Every edit resets the text to black, undoing the red that a failed check or
                    // a server error set.
                    user.setTextColor(getResources().getColor(android.R.color.black));
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The previous problem message no longer applies to the edited text.
                    textUserProblem.setVisibility(View.GONE);
                    // Local rule of 4 to 24 characters with no space. For example, "abc" (3
                    // characters) or "ab cd" (contains a space) clears the icon and unsets userOk
                    // without asking the server.
                    if(s.toString().length() < 4 || s.toString().length() > 24 || s.toString().contains(" ")) {
                        user.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        userOk = false;
                    }
                    else {
                        // This debounces the check. Each valid edit replaces the pending check, so
                        // only text left unchanged for 750 ms is sent. For example, typing "abcd"
                        // and then "abcde" within half a second produces one check, for "abcde".
                        // Until that check answers, the new text counts as unchecked.
                        userOk = false;
                        mHandler.removeCallbacks(timerCheckUserName);
                        mHandler.postDelayed(timerCheckUserName, 750);
                    }

                    // Runs on every edit, so the button turns off as soon as the text changes and
                    // turns on again only after a confirming answer.
                    enableButtonRegister(getApplicationContext());
                }
            });

            textUserProblem = (TextView) findViewById(R.id.textViewRegisterUserNameProblem);
            textUserOk = (TextView) findViewById(R.id.textViewRegisterUserNameOk);

            //Data
            date = (TextView)findViewById(R.id.textViewRegisterDate);

            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "datePicker");
                }
            });

            // A value of 0 means no stored date. The label, the date sent and dateOk are restored.
            if(getSharedPreferences("date", Context.MODE_PRIVATE) != null && getSharedPreferences("date", Context.MODE_PRIVATE).getInt("day", 0) != 0 && getSharedPreferences("date", Context.MODE_PRIVATE).getInt("month", 0) != 0 && getSharedPreferences("date", Context.MODE_PRIVATE).getInt("year", 0) != 0) {
                date.setText(getSharedPreferences("date", Context.MODE_PRIVATE).getInt("day", 0) + " / " + getSharedPreferences("date", Context.MODE_PRIVATE).getInt("month", 0) + " / " + getSharedPreferences("date", Context.MODE_PRIVATE).getInt("year", 0));
                day = getSharedPreferences("date", Context.MODE_PRIVATE).getInt("day", 0);
                month = getSharedPreferences("date", Context.MODE_PRIVATE).getInt("month", 0);
                year = getSharedPreferences("date", Context.MODE_PRIVATE).getInt("year", 0);
                // Same age test as onDateSet. Only the years are compared, so a current year minus
                // birth year of 14 passes whatever the month and day, and 13 fails.
                dateOk = Calendar.getInstance().get(Calendar.YEAR) - year >= 14;
            }

            //Button
            buttonRegister = (Button)findViewById(R.id.buttonRegister);
            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flags are checked again here, not only through the button's enabled
                    // state.
                    if(userOk && dateOk) {
                        sendData();

                        Amplitude.logEvent("Register");

                        // The stored date is cleared just after the request starts. The request
                        // reads the static day, month and year, not these preferences, so clearing
                        // them does not change what is sent.
                        getSharedPreferences("date", Context.MODE_PRIVATE).edit().remove("day").commit();
                        getSharedPreferences("date", Context.MODE_PRIVATE).edit().remove("month").commit();
                        getSharedPreferences("date", Context.MODE_PRIVATE).edit().remove("year").commit();
                    }
                }
            });

        }

    }

    /**
     * Keeps the task in conn so onDestroy can cancel it.
     */
    private void sendData() {
        conn = new ConnectionToServer();
        Connection.executeAsyncTask(conn, getPostUrl("https://api.service.example"));
    }

    private String getPostUrl(String url) {
        url += "/user/signup";
        return url;
    }

    /**
     * Static so the static date fragment can call it. buttonRegister is null until onCreate finds
     * it, and then the button is left unchanged.
     */
    private static void enableButtonRegister(Context applicationContext) {
        if(buttonRegister != null) {
            if(userOk && dateOk) buttonRegister.setEnabled(true);
            else buttonRegister.setEnabled(false);
        }
    }

    /**
     * Date dialog whose choice goes into the outer class's static date fields and into the "date"
     * preferences, so that onCreate can restore it when the screen is built again.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private int initialYear;
        private int currentYear;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light);

            final Calendar c = Calendar.getInstance();
            // The picker opens 20 years before the current year, on today's month and day. For
            // example, with current year Y it shows Y-20.
            initialYear = c.get(Calendar.YEAR) - 20;
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Kept for the age test in onDateSet.
            currentYear = c.get(Calendar.YEAR);

            return new DatePickerDialog(getActivity(), this, initialYear, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            // DatePicker months are 0-based. Adding 1 gives the 1-based month that is shown,
            // stored and sent; for example, 0 becomes 1 for January.
            month = selectedMonth + 1;
            day = selectedDay;

            date.setText(selectedDay + " / " + month + " / " + selectedYear);

            SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("date", Context.MODE_PRIVATE).edit();
            editor.putInt("day", day);
            editor.putInt("month", month);
            editor.putInt("year", year);
            editor.commit();

            // A pass shows a green check and sets dateOk. A fail shows a red cancel icon and
            // clears dateOk, which keeps the button disabled.
            if((currentYear - selectedYear) >= 14) {
                date.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_check_green), null);
                dateOk = true;
            }
            else {
                date.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_navigation_cancel_red), null);
                dateOk = false;
            }

            // The button refresh needs the activity's application context, so it is skipped when
            // the fragment is no longer attached.
            if(getActivity() != null)
            enableButtonRegister(getActivity().getApplicationContext());
        }
    }

    /**
     * Runs 750 ms after the last valid edit and repeats the minimum length of 4. It cancels any
     * check still running, because a cancelled AsyncTask does not deliver onPostExecute, so an
     * answer for older text cannot overwrite the state for the newest text.
     */
    private Runnable timerCheckUserName = new Runnable() {
        public void run() {
            String userName = user.getText().toString();
            if (userName != null && userName.length() >= 4) {
                if(checkUserName != null) {
                    checkUserName.cancel(true);
                    checkUserName = null;
                }
                checkUserName = new CheckUserName();
                Connection.executeAsyncTask(checkUserName, user.getText().toString());
            }
        }
    };

    private class CheckUserName extends AsyncTask<String, Void,Boolean> {

        @Override
        protected void onPreExecute() {
            if(progressBarUserName != null)
                progressBarUserName.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                String url = "https://api.service.example/user/username-check?username=" + URLEncoder.encode(params[0],"UTF-8");
                String response = Connection.getURLContent(url, null);
                JSONObject jso = new JSONObject(response);
                if(jso.has("result")) {
                    return jso.getBoolean("result");
                }
                else return false;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(progressBarUserName != null)
                    progressBarUserName.setVisibility(View.GONE);
                if(user != null) {
                    String userName = null;
                    if(user.getText() != null && user.getText().toString() != null)
                        userName = user.getText().toString();
                    // Boolean.TRUE.equals treats a null result like false, so a failed call counts
                    // as not available.
                    if(Boolean.TRUE.equals(result) && userName != null && userName.length() > 0)  {
                        user.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_check_green), null);
                        userOk = true;
                        user.setTextColor(getResources().getColor(android.R.color.black));
                        if(textUserOk != null) textUserOk.setVisibility(View.VISIBLE);
                    } else {
                        // Any answer other than true hides the OK text, removes the icon, shows
                        // the problem text and colors the name.
                        textUserOk.setVisibility(View.GONE);
                        user.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        userOk = false;
                        if(textUserProblem != null) textUserProblem.setVisibility(View.VISIBLE);
                        user.setTextColor(getResources().getColor(R.color.actionbar_background));
                    }
                }

                // Refreshed in both branches so the button follows the new userOk.
                enableButtonRegister(getApplicationContext());

            } catch(Exception ex) {
                ex.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    private class UserNameSuggestion extends AsyncTask<String, Void,String> {

        @Override
        protected void onPreExecute() {
            if(progressBarUserName != null)
                progressBarUserName.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String url = "https://api.service.example/user/username-suggestion?name=" + URLEncoder.encode(params[0],"UTF-8");
                String response = Connection.getURLContent(url, null);
                JSONObject jso = new JSONObject(response);
                if(jso.has("suggestion")) {
                    return jso.getString("suggestion");
                }
                else return null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if(progressBarUserName != null)
                progressBarUserName.setVisibility(View.GONE);
            if(result != null)
                user.setText(result);

            super.onPostExecute(result);
        }
    }

    private class ConnectionToServer extends AsyncTask<String, Void,Boolean> {
        /**
         * Built with the activity as context when sendData creates the task. It is made
         * non-cancelable so the user waits for the answer.
         */
        private ProgressDialog progressDialog = new ProgressDialog(RegisterActivitySecond.this);
        /**
         * Server error code. It stays -1 when the call fails before an error member is parsed,
         * which matches no case and shows no message.
         */
        private int err = -1;

        private Gson gson;

        @Override
        protected void onPreExecute() {

            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.registerConnecting));
                progressDialog.setCancelable(false);
                try {
                    progressDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Becomes true only when the server returns no error member and fetching user info
            // with the returned token succeeds. Any exception leaves it false.
            boolean ok = false;

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                GsonBuilder gsonBuilder = new GsonBuilder();
                gson = gsonBuilder.create();
                JsonParser jp = new JsonParser();

                HashMap<String,String> par = new HashMap<String,String>();
                par.put("name", name);
                par.put("username", user.getText().toString());
                par.put("email", email);
                par.put("password", password);
                // The button requires dateOk, which onDateSet sets or onCreate restores with the
                // stored date, so these fields hold that date, with month 1-based.
                par.put("month", Integer.toString(month));
                par.put("day", Integer.toString(day));
                par.put("year", Integer.toString(year));

                // The campaign unit is added only when a referrer was saved in the default
                // preferences, and only if the unit is non-empty.
                if(prefs.getString("referrer",null) != null) {
                    CampaignHelper helper = new CampaignHelper(getApplicationContext());
                    String unit = helper.getUnit();
                    if(unit != null && unit.length() > 0)
                        par.put("unit", unit);
                }

                /*Invio la richiesta al server*/
                String response = Connection.postMethod(params[0], par, "POST",prefs);
                // A JSON object without an error member counts as success and is expected to carry
                // a token.
                JsonObject serverResult = jp.parse(response).getAsJsonObject();

                if(serverResult.get("error") == null) {
                    String token = gson.fromJson(serverResult.get("token"), new TypeToken<String>() {}.getType());
                    ok = AccessActivity.getUserInfoWithToken(token, getApplicationContext());
                }
                else {
                    err = gson.fromJson(serverResult.get("error"), new TypeToken<Integer>() {}.getType());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // result cannot be null here, because doInBackground returns the primitive ok.
            if(result) {
                // The My Five reminders count their days from the sign-up.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("signupdate", System.currentTimeMillis()).commit();
                // After the broadcast to AlarmReceiver, the tab screen opens with the welcome
                // flag. CLEAR_TOP closes activities above an existing Tabs instance, and finish
                // removes this screen.
                sendBroadcast(new Intent(getApplicationContext(), AlarmReceiver.class));
                Intent intent = new Intent(getApplicationContext(),Tabs.class);
                intent.putExtra("showWelcomeMessage", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
            else {
                String err_mess = "";

                switch (err) {
                    case TOO_YOUNG:
                        err_mess = getString(R.string.tooYoung);
                        break;
                    case USERNAME_IN_USE:
                        err_mess = getString(R.string.registerUserNameProblem);
                        // Only the in-use case shows the problem text, while both username cases
                        // color the field red. The next edit resets that color.
                        textUserProblem.setVisibility(View.VISIBLE);
                        user.setTextColor(getResources().getColor(R.color.actionbar_background));
                        break;
                    case EMAIL_ALREADY_REGISTERED:
                        err_mess = getString(R.string.registerEmailProblem);
                        break;
                    case USERNAME_NOT_VALID:
                        err_mess = getString(R.string.registerUserNameProblemError);
                        user.setTextColor(getResources().getColor(R.color.actionbar_background));
                        break;
                }

                if(err_mess.length() > 0)
                    Toast.makeText(getApplicationContext(),err_mess, Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The analytics session follows visibility: it starts on resume and ends on pause.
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

    @Override
    protected void onDestroy() {
        // Cancelling keeps the tasks' result callbacks from touching this screen's views after it
        // is destroyed.
        if(userNameSuggestion != null)
            userNameSuggestion.cancel(true);
        if(conn != null)
            conn.cancel(true);
        if(checkUserName != null)
            checkUserName.cancel(true);

        super.onDestroy();
    }
}
