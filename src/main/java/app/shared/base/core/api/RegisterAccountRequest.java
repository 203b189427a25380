/*
 * Runs the account registration as a Cancellable with a fixed URL and a DataRequest built
 * beforehand. Its Callback adapter passes each result to the caller's ApiCallback. A failure
 * passes on the stored errorMessage.
 */
package app.shared.base.core.api;

import app.shared.base.core.request.DataRequest;

import net.velnebex.passport.android.api.AccountApi;

import org.json.JSONObject;

/**
 * Registers a new account (answer: barcodeNo, app_auth_salt); run by RequestExecutor.
 */
public class RegisterAccountRequest extends Cancellable<JSONObject> {
    private final DataRequest request;
    private final String url;

    public RegisterAccountRequest(AccountApi api, DataRequest request, String url, final ApiCallback apiCallback) {
        super(api.context);
        this.request = request;
        this.url = url;
        callback = new Callback() {
            @Override
            public void onError(int errorCode) {
                apiCallback.onError(errorCode);
            }

            @Override
            public void onFailure(Cancellable<?> r) {
                // The message is read from the request, where Cancellable stored it just before
                // this call.
                apiCallback.onFailure(r.errorMessage);
            }

            @Override
            public void onSuccess(JSONObject json) {
                apiCallback.onSuccess(json);
            }
        };
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected DataRequest createRequest() {
        // The same request is returned on every execute, so a retry sends the same parameters.
        return request;
    }

    @Override
    protected JSONObject parse(JSONObject json) {
        // The answer is kept unparsed, so getResult returns the raw JSON that onSuccess also
        // receives.
        return json;
    }
}
