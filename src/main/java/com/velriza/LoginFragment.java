/*
 * Shows the login form and sends the entered e-mail and password to the server once both pass
 * local checks. Two text watchers keep the emailOk and passOk flags current and call
 * enableButtonLogin. The login button and the Enter key on the password field both call sendInfo
 * only while both flags are true. sendInfo starts a ConnectionToServer task, which posts the
 * credentials and looks up the user with the returned token. On success it opens Tabs and finishes
 * the host activity; on failure it shows a toast chosen from the server's error code.
 */
package com.velriza;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.net.Connection;
import com.velriza.util.CustomFontHelper;

import java.util.HashMap;

public class LoginFragment extends Fragment{
	
	private EditText email, password;
	private ConnectionToServer conn;
	private SharedPreferences prefs;
	private Button buttonLogin;
	private TextView textForgotPassword;
	
	private boolean passOk, emailOk;
	/**
	 * Server error code that selects the wrong e-mail or password message in onPostExecute; any
	 * other code, or none, gets the generic login failure text.
	 */
	private final int PASS_EMAIL_INCORRECT = 1; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Both flags start false, so sending stays blocked until each watcher has seen valid
		// input.
		emailOk = false;
		passOk = false;
		
		// prefs stays null when the fragment has no host activity.
		if(getActivity() != null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}
		
		email = (EditText) view.findViewById(R.id.editTextLoginEmail);
		CustomFontHelper.setCustomFontFromJava(email, getActivity().getApplicationContext(), "fonts/roboto_bold.ttf");
		
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Validity is recomputed from the whole text after every edit, so deleting
				// characters can turn the flag back off.
				if(RegisterActivity.validateEmail(s.toString()))
					emailOk = true;
				else
					emailOk = false;
				
				enableButtonLogin();
			}
		});
		
		password = (EditText) view.findViewById(R.id.editTextLoginPass);
		
		CustomFontHelper.setCustomFontFromJava(password, getActivity().getApplicationContext(), "fonts/roboto_bold.ttf");
		password.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter sends, so one press starts one request instead of one
				// for the down event and one for the up event.
				if(keyCode == KeyEvent.KEYCODE_ENTER)
					if(event.getAction() == KeyEvent.ACTION_UP){
						if(emailOk && passOk)
							sendInfo();
					}
				// Returning false leaves the key event unconsumed, so the field still handles it
				// normally.
				return false;
			}
		});
		
		password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A password counts as acceptable at six characters or more: "abc12" (5) leaves
				// passOk false, while "abc123" (6) sets it.
				if(s.toString().length() >= 6)
					passOk = true;
				else
					passOk = false;
				enableButtonLogin();
			}
		});
		
		textForgotPassword = (TextView) view.findViewById(R.id.textViewForgotPasswordLogin);
		
		textForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ForgotPasswordFirstActivity.class);
				startActivity(intent);
				
				Amplitude.logEvent("Forgot password", null);
			}
		});
		
		buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
		
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flags are checked again here, so a click only sends the request and logs the
				// Login event when both inputs are valid.
				if(emailOk && passOk){
					sendInfo();
					Amplitude.logEvent("Login", null);
				}
			}
		});
	}
	
	/**
	 * Skips the update while buttonLogin is still null.
	 */
	private void enableButtonLogin(){
		if(buttonLogin != null){
			if(emailOk && passOk){
				buttonLogin.setEnabled(true);
			}else{
				buttonLogin.setEnabled(false);
			}
		}
	}
	
	private void sendInfo(){
		String emailString = email.getText().toString();
		String passwordString = password.getText().toString();
		
		// Each send creates a fresh task, since an AsyncTask instance can run only once; conn
		// keeps the latest one so onDestroy can cancel it.
		conn = new ConnectionToServer();
		Connection.executeAsyncTask(conn, getURL(), getURLDataUser(), emailString, passwordString);
	}
	
	// The e-mail and password go in the POST body (urls[2] and urls[3]), not in the URL.
	private String getURL(){
		return "https://api.dailyintent.example/user/login";
	}

	@Override
	public void onDestroy() {
		// Cancelling with true interrupts the background work, and a cancelled task does not run
		// onPostExecute, so its dialog has to be dismissed here instead.
		if(conn != null){
			conn.cancel(true);
			conn.progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs the login request off the UI thread and reports a Boolean that is true only when the
	 * token lookup succeeds.
	 */
	private class ConnectionToServer extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog progressDialog;
		private Gson gson;
		/**
		 * Stays -1 unless the server response carries an error code, which leads onPostExecute to
		 * the generic message.
		 */
		private int error = -1;
		
		public ConnectionToServer() {
			progressDialog = new ProgressDialog(getActivity());
		}
		
		@Override
		protected void onPreExecute() {
			try {
				progressDialog.setMessage(getActivity().getString(R.string.loginConnecting));
				// The user cannot dismiss the dialog, so it stays up until onPostExecute or
				// onDestroy closes it.
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				gson = new GsonBuilder().create();
				JsonParser jsonParser = new JsonParser();
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", urls[2]);
				data.put("password", urls[3]);
				// The credentials go as an email/password map to Connection.postMethod; a response
				// that is not a JSON object throws, which is caught below so the task returns
				// false.
				JsonObject jsonObject = jsonParser.parse(Connection.postMethod(urls[0], data, "POST", null)).getAsJsonObject();
				
				// A missing error field is taken as success; the token is then read and handed to
				// AccessActivity.getUserInfoWithToken, and only a true result from it makes the
				// task succeed.
				if(jsonObject.get("error") == null){
					
					String token;
					
					token = gson.fromJson(jsonObject.get("token"), new TypeToken<String>(){}.getType());
						
					if(AccessActivity.getUserInfoWithToken(token, getActivity().getApplicationContext()))
						return true;
				}else{
					// The code is kept for onPostExecute; for example, an error of 1 shows the
					// incorrect e-mail or password message.
					error = gson.fromJson(jsonObject.get("error"), new TypeToken<Integer>(){}.getType());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog != null){
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On success Tabs is opened with the welcome flag and FLAG_ACTIVITY_CLEAR_TOP, then
			// the host activity is finished so back does not return to the login screen.
			if(result){
				//tudo ok.. login
				if(getActivity() != null){
					Intent intent = new Intent(getActivity(), Tabs.class);
					intent.putExtra("showWelcomeMessage", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(intent);
					getActivity().finish();
				}
			}else{
				String error_msg = "";
				
				// error picks the message: 1 gives the incorrect-credentials text, while -1 (no
				// code, or an exception) and any other value give the generic failure.
				switch (error) {
				case PASS_EMAIL_INCORRECT:
					error_msg = getString(R.string.passwordEmailIncorrect);
					break;

				default:
					error_msg = getString(R.string.loginFailed);
					break;
				}
				//deu erro
				if(error_msg.length() > 0 && getActivity() != null)
					Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	private String getURLDataUser()  {
		return "https://api.dailyintent.example/user?token=";
	}
}
