/*
 * Keeps a terms-of-use version as raw JSON text plus its version, applyDate and description, each
 * an empty string when absent.
 */
package net.velnebex.passport.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One version of the terms of use, as the agreement API sends it. The whole object is kept in
 * json, so screens can read fields such as its "checklist".
 */
public class GeneralItem {
    public String json;
    public String version;
    public String applyDate;
    public String description;

    public GeneralItem(JSONObject obj) {
        json = obj.toString();
        version = obj.optString("version");
        applyDate = obj.optString("applyDate");
        description = obj.optString("description");
    }

    /** The array under key, or null when there is none. */
    public JSONArray getJsonArray(JSONObject obj, String key) throws JSONException {
        // A key that holds JSON null also gives null; a value that is not an array makes
        // getJSONArray throw.
        return obj.has(key) && !obj.isNull(key) ? obj.getJSONArray(key) : null;
    }
}
