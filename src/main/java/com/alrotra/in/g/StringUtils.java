/*
 * Small string helpers: emptiness checks that also treat the text "null" as empty, punctuation
 * removal and detection, turning <em> markers into colored font tags, URL encoding and HTML
 * parsing.
 */
package com.alrotra.in.g;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[1][3-8]+\\d{9}");

    public static boolean isEmptyOrNull(String string) {
        // The check ignores case, so "NULL" and "Null" also count as empty.
        return TextUtils.isEmpty(string) || string.equalsIgnoreCase("null");
    }

    public static boolean isLeapp(String string) {
        return "leapp".equalsIgnoreCase(string);
    }

    public static String removeSpecialChars(String str) {
        // Deletes every character listed in the class, ASCII and full-width, then trims. For
        // example, "a, b!" becomes "a b".
        return Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&;*（）——+|{}【】‘；：”“’。，、？]").matcher(str).replaceAll("").trim();
    }

    public static String highlight(String title, String highlightColor) {
        if (title != null && title.length() > 0) {
            // For example, "a <em>b</em>" with "#FF0000" becomes "a <font
            // color=\"#FF0000\">b</font>". The color is part of a replaceAll replacement string,
            // where $ and \ are special.
            return title.replaceAll("<em>", "<font color=\"" + highlightColor + "\">").replaceAll("</em>", "</font>");
        }
        return title;
    }

    public static String stripHighlight(String title) {
        if (title != null && title.length() > 0) {
            return title.replaceAll("<em>", "").replaceAll("</em>", "");
        }
        return title;
    }

    public static boolean containsSpecialChars(String str) {
        return Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&;*（）——+|{}【】‘；：”“’。，、？]").matcher(str).find();
    }

    public static boolean isChinese(String str) {
        // matches() requires the whole string to be a single character from the range, so any
        // longer string returns false.
        return Pattern.compile("[一-龥]").matcher(str).matches();
    }

    public static String urlEncode(String url, String charset) {
        // Null or empty input, and any encoding failure such as an unknown charset, return the
        // text unchanged.
        if (!TextUtils.isEmpty(url)) {
            try {
                url = URLEncoder.encode(url, charset);
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
        return url;
    }

    public static String urlEncode(String text) {
        return urlEncode(text, "UTF-8");
    }

    public static Spanned toHtml(String html) {
        return isEmptyOrNull(html) ? new SpannableString("") : Html.fromHtml(html);
    }
}
