/*
 * Decides on each app start whether to ask for a store rating, keeping launch counts and times in
 * the private "apprater" preferences file. app_launched updates the counters and calls
 * showRateDialog once at least three launches are counted and the prompt date has passed. The
 * dialog's buttons write back through the same editor to stop, postpone or end prompting.
 */
package com.velriza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.velriza.R;

public class AppRater {
	private final static String APP_PNAME = "com.velriza";// Package name
	private static int DAYS_UNTIL_PROMPT = 1;// Min number of days 
	private final static int LAUNCHES_UNTIL_PROMPT = 3;// Min number of launches

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { return ; }// If is already rated app
		
		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_countRater", 0) + 1;

		long delayDays = DAYS_UNTIL_PROMPT;
		boolean delayRater = prefs.getBoolean("delayRater", false);
		if (delayRater) {
			// While a postponement is active, each launch adds the stored delayLaunchesRater (0 if
			// absent) on top of the one-launch increment, and that sum is what gets saved.
			launch_count = launch_count + prefs.getInt("delayLaunchesRater", 0);
			delayDays = delayDays + prefs.getInt("delayDayRater", 0);
		} 
		
		editor.putLong("launch_countRater", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunchRater", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunchRater", date_firstLaunch);
		}

		// Check if the user has launched more than desired times
		if (launch_count >= LAUNCHES_UNTIL_PROMPT){
			// Example: with no postponement delayDays is 1, so the prompt date is the first launch
			// plus 86,400,000 ms; once the neutral button sets delayDayRater to 2, the wait is 3
			// days, or 259,200,000 ms. delayDays is a long, so the product is computed in long
			// arithmetic.
			long prompt_date = date_firstLaunch + (delayDays*24*60*60*1000);
			long now = System.currentTimeMillis();
			// Show the rate dialog
			Log.i("VelriZa","now: " + now);
			Log.i("VelriZa","dateUntilPrompt: " + date_firstLaunch);
			if (now > prompt_date) {
				showRateDialog(mContext, editor);	
			}
		}

		// Commits the counter and first-launch date even when the dialog shows; the buttons later
		// commit their own keys through the same editor.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		//Get name of the app
		String APP_TITLE = mContext.getResources().getString(R.string.app_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		//Title
		builder.setTitle("Rate " + APP_TITLE);

		//message
		String smilie = (new String(Character.toChars(0x1F60A)));
		String pray = (new String(Character.toChars(0x1F64F)));				
		// Both code points lie above 0xFFFF, so Character.toChars returns surrogate pairs; they
		// are joined with a space and put into the appRaterText format string.
		builder.setMessage(String.format(mContext.getString(R.string.appRaterText), smilie+" "+pray));

		//Positive button
		builder.setPositiveButton(mContext.getText(R.string.appRaterButton1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + APP_PNAME)));
				// A null editor is allowed; the button then only opens the store and closes the
				// dialog without recording anything.
				if (editor != null) {
					//reset delay parameters
					editor.putBoolean("delayRater", false);

					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		//Neutral button
		builder.setNeutralButton(mContext.getText(R.string.appRaterButton2), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(editor != null){
					// Set delay show dialog
					editor.putBoolean("delayRater", true);
					// Postpones rather than stops: resetting the first-launch date to now restarts
					// the wait, which becomes DAYS_UNTIL_PROMPT plus 2 days.
					editor.putInt("delayDayRater",2);
					editor.putLong("date_firstlaunchRater", System.currentTimeMillis());
					editor.commit();
				}
				// dismiss
				dialog.dismiss();
			}
		});

		//Negative Button
		builder.setNegativeButton(mContext.getText(R.string.appRaterButton3),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editor != null) {
					// Declining stops all future prompts the same way rating does, through the
					// dontshowagain flag that app_launched checks first.
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				// dismiss
				dialog.dismiss();
			}
		});
		try{
			// A failure to show the dialog is printed and swallowed, and app_launched still
			// commits as usual.
			builder.create().show();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
