/*
 * Fixed to the US locale, so stored date text does not change with the device's language setting.
 */
package lib.app.shared.common.util;

import java.util.Locale;

/**
 * The locale of the dates the app stores (such as the day of the last auto login).
 */
public final class DateLocale {
    public static final Locale LOCALE = Locale.US;

    private DateLocale() {
    }
}
