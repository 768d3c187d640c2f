/*
 * Schedules two one-shot reminder alarms, one day and two days after the "signupdate" time kept in
 * default shared preferences. Each alarm starts ServiceNotification with a "day" extra of 1 or 2.
 * The scheduling methods are static, so other code can call them with just a Context, and
 * onReceive runs both, so any broadcast routed here rebuilds the pair.
 */
package com.velriza.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amplitude.api.Amplitude;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        setAlarmFirst(context);
        setAlarmSecond(context);
	}

    /**
     * Cancels and then sets the day-1 alarm, so calling it again replaces it rather than adding a
     * second one. Example: a signup at 10:00 on day 100 gives a wake-up alarm at 10:00 on day 101.
     * With no stored date, the time is one day after the epoch, which is already past.
     */
    public static void setAlarmFirst(Context context) {
        if (context == null)
            return;

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(context, ServiceNotification.class);
        serviceIntent.putExtra("day", 1);
        // Request code 0 keeps this PendingIntent apart from the day-2 one, because PendingIntent
        // matching ignores extras such as "day".
        PendingIntent operation = PendingIntent.getService(context, 0, serviceIntent, 0);
        alarmMgr.cancel(operation);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(prefs.getLong("signupdate", 0));
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);

        Amplitude.logEvent("Set alarm my resolution day 1");
    }

    public static void setAlarmSecond(Context context) {
        if (context == null)
            return;

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(context, ServiceNotification.class);
        serviceIntent.putExtra("day", 2);
        // Request code 1 gives the day-2 alarm its own PendingIntent, so cancelling or setting it
        // leaves the day-1 alarm alone.
        PendingIntent operation = PendingIntent.getService(context, 1, serviceIntent, 0);
        alarmMgr.cancel(operation);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(prefs.getLong("signupdate", 0));
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);

        Amplitude.logEvent("Set alarm my resolution day 2");
    }
	
	public static void cancelAlarm(Context context) {
		if (context == null)
			return;
		
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(context, ServiceNotification.class);
		// This intent has no extra, but with request code 0 it matches the alarm set by
		// setAlarmFirst, since extras play no part in the match.
		PendingIntent operation = PendingIntent.getService(context, 0, serviceIntent, 0);
		alarmMgr.cancel(operation);
	}
}
