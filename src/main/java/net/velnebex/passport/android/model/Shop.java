/*
 * Reads a shop's code, name and status from JSON; any missing key becomes an empty string.
 */
package net.velnebex.passport.android.model;

import org.json.JSONObject;

/**
 * A shop of the shop search answer. status is "1" when the member already follows it.
 */
public class Shop {
    public String code;
    public String name;
    public String status;

    public Shop(JSONObject json) {
        code = json.optString("code");
        name = json.optString("name");
        status = json.optString("status");
    }
}
