/*
 * Code without a Context can reach the application context through a static field here. The field
 * stays null until something assigns it.
 */
package app.shared.base.core.util;

import android.content.Context;

/**
 * The app-wide scope: Holder.context is the application context (set by MujiApplication).
 */
public final class AppScope {
    private AppScope() {
    }

    public static final class Holder {
        public static Context context;

        private Holder() {
        }
    }
}
