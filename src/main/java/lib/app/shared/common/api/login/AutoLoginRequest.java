/*
 * request adds the target url to an identity request, posts it to the auto-login endpoint and maps
 * RequestExecutor's answers onto the web-screen callback: onErrorCode becomes onFailure, and
 * onErrorMessage becomes onUnknownError. The Call is not kept, so a login request cannot be
 * cancelled. extractUrl reads the answered URL from the success JSON.
 */
package lib.app.shared.common.api.login;

import android.content.Context;

import app.net.util.UrlUtils;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;

import lib.app.shared.common.api.ApiCallback;

import net.velnebex.passport.android.us.R;

import org.json.JSONObject;

/**
 * Signs the member in to the web pages: the API answers a one-time URL that logs in and goes on
 * to the page asked for.
 */
public class AutoLoginRequest {
    public final Context context;

    public AutoLoginRequest(Context context) {
        this.context = context;
    }

    public void request(String url, final ApiCallback callback) {
        DataRequest request = new RequestFactory(context).create();
        // The page asked for goes in the "url" parameter next to the identity fields.
        request.params.put("url", url);
        String api = UrlUtils.buildUrl(context.getString(R.string.url_corporate_domain), context.getString(R.string.api_auto_login));
        RequestExecutor.post(api, request.params, new RequestExecutor.Listener() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onErrorCode(int statusCode) {
                callback.onFailure(statusCode);
            }

            @Override
            public void onErrorMessage(String message) {
                callback.onUnknownError(message);
            }
        });
    }

    public String extractUrl(JSONObject json) {
        // An answer without "url" gives an empty string, not null.
        return json.optString("url");
    }
}
