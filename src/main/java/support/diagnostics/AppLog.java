package support.diagnostics;

import android.util.Log;

/**
 * Diagnostic log: trace() logs the calling method as a trace point.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void trace() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("Passport", caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
