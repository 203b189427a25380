/*
 * Joins two string resources with UrlUtils.buildUrl to form the page URL, then uses
 * UrlUtils.createUrl to add the scanned code as the jan_code query parameter.
 */
package net.velnebex.passport.android.fragment.web;

import android.os.Bundle;

import app.net.util.UrlUtils;

import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.us.R;

/**
 * The product choice page of a scanned JAN code ("jan_code" argument).
 */
public class MultipleChoiceProductWebFragment extends WebFragment {
    @Override
    public String getBaseUrl() {
        Bundle query = new Bundle();
        query.putString("jan_code", getArguments().getString("jan_code"));
        return UrlUtils.createUrl(UrlUtils.buildUrl(getString(R.string.url_ec_site_top_domain), getString(R.string.web_url_multiple_choice_product)), query);
    }
}
