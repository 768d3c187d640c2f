/*
 * Static helpers shared across the app. They cover stream copying, joining place names, relative
 * dates for second-based stamps, share text, locale number and time formatting, and link styling.
 * A nested AsyncTask sends a poke request with the stored token. A URLSpan subclass drops
 * underlines and is used by stripUnderlines to restyle a TextView's links in place.
 */
package com.velriza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.velriza.R;
import com.velriza.net.Connection;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Utils {
    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception silently stops the copy.
     * Neither stream is flushed or closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            while (true) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Joins the non-empty parts with ", " in the order locality, state, country, and treats null
     * as empty. For example, "Lyon", null, "France" gives "Lyon, France". When all three are empty
     * it returns null.
     */
    public static String getPlace(String locality, String state, String country) {
        String place = null;

        if (locality == null)
            locality = "";
        if (state == null)
            state = "";
        if (country == null)
            country = "";

        if (!locality.equals("") && !state.equals("") && !country.equals("")) {
            place = locality + ", " + state + ", " + country;
        } else if (!locality.equals("") && !state.equals("") && country.equals("")) {
            place = locality + ", " + state;
        } else if (!locality.equals("") && state.equals("") && !country.equals("")) {
            place = locality + ", " + country;
        } else if (locality.equals("") && !state.equals("") && !country.equals("")) {
            place = state + ", " + country;
        } else if (locality.equals("") && state.equals("") && !country.equals("")) {
            place = country;
        } else if (!locality.equals("") && state.equals("") && country.equals("")) {
            place = locality;
        } else if (locality.equals("") && !state.equals("") && country.equals("")) {
            place = state;
        }

        return place;
    }

    public static String getDatestamp(Context context, long datestamp) {
        // Stamps arrive in seconds; RelativeTime expects milliseconds.
        return RelativeTime.getRelativeTime(context, datestamp * 1000, false);
    }

    /**
     * Returns title at index 0 and message at index 1. Both are empty when context is null. The
     * message is formatted with the name, the text, a link built from the id, and the two store
     * links.
     */
    public static String[] getTextToSharePray(String name, String text, long id, Context context) {
        String textTitle = "";
        String textMessage = "";
        if (context != null) {
            textTitle = context.getString(R.string.sharePrayTitle, name);
            textMessage = context.getString(R.string.sharePrayMessage, name, text, context.getString(R.string.prayLink, String.valueOf(id)), context.getString(R.string.appLinkANDROID), context.getString(R.string.appLinkIOS));
        }
        return new String[]{
                textTitle,
                textMessage
        };
    }

    /**
     * Uses the default locale's grouping, so 1234567 gives "1,234,567" under an English locale.
     */
    public static String formatDecimal(long dec) {
        return NumberFormat.getInstance(Locale.getDefault()).format(dec);
    }

    /**
     * Shows a toast on the UI thread first. It then posts the stored token to the prayer's poke
     * endpoint off the main thread. Errors are only printed, and the result is always null.
     */
    public static class SendPoke extends AsyncTask<String, Void, String> {
        private Context mContext;
        private String mName, mPrayId;

        public SendPoke(Context context, String name, String prayId) {
            mContext = context;
            mName = name;
            mPrayId = prayId;
        }

        @Override
        protected void onPreExecute() {
            try {
                Toast.makeText(mContext, mContext.getString(R.string.poke_text, mName), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                String url = "https://api.prayer-app.example/pray/" + mPrayId + "/poke";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Read from default SharedPreferences under "Token". It is null if never stored
                // and is still sent.
                String token = prefs.getString("Token", null);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                Connection.postMethod(url, params, "POST", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }
    }


    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The underline is turned off after the base styling, because the base URLSpan styling
            // underlines links.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Zero-pads both parts. Hours are not converted for the 12-hour form; only the suffix changes.
     * So (14, 5, false) gives "14:05 PM" and (12, 0, false) gives "12:00 AM".
     */
    public static String getTimeTextFormatted(int hours, int minutes, boolean is24Hour) {
        String hoursText = hours + "";
        String minutesText = minutes + "";

        if (hours < 10)
            hoursText = "0" + hours;
        if (minutes < 10)
            minutesText = "0" + minutes;

        String suffix = "";
        if (!is24Hour)
            suffix = (hours > 12) ? " PM" : " AM";

        return hoursText + ":" + minutesText + suffix;
    }

    public static String getDateTodayFormatted(long date) {
        Date dateTime = new Date(date);
        // Formats as year-month-day in the default locale and time zone, e.g. "2020-03-07".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd", Locale.getDefault());
        return sdf.format(dateTime);
    }

    public static void stripUnderlines(TextView textView) {
        try {
            // Working on a copy lets spans be swapped before the result is set back on the view.
            Spannable s = new SpannableString(textView.getText());
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                // The replacement covers the same start and end as the removed span and keeps its
                // URL, so only the drawing changes.
                span = new URLSpanNoUnderline(span.getURL());
                s.setSpan(span, start, end, 0);
            }
            textView.setText(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
