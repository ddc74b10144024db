/*
 * Starts MainActivity under Robolectric through WebPage and checks that it registers four named
 * plugins. It then gives the active network internet access and calls
 * Purchase.checkBillingAvailability as the page would.
 */
package com.sytebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsPluginsAndAnswersTheWebPage() throws Exception {
        WebPage page = WebPage.start();
        for (String plugin : new String[] {"Essentials", "AppManager", "Purchase", "WebViewBrowser"}) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertNotNull(plugin, page.bridge.getPlugin(plugin));
        }
        System.out.println("MainActivity started with the plugins Essentials, AppManager, Purchase, WebViewBrowser");
        // Connecting comes before the billing check, so the answer sees a network.
        page.connectToInternet();

        // Null options go out as an empty object; the call pumps the main looper for up to ten
        // seconds.
        JSONObject answer = page.call("Purchase", "checkBillingAvailability", null);
        System.out.println("Purchase.checkBillingAvailability answered: " + answer);

        // This device has a network and the Play Store's billing service (the stand-in from stubs/).
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getBoolean("isAvailable"));
        assertTrue(data.getBoolean("isPlayStoreAvailable"));
        assertEquals("NONE", data.getString("reason"));
    }
}
