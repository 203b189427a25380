/*
 * Builds the coupon request from the member's identity, resolves the endpoint from the domain and
 * path resources, and posts it. CouponLoadCallback turns the answer into ShopSummary objects for
 * loadListener. Only the latest call is kept, so starting a new one cancels the one before.
 */
package f.a.a.a.a0;

import android.content.Context;

import app.net.util.UrlUtils;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;

import f.a.a.a.y.ShopSummary;

import net.velnebex.passport.android.us.R;

import java.util.List;

/**
 * Loads the shops that hold coupons for the member; the result reaches loadListener.
 */
public class CouponLoader {
    /** The coupon answer: an HTTP error status, a failure message, or the shops with coupons. */
    public interface CouponLoadListener {
        void onLoadError(int statusCode);

        void onLoadFailure(String message);

        void onLoaded(List<ShopSummary> list);
    }

    public CouponLoadListener loadListener;
    public final Context context;
    /**
     * The last posted call, or null before the first execute.
     */
    private RequestExecutor.Call call;

    public CouponLoader(Context context) {
        this.context = context;
    }

    public DataRequest createRequest() {
        return new RequestFactory(context).create();
    }

    public String getRequestUrl() {
        // The domain and the API path come from separate string resources and are joined by
        // UrlUtils.buildUrl.
        return UrlUtils.buildUrl(context.getString(R.string.url_corporate_domain), context.getString(R.string.api_get_coupons));
    }

    /**
     * Cancels any earlier call first, so only this call's answer reaches callback. The url and
     * request come from the caller, normally getRequestUrl and createRequest.
     */
    public void execute(String url, CouponLoadCallback callback, DataRequest request, boolean background) {
        cancel();
        call = RequestExecutor.post(url, request.params, callback);
    }

    /**
     * Does nothing before the first execute. On a call that already delivered, it only sets the
     * flag.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
