/*
 * Adds nothing to ModalActivity except a factory for the intent that opens a GeneralWebFragment.
 */
package net.velnebex.passport.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.net.util.UrlUtils;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;

/**
 * A page of the app's web site on its own screen (GeneralWebFragment in the modal frame).
 */
public class WebViewActivity extends ModalActivity {
    /** url with the query parameters of params (may be null), under the header titled title (may be null). */
    public static Intent createIntent(Context context, String url, String title, Bundle params) {
        // The extras use the keys url and title, the same keys GeneralWebFragment reads from its
        // arguments; UrlUtils.createUrl merges the query parameters into the url before it is
        // stored.
        return new Intent(context, WebViewActivity.class).putExtra("fragmentClass", GeneralWebFragment.class)
                .putExtra("url", UrlUtils.createUrl(url, params)).putExtra("title", title);
    }
}
