/*
 * Stand-in for Capacitor's Bridge, whose Android core is not served here: it owns the WebView and
 * loads the start page, server.url of the app's capacitor.config.json. Only the members that the
 * app calls.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {

    private final WebView webView;

    Bridge(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(serverUrl(context));
    }

    private static String serverUrl(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("server").getString("url");
        } catch (IOException | JSONException e) {
            // With no server.url this stub throws, unlike Capacitor, which then serves the bundled
            // web assets.
            throw new IllegalStateException("capacitor.config.json gives no server.url", e);
        }
    }

    public WebView getWebView() {
        return webView;
    }
}
