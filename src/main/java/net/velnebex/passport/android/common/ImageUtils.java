/*
 * Holds the built-in fallback icons; ImageLoader.loadIconBitmap decodes an entry's resId when no
 * icon file can be used.
 */
package net.velnebex.passport.android.common;

import net.velnebex.passport.android.us.R;

/**
 * Image helpers shared by the screens.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * The built-in pictures shown when no icon of one's own is set.
     */
    public enum IconDefaults {
        DEFAULT_USER_ICON(R.drawable.default_user_icon);

        /**
         * Drawable resource id decoded as the fallback.
         */
        public final int resId;

        IconDefaults(int resId) {
            this.resId = resId;
        }
    }
}
