/*
 * Publishes this application object through several static fields and two shared context holders
 * as soon as it is created, so code without a Context can reach it. Lifecycle callbacks count the
 * started activities to keep the background flag. A static list holds the login listeners that
 * MainActivity notifies after a login returns.
 */
package net.velnebex.passport.android.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.util.AppScope;

/**
 * The application: holds the static app context.
 */
public class MujiApplication extends Application {
    /**
     * These three fields and the two holders below are set in onCreate and are null before it
     * runs.
     */
    public static MujiApplication instance;
    public static MujiApplication appContext;
    public static MujiApplication app;

    /** Screens that want the result of a login; MainActivity tells them (mode -100: a login finished). */
    public static List<OnLoginStateListener> stateListeners = new ArrayList<>();
    /** True while none of the app's activities is started. */
    public static boolean isInBackground = true;
    /**
     * Number of activities between onActivityStarted and onActivityStopped. Only the lifecycle
     * callbacks change it, and they run on the main thread.
     */
    private int startedActivities;

    public interface OnLoginStateListener {
        void onLoginResult(int mode, int requestCode, int resultCode, Bundle data);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        app = this;
        // Set before any activity starts, so requests built later find a context.
        AppScope.Holder.context = this;
        RequestFactory.appContext = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { isInBackground = ++startedActivities == 0; }
            @Override public void onActivityStopped(Activity activity) { isInBackground = --startedActivities == 0; }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Tells every listener a login result; a copy is walked, as listeners leave in onPause. */
    public static void notifyLoginResult(int mode, int requestCode, int resultCode, Bundle data) {
        for (OnLoginStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onLoginResult(mode, requestCode, resultCode, data);
        }
    }
}
