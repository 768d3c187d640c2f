/*
 * Receives an install referrer broadcast, URL-decodes its referrer extra as UTF-8, stores the
 * result under the key CampaignHelper reads, and re-broadcasts it under BROADCAST_REFERRER_FOUND.
 */
package com.velriza.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CampaignReceiver extends BroadcastReceiver {
	public static String BROADCAST_REFERRER_FOUND = "BROADCAST_REFERRER_FOUND";
	public static String REFERRER_DATA = "REFERRER_DATA";
	private static final String TAG = "CampaignReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String extra = intent.getStringExtra(CampaignHelper.REFERRER);

		if (extra != null) {
			String mReferrerData = "";
			try {
				// For example, utm_source%3Dabc%26utm_medium%3Dcpc decodes to
				// utm_source=abc&utm_medium=cpc, the &-separated form CampaignHelper splits; a
				// failed decode leaves the empty string, which is still stored.
				mReferrerData = URLDecoder.decode(extra, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}

			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			mPrefs.edit().putString(CampaignHelper.REFERRER, mReferrerData).commit();

			if (mReferrerData != null) {
				// broadcast an intent with the data
				Intent broadcastIntent = new Intent(BROADCAST_REFERRER_FOUND);
				broadcastIntent.putExtra(REFERRER_DATA, mReferrerData);
				context.sendBroadcast(broadcastIntent);
			}
		}
	}
}
