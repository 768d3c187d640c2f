package com.velriza;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velriza.net.Connection;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Forgot password: asks the account's e-mail and sends it to the server, which mails a reset
 * link, or answers {"error":1} for an e-mail it does not know.
 */
public class ForgotPasswordFirstActivity extends AppCompatActivity {

	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_forgot_password_first);

		email = (EditText) findViewById(R.id.editTextForgotPasswordEmail);
		findViewById(R.id.buttonForgotPassword).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (RegisterActivity.validateEmail(email.getText().toString()))
					Connection.executeAsyncTask(new SendEmail(), email.getText().toString());
				else
					Toast.makeText(ForgotPasswordFirstActivity.this, R.string.forgotPasswordUnknown, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class SendEmail extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", params[0]);
				return !new JSONObject(Connection.postMethod("https://api.dailyintent.example/user/forgot-password", data, "POST", null)).has("error");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			Toast.makeText(getApplicationContext(), sent ? R.string.forgotPasswordSent : R.string.forgotPasswordUnknown, Toast.LENGTH_SHORT).show();
			if (sent)
				finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
