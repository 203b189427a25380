/*
 * Request whose URL joins the corporate domain and the terms API path, and whose answer is parsed
 * into a GeneralList that Cancellable keeps as its result.
 */
package app.shared.base.core.api;

import android.content.Context;

import app.net.util.UrlUtils;

import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.us.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the terms of use (versions, apply dates, checklists); getResult() holds them after
 * onSuccess.
 */
public class AgreementRequest extends Cancellable<GeneralList> {
    public AgreementRequest(Context context) {
        super(context);
    }

    @Override
    protected String getUrl() {
        return UrlUtils.buildUrl(context.getString(R.string.url_corporate_domain), context.getString(R.string.api_get_terms));
    }

    @Override
    protected GeneralList parse(JSONObject json) throws JSONException {
        // A JSONException thrown here is caught by Cancellable and reported through onFailure
        // instead of onSuccess.
        return new GeneralList(json);
    }
}
