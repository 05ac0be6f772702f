package com.zenbeto.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app itself: the page in Capacitor's bridge, with the Phone plugin. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be registered before super.onCreate(), which sets up the bridge
        // with the registered plugins.
        registerPlugin(PhonePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
