/*
 * String helpers: null-aware checks and defaults, a literal split, conversion of values to
 * strings, case-insensitive highlighting in a SpannableString, and mapping of a URL to a file
 * name.
 */
package tiny.lib.misc.utils;

import java.util.ArrayList;
import java.util.Locale;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

public final class StringUtils {
    private StringUtils() {
    }

    /** Null or of length 0; whitespace is not empty. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean areEqual(String a, String b) {
        // Two nulls are equal; a null and a non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    /** "" for null, else o.toString(). */
    public static String emptyIfNull(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String defaultIfEmpty(String s, String def) {
        // An empty string also gets def: defaultIfEmpty("", "x") gives "x", but " " is kept.
        return isEmpty(s) ? def : s;
    }

    /**
     * Splits s at each occurrence of the literal separator (not a regular expression). Pieces are
     * not trimmed and empty pieces are kept: split(",", "win, prize,") gives "win", " prize", "".
     */
    public static String[] split(String separator, String s) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int at;
        // indexOf without a regex, so separators such as "." or "|" match literally.
        while ((at = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, at));
            start = at + separator.length();
        }
        // The text after the last separator is always added, so s without a separator gives a
        // single piece, s itself.
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static String[] toStringArray(Object... values) {
        String[] res = new String[values.length];
        for (int i = 0; i < values.length; i++)
            res[i] = String.valueOf(values[i]);
        return res;
    }

    /** Gives each case-insensitive occurrence of filter in text the background color; null text is empty. */
    public static SpannableString highlightMatches(String text, String filter, int bgColor) {
        text = emptyIfNull(text);
        SpannableString res = new SpannableString(text);
        if (!isEmpty(filter)) {
            // Both sides use the same locale lowercasing, so matching ignores case and offsets are
            // taken in text.
            String lowText = text.toLowerCase(Locale.getDefault());
            String lowFilter = filter.toLowerCase(Locale.getDefault());
            int at = lowText.indexOf(lowFilter);
            while (at >= 0) {
                res.setSpan(new BackgroundColorSpan(bgColor), at, at + lowFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the match, so matches never overlap: "aaaa" with filter
                // "aa" marks 0 to 2 and 2 to 4.
                at = lowText.indexOf(lowFilter, at + lowFilter.length());
            }
        }
        return res;
    }

    /** Maps a URL to a name that is safe for a file. */
    public static String toFileName(String url) {
        // Every character outside letters, digits, dot, underscore and minus becomes '_':
        // "a/b?c=1" gives "a_b_c_1".
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
