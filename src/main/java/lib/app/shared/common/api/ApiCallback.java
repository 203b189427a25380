/*
 * Carries the same three outcomes as RequestExecutor.Listener under other names. The string passed
 * to onUnknownError is the failure message, not a code.
 */
package lib.app.shared.common.api;

import org.json.JSONObject;

/**
 * Answer of a web-screen API call: onFailure (HTTP status), onUnknownError (no connection or
 * unreadable answer), onSuccess (the answer's JSON).
 */
public interface ApiCallback {
    void onFailure(int errorCode);

    void onUnknownError(String errorCode);

    void onSuccess(JSONObject resultObject);
}
