package net.velnebex.passport.android.common;

import android.app.Application;

/**
 * The application: holds the static app context.
 */
public class MujiApplication extends Application {
    public static MujiApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
