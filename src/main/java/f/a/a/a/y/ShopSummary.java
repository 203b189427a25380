/*
 * Copies the shop's code and name and the title of each coupon, in answer order; coupon ids are
 * not kept. A missing "coupons" array leaves the list empty.
 */
package f.a.a.a.y;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop that has coupons for the member (coupon API: {"shops": [{code, name, coupons: [{id,
 * title}]}]}), with its coupons' titles.
 */
public class ShopSummary {
    public String code;
    public String name;
    public List<String> coupons = new ArrayList<>();

    public ShopSummary(JSONObject json) {
        code = json.optString("code");
        name = json.optString("name");
        JSONArray array = json.optJSONArray("coupons");
        for (int i = 0; array != null && i < array.length(); i++) {
            coupons.add(array.optJSONObject(i).optString("title"));
        }
    }
}
