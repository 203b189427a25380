/*
 * Three-way answer for account requests; RegisterAccountRequest forwards its results to it.
 */
package app.shared.base.core.api;

import org.json.JSONObject;

/**
 * Answer of an account API call: an HTTP error status, a failure message (no connection or an
 * unreadable answer), or the answer's JSON.
 */
public interface ApiCallback {
    void onError(int errorCode);

    void onFailure(String errorMsg);

    void onSuccess(JSONObject json);
}
