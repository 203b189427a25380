/*
 * AccountApi.adapt maps each executor outcome to one of these three methods.
 */
package net.velnebex.passport.android.api;

import org.json.JSONObject;

/**
 * Answer of an account API call: onFailure (HTTP status), onError (no connection or unreadable
 * answer), onSuccess (the answer's JSON).
 */
public interface ApiCallback {
    void onSuccess(JSONObject response);

    void onFailure(int statusCode);

    void onError(String message);
}
