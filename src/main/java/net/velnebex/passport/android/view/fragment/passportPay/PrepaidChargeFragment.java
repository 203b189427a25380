/*
 * Supplies the web page for prepaid charging: getBaseUrl joins the corporate domain and the charge
 * path with UrlUtils.resolveUrl, whose true flag adds the locale path.
 */
package net.velnebex.passport.android.view.fragment.passportPay;

import app.net.util.UrlUtils;

import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.us.R;

/**
 * The prepaid charge page (opened in ModalActivity by mujipassport://prepaidcharge).
 */
public class PrepaidChargeFragment extends WebFragment {
    @Override
    public String getBaseUrl() {
        return UrlUtils.resolveUrl(getString(R.string.url_corporate_domain), getString(R.string.web_url_prepaid_charge), true);
    }
}
