/*
 * Static logging helpers that write under one tag. trace() creates a Throwable and reads stack
 * frame 1, which is the method that called trace(), and logs that method's class, name and line at
 * debug level.
 */
package support.diagnostics;

import android.util.Log;

/**
 * The app's log: trace() logs the calling method as a trace point; a verbose message and a caught
 * exception.
 */
public final class AppLog {
    private static final String TAG = "Passport";

    private AppLog() {
    }

    public static void trace() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void warn(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
