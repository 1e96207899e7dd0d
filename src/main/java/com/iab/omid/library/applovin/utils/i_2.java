/*
 * Forwards to static OmidJsBridge methods: the two-argument a removes the callback for a script,
 * and the four-argument a adds one along with the scripts to inject.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

import webview.OmidJsBridge;

public class i_2 {
    public void a(WebView webView, String script) {
        OmidJsBridge.removeCallback(webView, script);
    }

    public void a(
            WebView webView,
            String script,
            Set<String> jsToInject,
            OmidJsBridge.InjectionCallback callback
    ) {
        OmidJsBridge.addCallback(webView, script, jsToInject, callback);
    }
}
