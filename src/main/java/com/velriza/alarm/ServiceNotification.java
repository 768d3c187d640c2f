/*
 * Short-lived service started by the reminder alarms. Under a partial wake lock it shows the day-1
 * or day-2 reminder unless today is recorded as finished, and then it stops itself. handleIntent
 * does the work for each start, createNotification builds a notification that opens Tabs on tab 0
 * with a "fromAlarm" flag, and onDestroy releases the wake lock.
 */
package com.velriza.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.amplitude.api.Amplitude;
import com.velriza.R;
import com.velriza.Tabs;

import java.util.Calendar;

public class ServiceNotification extends Service {
	private SharedPreferences prefs;
    private PowerManager.WakeLock mWakeLock;

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service to redo a missed reminder.
		return START_NOT_STICKY;
	}
	
	private void handleIntent(Intent intent) {
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A second start before onDestroy lets go of the earlier lock, which is replaced here.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Animate");
        // Keeps the CPU awake while the reminder is built. The last lock is released in
        // onDestroy, which runs after stopSelf.
        mWakeLock.acquire();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "finishedMy5" holds a day-of-year number, and the reminder is skipped only when it
        // equals today's. Its default of 0 never matches, because DAY_OF_YEAR starts at 1, so with
        // nothing stored the reminder is shown. Only the day number is compared, not the year.
        if (prefs.getInt("finishedMy5", 0) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            // An intent without the extra counts as day 1.
            notifyAlarm(intent.getIntExtra("day", 1));
        }

        // Runs after every start, whether the reminder was shown or skipped.
        stopSelf();
	}

    private void notifyAlarm(int day) {
        createNotification(day);
    }

    /* create the notification*/
    private void createNotification(int day) {
        Intent intent = new Intent(this, Tabs.class);
        intent.putExtra("tab", 0);
        intent.putExtra("fromAlarm", true);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(Tabs.class);
        stackBuilder.addNextIntent(intent);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent built here with request code 0,
        // so the extras it carries are always the current ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notifications)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(day == 1 ? getString(R.string.my_five_notification_1) : getString(R.string.my_five_notification_2)))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setLights(Color.RED, 1500, 1500)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentTitle(day == 1 ? getString(R.string.my_five_notification_title_1) : getString(R.string.my_five_notification_title_2))
                        .setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The day doubles as the notification id. Day 1 and day 2 can therefore be shown side by
        // side, while a repeat of the same day replaces its earlier notification.
        mNotificationManager.notify(day, mBuilder.build());

        Amplitude.logEvent("Show notification alarm");
    }

    @Override
    public void onDestroy() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        super.onDestroy();
    }
}
