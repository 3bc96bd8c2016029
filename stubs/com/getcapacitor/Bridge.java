// Stand-in for Capacitor's com.getcapacitor.Bridge (not served by any reachable registry):
// it only holds the page's WebView, the one member MainActivity uses.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
