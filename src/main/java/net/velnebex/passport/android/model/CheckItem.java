/*
 * Holds one checklist entry, filled from JSON by parse; missing keys give empty strings and false
 * rather than null.
 */
package net.velnebex.passport.android.model;

import org.json.JSONObject;

/**
 * One entry of the terms' consent checklist: its text, an optional page that explains it, and
 * whether the user has ticked it.
 */
public class CheckItem {
    public String title;
    public String url;
    public boolean checked;

    public void parse(JSONObject obj) {
        title = obj.optString("title");
        url = obj.optString("url");
        checked = obj.optBoolean("checked");
    }
}
