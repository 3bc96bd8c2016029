// Stand-in for Capacitor's com.getcapacitor.BridgeActivity (not served by any reachable registry):
// a plain Activity that shows a WebView with JavaScript enabled and keeps it in the field bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads no page, unlike Capacitor's BridgeActivity, which loads the app's web assets.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }
}
