/*
 * Collects stateless static helpers: a screen-reader reading of digit strings, the display size,
 * the app locale from UrlUtils, and date reformatting in that locale.
 */
package net.velnebex.passport.android.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.net.util.UrlUtils;
import net.velnebex.passport.android.common.MujiApplication;

/**
 * Texts for screen readers, and the locale, date and display helpers the screens share.
 */
public final class ContentDescriptions {
    private ContentDescriptions() {
    }

    /** A number read digit by digit: "1234 5678" becomes "1 2 3 4, 5 6 7 8". */
    public static String getContentDescription(Context context, String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == ' ') {
                // Traced for "12 34": the digits give "1 2 ", the space drops the trailing blank
                // and adds ", ", then "3 4 " follows, and the final trim gives "1 2, 3 4".
                sb.setLength(sb.length() == 0 ? 0 : sb.length() - 1);
                sb.append(", ");
            } else {
                sb.append(c).append(' ');
            }
        }
        return sb.toString().trim();
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /** The app's locale (UrlUtils.getAppLocale). */
    public static Locale getLocale() {
        return UrlUtils.getAppLocale(MujiApplication.appContext);
    }

    /** The date in another format; a date that does not fit the from-format is given back as it is. */
    public static String convertDateFormat(String date, String from, String to) {
        try {
            // Both patterns use the app locale, so month and day names are parsed and written in
            // it.
            return new SimpleDateFormat(to, getLocale()).format(new SimpleDateFormat(from, getLocale()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
