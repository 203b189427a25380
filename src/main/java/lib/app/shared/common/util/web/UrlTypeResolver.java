/*
 * getUrlType pairs the first three resource patterns with ProductDetail, ProductList and
 * OtherDetail, and tests each against the whole URL. Any extra patterns are ignored, and a null
 * URL always falls through to OtherList. applyUserAgent checks the agent's ending first, so
 * repeated calls on the same WebView add the suffix only once.
 */
package lib.app.shared.common.util.web;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import f.a.a.a.t.t.PageType;

import net.velnebex.passport.android.us.R;

/**
 * Tells a page's type from its URL, and sets the app's user agent on a WebView.
 */
public final class UrlTypeResolver {
    public static final String USER_AGENT_SUFFIX = " PassportApp";

    private UrlTypeResolver() {
    }

    /** The WebView's user agent gets the app's mark, once. */
    public static void applyUserAgent(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        String userAgent = settings.getUserAgentString();
        // For example, an agent ending "Mobile Safari/537.36" gets " PassportApp" appended. A
        // second call sees that ending and changes nothing.
        if (userAgent == null || !userAgent.endsWith(USER_AGENT_SUFFIX)) {
            settings.setUserAgentString((userAgent == null ? "" : userAgent) + USER_AGENT_SUFFIX);
        }
    }

    /** The PageType's type of a URL: the patterns in url_type_patterns, in order; any other URL is OtherList. */
    public static int getUrlType(Context context, String url) {
        String[] patterns = context.getResources().getStringArray(R.array.url_type_patterns);
        PageType[] types = {PageType.ProductDetail, PageType.ProductList, PageType.OtherDetail};
        for (int i = 0; i < patterns.length && i < types.length; i++) {
            // String.matches requires the pattern to cover the entire URL, not just part of it. A
            // pattern with invalid regex syntax throws PatternSyntaxException.
            if (url != null && url.matches(patterns[i])) {
                return types[i].getType();
            }
        }
        return PageType.OtherList.getType();
    }

    public static String currentUrl(WebView webView) {
        // Returns null before the WebView has loaded any page.
        return webView.getUrl();
    }
}
