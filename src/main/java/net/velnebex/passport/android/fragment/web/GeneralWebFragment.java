/*
 * Shows the web page named by its url argument and sets up the shared header each time the screen
 * is set up.
 */
package net.velnebex.passport.android.fragment.web;

import android.view.View;

import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.us.R;

/**
 * A web screen showing the page of its "url" argument, under the header titled "title"
 * ("noTitle": no header).
 */
public class GeneralWebFragment extends WebFragment {
    @Override
    public String getBaseUrl() {
        return getArguments().getString("url");
    }

    @Override
    public void onSetupToolbar() {
        resetToolbar();
        setToolbarTitle(getArguments().getString("title"), getArguments().getString("title"));
        View header = requireActivity().findViewById(R.id.header);
        if (header != null) {
            // The header belongs to the activity, so it is made visible or gone on every setup; a
            // missing noTitle reads as false and keeps it visible.
            header.setVisibility(getArguments().getBoolean("noTitle") ? View.GONE : View.VISIBLE);
        }
    }
}
