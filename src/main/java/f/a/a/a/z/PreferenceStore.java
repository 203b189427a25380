/*
 * A single-instance enum that reads and writes the given context's default shared preferences on
 * every call, with no cached state. Each put uses commit, which writes to storage synchronously on
 * the calling thread.
 */
package f.a.a.a.z;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values kept in the default preferences; a missing string reads "", a missing int 0.
 */
public enum PreferenceStore {
    INSTANCE;

    public String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public void putString(Context context, String key, String value) {
        // commit blocks until the write is done, and its boolean success result is dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }
}
