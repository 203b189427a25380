/*
 * Each call builds a fresh identity request, adds the shop field and posts it to its own endpoint.
 * The returned Call is not kept, so these posts cannot be cancelled, and every answer reaches the
 * given callback.
 */
package f.a.a.a.a0;

import android.content.Context;
import android.text.TextUtils;

import app.net.util.UrlUtils;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;

import net.velnebex.passport.android.us.R;

import java.util.List;

/**
 * Follows a shop for the member, or unfollows several at once.
 */
public class ShopFollowManager {
    public final Context context;

    public ShopFollowManager(Context context) {
        this.context = context;
    }

    public void follow(String shopCode, ApiCallback callback) {
        DataRequest request = new RequestFactory(context).create();
        request.params.put("shopCode", shopCode);
        RequestExecutor.post(url(R.string.api_follow_shop), request.params, callback);
    }

    public void unfollow(List<String> shopCodes, ApiCallback callback) {
        DataRequest request = new RequestFactory(context).create();
        // Codes are joined with commas, so ["A1","B2"] becomes "A1,B2" and is sent encoded as
        // A1%2CB2. An empty list sends an empty value.
        request.params.put("shopCodes", TextUtils.join(",", shopCodes));
        RequestExecutor.post(url(R.string.api_unfollow_shop), request.params, callback);
    }

    /**
     * pathId is a string resource id for the API path, which is joined to the domain resource.
     */
    private String url(int pathId) {
        return UrlUtils.buildUrl(context.getString(R.string.url_corporate_domain), context.getString(pathId));
    }
}
