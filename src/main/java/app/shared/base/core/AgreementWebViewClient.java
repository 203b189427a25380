/*
 * Decides per link whether the terms page's WebView loads it itself or hands it to another app.
 */
package app.shared.base.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.net.util.UrlUtils;

import net.velnebex.passport.android.AgreementActivity;

/**
 * The terms page's WebView client: links that belong in the app's WebView
 * (UrlUtils.shouldOpenInWebView) stay in it; any other link opens outside the app.
 */
public class AgreementWebViewClient extends WebViewClient {
    public final AgreementActivity activity;

    public AgreementWebViewClient(AgreementActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (UrlUtils.shouldOpenInWebView(url)) {
            // Returning false lets this WebView load the URL itself.
            return false;
        }
        // An ACTION_VIEW intent opens the link in another app; returning true stops the WebView
        // from loading it as well.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
