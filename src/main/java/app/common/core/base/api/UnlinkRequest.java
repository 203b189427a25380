/*
 * Builds a POST with the SNS name and an id through RequestFactory and sends it to the unlink URL
 * of AccountApi. The caller's ApiCallback gets the answer through AccountApi.adapt.
 */
package app.common.core.base.api;

import android.content.Context;

import app.shared.base.core.api.ApiCallback;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;

import net.velnebex.passport.android.api.AccountApi;
import net.velnebex.passport.android.us.R;

/**
 * Unlinks an SNS account ("facebook", "google", "apple") from the member; the answer is the new
 * link status.
 */
public class UnlinkRequest {
    private final AccountApi api;

    public UnlinkRequest(Context context) {
        api = new AccountApi(context);
    }

    public void send(ApiCallback callback, String sns, String id) {
        // The factory's request is created first so the shared parameters are in place before sns
        // and id are added.
        DataRequest request = new RequestFactory(api.context).create();
        request.params.put("sns", sns);
        request.params.put("id", id);
        api.post(api.url(R.string.api_unlink_sns), request, AccountApi.adapt(callback));
    }
}
