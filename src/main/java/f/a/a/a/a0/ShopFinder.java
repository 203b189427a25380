/*
 * Keeps one DataRequest for the finder's whole life. The constructor reads the identity fields
 * once, and setSearchCondition overwrites the search fields in place. search posts that request,
 * refills the shop list from the answer before passing the raw JSON to callback, and forwards
 * errors unchanged. Each search cancels the previous one, so only the latest answer reaches
 * callback.
 */
package f.a.a.a.a0;

import android.content.Context;

import app.net.util.UrlUtils;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;

import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.us.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the shops within a radius (km) of a position, nearest first; getShops() holds the last
 * answer's shops when callback hears of it.
 */
public class ShopFinder {
    public ApiCallback callback;
    public final Context context;
    /**
     * Written only in onSuccess on the main thread. getShops hands out copies, so callers cannot
     * change it.
     */
    private final List<Shop> shops = new ArrayList<>();
    /**
     * Identity values are read at construction. A barcode or key stored later is not seen by this
     * instance.
     */
    private final DataRequest request;
    private RequestExecutor.Call call;

    public ShopFinder(Context context) {
        this.context = context;
        request = new RequestFactory(context).create();
    }

    /** sort "0" orders the shops by distance. */
    public void setSearchCondition(double latitude, double longitude, float radius, String sort) {
        // String.valueOf gives decimal text such as "35.6812", but very small values use exponent
        // form, for example 1.0E-4. A float radius of 5 is sent as "5.0".
        request.params.put("latitude", String.valueOf(latitude));
        request.params.put("longitude", String.valueOf(longitude));
        request.params.put("radius", String.valueOf(radius));
        request.params.put("sort", sort);
    }

    /**
     * The search fields are sent only if setSearchCondition ran first. Otherwise the request
     * carries identity alone.
     */
    public void search() {
        cancel();
        String url = UrlUtils.buildUrl(context.getString(R.string.url_corporate_domain), context.getString(R.string.api_search_shop));
        call = RequestExecutor.post(url, request.params, new RequestExecutor.Listener() {
            @Override
            public void onSuccess(JSONObject json) {
                // Cleared before refilling, so an answer without "shops" leaves the list empty
                // instead of stale.
                shops.clear();
                JSONArray array = json.optJSONArray("shops");
                for (int i = 0; array != null && i < array.length(); i++) {
                    shops.add(new Shop(array.optJSONObject(i)));
                }
                // callback is read when the answer arrives and must be set by then.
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

    public List<Shop> getShops() {
        return new ArrayList<>(shops);
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
