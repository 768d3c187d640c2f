/*
 * Turns a millisecond timestamp into a label relative to now. Boundaries for today, tomorrow,
 * yesterday, this week's Monday and next Monday are derived from local midnight with Calendar. A
 * past stamp shows the time, "yesterday" with the time, a weekday, or an older form chosen by
 * getShortDate. A future stamp shows the time, a weekday with the time, or a day and month. Any
 * exception yields an empty string.
 */
package com.velriza.util;

import android.content.Context;

import com.velriza.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RelativeTime {

    public static String getRelativeTime(Context context, long datestamp, boolean getShortDate) {
        try {
            String dateString = "";
            SimpleDateFormat sdf = null;

            long now = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance(Locale.getDefault());

            // Clearing minutes, seconds and millis and zeroing the hour gives today's local
            // midnight.
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            long today = cal.getTimeInMillis();
            // The same calendar is shifted in place: +1 day gives tomorrow's midnight, then -2
            // gives yesterday's. The order of these steps matters.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            long tomorrow = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, -2);
            long yesterday = cal.getTimeInMillis();

            Calendar mondayCal = Calendar.getInstance(Locale.getDefault());
            mondayCal.set(Calendar.HOUR_OF_DAY, 0);
            mondayCal.clear(Calendar.MINUTE);
            mondayCal.clear(Calendar.SECOND);
            mondayCal.clear(Calendar.MILLISECOND);
            // Which Monday this gives depends on the locale's first day of the week.
            mondayCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            long monday = mondayCal.getTimeInMillis();
            mondayCal.add(Calendar.WEEK_OF_YEAR, 1);
            long next_monday = mondayCal.getTimeInMillis();

            // A stamp equal to now falls into the future branch and shows just the time.
            if (now > datestamp) {
                if (datestamp > today) {
                    sdf = new SimpleDateFormat("HH':'mm", Locale.getDefault());
                } else if ((today > datestamp) && (datestamp >= yesterday)) {
                    sdf = new SimpleDateFormat("'" + context.getString(R.string.yesterday) + ", ' HH':'mm", Locale.getDefault());
                } else if ((today > datestamp) && (datestamp >= monday) && !getShortDate) {
                    sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
                } else if ((today > datestamp) && (datestamp >= monday)) { // From last monday
                    sdf = new SimpleDateFormat("EEEE', 'HH':'mm", Locale.getDefault());
                } else if (!getShortDate) {
                    // Example: a diff of 3.7 days divides as a long, truncating to 3 before
                    // rounding, so the label reads "3" plus the days string.
                    long diff = now - datestamp; // Show X days ago from last 30 days, after show string date
                    // 30 days in milliseconds: 30 × 86,400,000.
                    double month = 2.592E9;
                    if (diff < month) { // (last 30 days) Days ago 
                        sdf = null;
                        dateString = Math.round((float) (diff / (1000 * 60 * 60 * 24))) + " " + context.getString(R.string.days); // Convert diff to Days
                    } else {
                        sdf = new SimpleDateFormat("dd'/'MM'/'yy", Locale.getDefault());
                    }
                } else {
                    // The short form for anything before this week gives day, abbreviated month
                    // and time.
                    sdf = new SimpleDateFormat("dd MMM', 'HH':'mm", Locale.getDefault());
                }
            } else {
                // A future stamp before tomorrow's midnight shows only the time.
                if (datestamp < tomorrow) {
                    sdf = new SimpleDateFormat("HH':'mm", Locale.getDefault());
                } else if (datestamp < next_monday) {
                    sdf = new SimpleDateFormat("EEEE', 'HH':'mm", Locale.getDefault());
                } else {
                    sdf = new SimpleDateFormat("dd MMM', 'HH':'mm", Locale.getDefault());
                }
            }

            if (sdf != null)
                dateString = sdf.format(datestamp);

            return dateString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
