/*
 * Loads the url from its web_view_url argument and leaves the header with no title and only a back
 * button.
 */
package net.velnebex.passport.android.fragment.web;

import net.velnebex.passport.android.fragment.common.WebFragment;

/**
 * The web screens the nav graph opens with a "web_view_url" argument (product/other, detail/list).
 */
public class WebViewFragment extends WebFragment {
    @Override
    public String getBaseUrl() {
        return getArguments().getString("web_view_url");
    }

    @Override
    public void onSetupToolbar() {
        resetActionBar();
        showActionBackButton();
    }
}
