/*
 * Because it extends RequestExecutor.Listener, any card-screen callback can be passed straight to
 * RequestExecutor.post. onProgress defaults to doing nothing, and post never calls it.
 */
package f.a.a.a.a0;

import app.shared.base.core.util.RequestExecutor;

/**
 * Answer of a card-screen API call: onErrorCode (HTTP status), onErrorMessage (no connection or
 * unreadable answer), onSuccess (the answer's JSON); onProgress is optional.
 */
public interface ApiCallback extends RequestExecutor.Listener {
    default void onProgress(int loaded, int total) {
    }
}
