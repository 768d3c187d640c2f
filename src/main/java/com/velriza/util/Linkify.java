package com.velriza.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.velriza.obj.Mentions;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * android.text.util.Linkify's web, e-mail and phone links (mask), plus the app's own links:
 * "#tag" opens mf_hashtag://tag (SearchPraysActivity) and "@user_name" of a mention opens
 * mf_user://id@user_name (ProfileFollowerActivity).
 */
public class Linkify {
    private static final Pattern HASHTAG = Pattern.compile("(?<!\\S)#([\\p{L}\\p{N}_]+)");

    public static void addLinks(TextView text, int mask, ArrayList<Mentions> mentions, Context context) {
        SpannableString s = new SpannableString(text.getText());
        android.text.util.Linkify.addLinks(s, mask);

        Matcher m = HASHTAG.matcher(s);
        while (m.find()) {
            link(s, m.start(), m.end(), "mf_hashtag://" + m.group(1));
        }
        if (mentions != null) {
            for (Mentions mention : mentions) {
                m = Pattern.compile("(?<!\\S)@" + Pattern.quote(mention.getUsername()) + "(?![\\p{L}\\p{N}_])").matcher(s);
                while (m.find()) {
                    link(s, m.start(), m.end(), "mf_user://" + mention.getId() + "@" + mention.getUsername());
                }
            }
        }

        if (s.getSpans(0, s.length(), URLSpan.class).length > 0) {
            text.setText(s);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** Links the range in place of any link found inside it (e.g. digits taken for a phone number). */
    private static void link(SpannableString s, int start, int end, String url) {
        for (URLSpan span : s.getSpans(start, end, URLSpan.class)) {
            s.removeSpan(span);
        }
        s.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
