/*
 * Base of requests run through RequestExecutor.post. Subclasses give the URL and may replace the
 * request body and the parsing. execute cancels any running call, posts the parameters, stores the
 * parsed answer, then calls the single Callback.
 */
package app.shared.base.core.api;

import android.content.Context;

import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that can be started again and cancelled; its parsed answer is kept in getResult().
 */
public abstract class Cancellable<T> {
    /** Answer of a request: HTTP error status, failure (see errorMessage), or success. */
    public interface Callback {
        void onError(int errorCode);

        void onFailure(Cancellable<?> request);

        void onSuccess(JSONObject json);
    }

    /**
     * Must be set before execute; each answer calls it without a null check.
     */
    public Callback callback;
    public String errorMessage;
    public final Context context;
    protected T result;
    /**
     * Only the latest call is kept, so cancel reaches only that one.
     */
    private RequestExecutor.Call call;

    protected Cancellable(Context context) {
        this.context = context;
    }

    protected abstract String getUrl();

    protected DataRequest createRequest() {
        return new RequestFactory(context).create();
    }

    /** The answer's model; the base keeps none. */
    protected T parse(JSONObject json) throws JSONException {
        return null;
    }

    /** Starts the request; a running one is cancelled first. */
    public void execute() {
        // Cancelling first means a second execute never leaves two answers racing for the same
        // callback.
        cancel();
        call = RequestExecutor.post(getUrl(), createRequest().params, new RequestExecutor.Listener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The result is stored before onSuccess, so getResult is ready inside the
                    // callback. When parsing fails it keeps its earlier value.
                    result = parse(json);
                } catch (JSONException e) {
                    // A parse failure is turned into a failure message, so errorMessage is set and
                    // onSuccess is not called.
                    onErrorMessage(String.valueOf(e));
                    return;
                }
                callback.onSuccess(json);
            }

            @Override
            public void onErrorCode(int statusCode) {
                callback.onError(statusCode);
            }

            @Override
            public void onErrorMessage(String message) {
                // Set before onFailure, which receives this request and reads the message from it.
                errorMessage = message;
                callback.onFailure(Cancellable.this);
            }
        });
    }

    public T getResult() {
        return result;
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
