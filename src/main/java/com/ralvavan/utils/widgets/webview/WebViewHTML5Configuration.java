package com.ralvavan.utils.widgets.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Turns on the WebView settings that HTML5 pages rely on.
 */
public class WebViewHTML5Configuration {

    /**
     * Changes this WebView's settings, so pages it loads afterwards get them.
     */
    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // localStorage / sessionStorage and Web SQL
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Local documents are loaded from file URLs.
        settings.setAllowFileAccess(true);
        // <video> and <audio> may start from script.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}
