package com.ralvavan.dp.reader.layoutelements.webview;

import android.webkit.WebView;

import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;

/**
 * Settings shared by the reader's web views.
 */
public class WebViewConfiguration {

    /**
     * Turns on what HTML5 pages need (JavaScript, DOM storage, databases, file access, media
     * started from script).
     */
    public static void applyHTML5Configuration(WebView webView) {
        // Every reader web view gets the same settings through this one call.
        WebViewHTML5Configuration.applyHTML5Configuration(webView);
    }
}
