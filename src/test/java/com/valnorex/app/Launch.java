/*
 * Optionally switches the shadow UI mode to television, then chooses a launcher or deep-link
 * intent from system properties and drives MainActivity through its startup. It then drains the
 * main looper so queued startup work runs, and reads back the URL the WebView was last told to
 * load and its user agent.
 */
package com.valnorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, and prints what the screen holds. Not one of the tests:
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=...] [-Dtv=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the "tv" property equals "true", ignoring case. The
        // mode is set before the activity is built so that its startup already sees a television.
        if (Boolean.getBoolean("tv")) {
            UiModeManager uim = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(uim).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() returns after resume, but loads posted to the main looper would otherwise not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        // The shadow records the last loadUrl argument; no page is actually fetched.
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    }
}
