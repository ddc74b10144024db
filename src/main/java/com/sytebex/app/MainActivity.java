package com.sytebex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.sytebex.plugins.appmanager.AppManagerPlugin;
import com.sytebex.plugins.essentials.EssentialsPlugin;
import com.sytebex.plugins.purchase.PurchasePlugin;
import com.sytebex.plugins.webview_browser.WebViewBrowserPlugin;

/**
 * The app's start: Capacitor's bridge with the app's plugins, which the web page calls.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(EssentialsPlugin.class);
        registerPlugin(AppManagerPlugin.class);
        registerPlugin(PurchasePlugin.class);
        registerPlugin(WebViewBrowserPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** The external browser takes the back press first; the default runs when it does not. */
    @Override
    public void onBackPressed() {
        WebViewBrowserPlugin browser = (WebViewBrowserPlugin) getBridge().getPlugin("WebViewBrowser").getInstance();
        if (!browser.handleBackButton()) {
            super.onBackPressed();
        }
    }
}
