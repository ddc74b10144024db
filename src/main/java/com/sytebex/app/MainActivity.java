package com.sytebex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.sytebex.plugins.essentials.EssentialsPlugin;
import com.sytebex.plugins.purchase.PurchasePlugin;

/**
 * The app's start: Capacitor's bridge with the app's plugins, which the web page calls.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PurchasePlugin.class);
        registerPlugin(EssentialsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
