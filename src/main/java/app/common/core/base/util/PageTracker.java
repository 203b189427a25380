/*
 * Keeps the latest screen view and the user id in static fields shared by every instance, and logs
 * each call through AppLog.verbose.
 */
package app.common.core.base.util;

import android.app.Activity;
import android.content.Context;

import support.diagnostics.AppLog;

import app.common.core.base.model.tracking.ScreenTrackingParams;

/**
 * Stand-in for the analytics service (not rebuilt): it logs each screen view and keeps the last
 * one and the tracked user id, so the app's tracking can be seen.
 */
public class PageTracker {
    /**
     * Static, so any PageTracker or other code reads the same last view.
     */
    public static String lastScreenName;
    public static ScreenTrackingParams lastParams;
    public static String userId;

    public final Context context;

    public PageTracker(Context context) {
        this.context = context;
    }

    /** A screen view: the screen's name and its parameters. */
    public void track(Activity activity, String screenName, ScreenTrackingParams params) {
        // The activity is not used. params must not be null, because its map is read for the log
        // line.
        lastScreenName = screenName;
        lastParams = params;
        AppLog.verbose("[PageTracker]screen:" + screenName + " " + params.params);
    }

    /** The user id that later screen views belong to. */
    public void track(String userId) {
        // Overwrites the previous id; no views are re-sent.
        PageTracker.userId = userId;
        AppLog.verbose("[PageTracker]user:" + userId);
    }
}
