/*
 * Builds a DataRequest that already holds the two identity parameters, read from the default
 * shared preferences. The API classes start their requests here and then add their own fields. A
 * key that was never stored is still sent, with an empty string as its value.
 */
package app.shared.base.core.api.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.shared.base.core.request.DataRequest;

/**
 * Makes requests that carry the member's identity: the stored barcode number and the auth key
 * that the registration answered.
 */
public class RequestFactory {
    /** The application context (set by MujiApplication). */
    public static Context appContext;
    private final Context context;

    public RequestFactory(Context context) {
        this.context = context;
    }

    public DataRequest create() {
        DataRequest request = new DataRequest();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // barcodeNo goes in first, so it comes first in the encoded body, because params keeps
        // insertion order.
        request.params.put("barcodeNo", sp.getString("barcodeNo", ""));
        request.params.put("app_auth_key", sp.getString("app_auth_key", ""));
        return request;
    }
}
