package b.z;

import android.util.Log;

/**
 * The app's log: a trace point, a verbose message and a caught exception.
 */
public final class w {
    private static final String TAG = "Passport";

    private w() {
    }

    /** Logs the calling method as a trace point. */
    public static void P() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void a(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
