/*
 * Shows the settings screen from a preferences XML and wires five entries to actions: opening the
 * notification settings screen, composing feedback mail through a chooser, opening the terms page,
 * opening the store listing, and logging out after a confirm dialog. Logout runs a fixed order
 * over shared state: the default SharedPreferences, the editor field and the local database. It
 * ends on Tabs with the screens above it cleared. Analytics sessions open in onResume and close in
 * onPause, so each visible period is one session.
 */
package com.velriza.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.amplitude.api.Amplitude;
import com.velriza.R;
import com.velriza.Tabs;
import com.velriza.db.DBHelper;
import com.velriza.net.Connection;
import com.velriza.util.CampaignHelper;

public class PreferencesActivity extends PreferenceActivity {
	private Preference notification, opinion, terms, rateApp, logout;
	/**
	 * Editor over the default SharedPreferences, created once in onCreate and reused by the logout
	 * handler to wipe the store and then refill it.
	 */
	private SharedPreferences.Editor editor;
	public static final String APP_NAME = "com.velriza"; //package name of this app

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings));
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();

		notification = findPreference("settingsNotification");
		// Returning true from each click listener marks the click as handled.
		notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				// Open the notification settings
				Intent ret = new Intent(getApplicationContext(), PreferencesNotificationActivity.class);
				startActivity(ret);
				return true;
			}
		});

		opinion = findPreference("settingsOpinion");
		opinion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				try {
					// The chooser lets the user pick a mail app; any failure to start it is
					// printed, and the click still counts as handled.
					startActivity(Intent.createChooser(getSendEmailIntent(getString(R.string.infoMail), getString(R.string.reviewApp)), getString(R.string.sendBy)));

				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		terms = findPreference("settingsTerms");
		terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				try {
					// The event is logged only when startActivity returns without throwing.
					startActivity(getOpenUrlIntent(getString(R.string.termsWebsite)));
					Amplitude.logEvent("Web view Screen");

				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		rateApp = findPreference("settingsrateApp");
		rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				try {
					startActivity(getAppIntent(APP_NAME));
					Amplitude.logEvent("Rate App");

				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}
		});

		logout = findPreference("settingslogout");
		logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				// The dialog does not block; logout only happens in the positive button handler,
				// and the negative button does nothing but close the dialog.
				new AlertDialog.Builder(PreferencesActivity.this).setTitle(getString(R.string.logout))
				.setMessage(getString(R.string.alertDialogLogout))
				.setPositiveButton(getString(R.string.alertDialogLogoutAfirmative), new DialogInterface.OnClickListener() {
					// The referrer and token must be read from prefs before editor.clear(), since
					// clearing removes every key; the referrer is put back afterwards, so campaign
					// data outlives the logout while the session token does not.
					public void onClick(DialogInterface dialog, int whichButton) {
						// Delete Database
						DBHelper db = new DBHelper(PreferencesActivity.this);
						db.deleteDatabase(PreferencesActivity.this);
						
						// Keep marketing params
						String mRefferer = prefs.getString(CampaignHelper.REFERRER, ""); 
						
						// Logout from server
						Connection.executeAsyncTask(new LogOut(), prefs.getString("Token", ""));
						
						// Delete preferences
						editor.clear().commit();
						
						// Insert marketing params
						editor.putString(CampaignHelper.REFERRER, mRefferer).commit();

						// Go to Tabs activity and clear stack
						Intent i = new Intent(PreferencesActivity.this, Tabs.class);
						// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing Tabs
						// instance in the task, so Back no longer leads into screens opened before
						// logout.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);

						// Close Activity
						finish();
					}
				})
				.setNegativeButton(getString(R.string.alertDialogLogoutNegative), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
				return true;
			}
		});

	}


	//------------------------------------ Utils -----------------------------------------

	public Intent getSendEmailIntent(String email, String subject) {
		// The address is appended after mailto: without encoding, and the subject extra is only
		// added when the subject is non-null.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setType("message/rfc822");
		i.setData(Uri.parse("mailto:"+email));

		if(subject != null)
			i.putExtra(Intent.EXTRA_SUBJECT, subject);

		return i;
	}

	public Intent getOpenUrlIntent(String webAddress) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress));
	}

	public static Intent getAppIntent(String appPackageName) {
		String marketUrl = "market://details?id="+appPackageName;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
	}
	
	// Log out from the server
	private class LogOut extends AsyncTask<String, Void, String> {
		/**
		 * Takes the session token as its only argument, sends it to the logout endpoint through
		 * Connection.getURLContent and always returns null; errors are printed and never reach the
		 * caller.
		 */
		protected String doInBackground(String... mPostParams) {

			try {

				// Get User Data
				// Read before the prefs are cleared; empty when none is stored, and the request is still sent.
				String token  = mPostParams[0];
				
				// Request based on user
				String mUrl =  "https://api.backend.example/user/logout?token=" + token;

				Connection.getURLContent(mUrl, null);

			} catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}
	}
	
	@Override
	protected void onResume() {
		// Paired with endSession in onPause, so each analytics session matches the time this
		// screen is in the foreground.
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

}
