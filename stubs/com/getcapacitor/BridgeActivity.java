/*
 * Stand-in for Capacitor's BridgeActivity, whose Android core is not served here: an activity
 * that creates the Bridge and shows its WebView. Only the members that the app calls.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made without plugins, unlike Capacitor's, which registers them.
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
