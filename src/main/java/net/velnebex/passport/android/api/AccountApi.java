/*
 * Wraps the account endpoints and keeps one RequestExecutor call per instance. Each public call
 * builds its URL from the corporate domain and a path resource, then goes through post, which
 * cancels any call still running before it starts the new one. adapt translates the answers to
 * either the shared ApiCallback or the local one. load also stores each successful JSON under
 * CACHE_KEY, and getCachedInfo parses it back.
 */
package net.velnebex.passport.android.api;

import android.content.Context;
import android.preference.PreferenceManager;

import app.net.util.UrlUtils;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;

import f.a.a.a.y.MembershipCardInfo;

import net.velnebex.passport.android.us.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's account API: account info (the last good answer is kept, so an error can still
 * show it), store follow, SNS link status and any account update. The boolean each call takes is
 * the callers' background flag; every call runs in the background anyway.
 */
public class AccountApi {
    /**
     * Preference key of the raw JSON from the last successful load; each success overwrites it,
     * and nothing in this class clears it.
     */
    static final String CACHE_KEY = "accountInfoCache";

    public final Context context;
    /**
     * The call in flight; every post replaces it.
     */
    private RequestExecutor.Call call;

    public AccountApi(Context context) {
        this.context = context;
    }

    /** Loads the account info; a success is kept as the cached info. */
    public void load(final RequestExecutor.Listener callback, boolean background) {
        post(url(R.string.api_get_account_info), new RequestFactory(context).create(), new RequestExecutor.Listener() {
            @Override
            public void onSuccess(JSONObject json) {
                // commit writes synchronously before the caller hears of the success, so a
                // getCachedInfo made inside the callback already sees the new answer.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CACHE_KEY, json.toString()).commit();
                callback.onSuccess(json);
            }

            @Override
            public void onErrorCode(int statusCode) {
                callback.onErrorCode(statusCode);
            }

            @Override
            public void onErrorMessage(String message) {
                callback.onErrorMessage(message);
            }
        });
    }

    public void fetchAccount(ApiCallback callback, boolean background) {
        load(adapt(callback), background);
    }

    public void storeFollow(app.shared.base.core.api.ApiCallback callback, boolean background) {
        post(url(R.string.api_store_follow), new RequestFactory(context).create(), adapt(callback));
    }

    public void getSnsLinkStatus(app.shared.base.core.api.ApiCallback callback, boolean background) {
        post(url(R.string.api_get_sns_link_status), new RequestFactory(context).create(), adapt(callback));
    }

    public void sendRequest(String url, ApiCallback callback, DataRequest request, boolean background) {
        post(url, request, adapt(callback));
    }

    /** The last good account answer, or null when there has been none. */
    public MembershipCardInfo getCachedInfo() {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(CACHE_KEY, null);
        try {
            // A stored string that no longer parses as JSON counts the same as none and gives
            // null.
            return json == null ? null : new MembershipCardInfo(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public MembershipCardInfo getUserInfo() {
        return getCachedInfo();
    }

    /** Cancels the running call; its answer is not delivered. */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public void post(String url, DataRequest request, RequestExecutor.Listener listener) {
        // Cancelling first means two calls on one instance never run at once. A caller that needs
        // two answers together needs two instances.
        cancel();
        call = RequestExecutor.post(url, request.params, listener);
    }

    public String url(int pathId) {
        return UrlUtils.buildUrl(context.getString(R.string.url_corporate_domain), context.getString(pathId));
    }

    /**
     * Maps the executor's three outcomes to the shared callback: the status code goes to onError
     * and the message to onFailure.
     */
    public static RequestExecutor.Listener adapt(final app.shared.base.core.api.ApiCallback callback) {
        return new RequestExecutor.Listener() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onErrorCode(int statusCode) {
                callback.onError(statusCode);
            }

            @Override
            public void onErrorMessage(String message) {
                callback.onFailure(message);
            }
        };
    }

    /**
     * The local callback takes them the other way round: the status code goes to onFailure and the
     * message to onError. Using the wrong adapter would swap the error handling.
     */
    static RequestExecutor.Listener adapt(final ApiCallback callback) {
        return new RequestExecutor.Listener() {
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
                callback.onError(message);
            }
        };
    }
}
