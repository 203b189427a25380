/*
 * Turns each of RequestExecutor's three answers into the matching call on the loader's
 * loadListener. The field is read when the answer arrives, so the listener must be set before
 * then.
 */
package f.a.a.a.a0;

import f.a.a.a.y.ShopSummary;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the coupon answer ({"shops": [...]}) into ShopSummary items for the loader's listener.
 */
public class CouponLoadCallback implements ApiCallback {
    public final CouponLoader loader;

    public CouponLoadCallback(CouponLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess(JSONObject json) {
        List<ShopSummary> list = new ArrayList<>();
        JSONArray shops = json.optJSONArray("shops");
        // A missing or non-array "shops" gives an empty list, which is still delivered through
        // onLoaded.
        for (int i = 0; shops != null && i < shops.length(); i++) {
            list.add(new ShopSummary(shops.optJSONObject(i)));
        }
        loader.loadListener.onLoaded(list);
    }

    @Override
    public void onErrorCode(int statusCode) {
        // The HTTP status goes to onLoadError and the failure text to onLoadFailure, so listeners
        // can tell a server refusal from a connection fault.
        loader.loadListener.onLoadError(statusCode);
    }

    @Override
    public void onErrorMessage(String message) {
        loader.loadListener.onLoadFailure(message);
    }
}
