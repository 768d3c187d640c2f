/*
 * Shows nine notification checkboxes from a preferences XML and pushes their states to the server
 * each time the screen pauses. onCreate caches the checkbox references in fields.
 * SendNotificationParams later reads them on a background thread, packs them into one JSON object
 * and posts it with the stored session token. The upload runs on every pause, whether or not
 * anything changed, and analytics sessions bracket the visible period.
 */
package com.velriza.preferences;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.amplitude.api.Amplitude;
import com.velriza.R;
import com.velriza.net.Connection;

import java.util.HashMap;

import org.json.JSONObject;

public class PreferencesNotificationActivity extends PreferenceActivity {
	private CheckBoxPreference settingsNotificationWallLike, settingsNotificationRepray, settingsNotificationFollow, settingsNotificationWallComment, settingsNotificationWallAlsoComment, settingsNotificationNewsMention, settingsNotificationHotPray, settingsNotificationTopTopFriends, settingsNotificationChat;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.settingsNotification));
		addPreferencesFromResource(R.xml.preferences_notification);

		// Instanciate preferences
		settingsNotificationWallLike = (CheckBoxPreference) findPreference("settingsNotificationWallLike");
		// Each cast needs the XML entry with that key to be a CheckBoxPreference, or it throws
		// ClassCastException.
		settingsNotificationRepray = (CheckBoxPreference) findPreference("settingsNotificationRepray");
		settingsNotificationFollow = (CheckBoxPreference) findPreference("settingsNotificationFollow");
		settingsNotificationWallComment = (CheckBoxPreference) findPreference("settingsNotificationWallComment");
		settingsNotificationWallAlsoComment = (CheckBoxPreference) findPreference("settingsNotificationWallAlsoComment");
		settingsNotificationNewsMention = (CheckBoxPreference) findPreference("settingsNotificationNewsMention");
		settingsNotificationHotPray = (CheckBoxPreference) findPreference("settingsNotificationHotPray");
		settingsNotificationTopTopFriends = (CheckBoxPreference) findPreference("settingsNotificationTopTopFriends");
		settingsNotificationChat = (CheckBoxPreference) findPreference("settingsNotificationChat");
	}
	
	// Send data to server
	private class SendNotificationParams extends AsyncTask<String, Void, String> {
		/**
		 * Takes no arguments; the parameter array is empty when the task is started from onPause.
		 */
		protected String doInBackground(String... mPostParams) {

			try {
				
				//Json object that goes to the server
				JSONObject mSettings = new JSONObject();
				// Checkbox names do not all match the server keys: WallAlsoComment maps to
				// follow_comments, HotPray to highlight and TopTopFriends to top_friend.
				mSettings.put("wall_like", settingsNotificationWallLike.isChecked());
				mSettings.put("repray", settingsNotificationRepray.isChecked());
				mSettings.put("follow", settingsNotificationFollow.isChecked());
				mSettings.put("wall_comment", settingsNotificationWallComment.isChecked());
				mSettings.put("follow_comments", settingsNotificationWallAlsoComment.isChecked());
				mSettings.put("news_mention", settingsNotificationNewsMention.isChecked());
				mSettings.put("highlight", settingsNotificationHotPray.isChecked());
				mSettings.put("top_friend", settingsNotificationTopTopFriends.isChecked());
				mSettings.put("chat", settingsNotificationChat.isChecked());
			
				// HashMap with post parameters
				HashMap<String, String> mPostParam = new HashMap<String, String>();
				// The JSON travels as a string inside one form field, e.g.
				// settings={"wall_like":true,"repray":false,...}, next to the token field.
				mPostParam.put("settings", mSettings.toString());
				// An empty token is sent when none is stored.
				mPostParam.put("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", ""));

				// Save the settings on the server
				Connection.postMethod("https://api.backend.example/user/notifications-settings", mPostParam, "POST", null);				

			} catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}
	}
	
	@Override
	protected void onResume() {
		Amplitude.startSession();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Queued on every pause; the task reads the checkboxes itself when it runs, so the values
		// sent are the ones held at that moment.
		Connection.executeAsyncTask(new SendNotificationParams());
		Amplitude.endSession();
		super.onPause();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

}
