/*
 * Reads the build_flavor string resource through the static application instance on every call, so
 * it only works after that instance has been set.
 */
package lib.app.shared.common.util;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.us.R;

/**
 * The environment the app was built for: its flavor ("production" or another) is the setting build_flavor.
 */
public enum Environment {
    PRODUCTION;

    public String getFlavor() {
        return MujiApplication.instance.getString(R.string.build_flavor);
    }
}
