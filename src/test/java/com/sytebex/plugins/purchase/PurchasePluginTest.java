package com.sytebex.plugins.purchase;

import static com.sytebex.app.WebPage.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sytebex.app.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * The Purchase plugin through the bridge, with the real Play Billing library. This host has no
 * Google Play billing service, so the library answers as on a device without one.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
    private static final String ERRORS = "SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.";

    private WebPage page;

    @Before
    public void start() {
        page = WebPage.start();
        page.connectToInternet();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("Purchase", method, options);
    }

    private void installPlayStore(boolean enabled) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.enabled = enabled;
        shadowOf(page.activity.getPackageManager()).installPackage(store);
    }

    @Test
    public void availabilityFollowsNetworkPlayStoreAndBillingConnection() throws Exception {
        installPlayStore(true);
        JSONObject data = call("checkBillingAvailability", null).getJSONObject("data");
        // The store's package is there, so the library tries its billing service, which is missing.
        assertTrue(data.getBoolean("isPlayStoreAvailable"));
        assertFalse(data.getBoolean("isAvailable"));
        assertFalse(data.getBoolean("billingClientReady"));
        assertEquals("BILLING_ERROR_3: Billing service unavailable on device.", data.getString("reason"));

        page.activity.getPackageManager().setApplicationEnabledSetting("com.android.vending",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        data = call("checkBillingAvailability", null).getJSONObject("data");
        assertFalse(data.getBoolean("isPlayStoreAvailable"));
        assertEquals("PLAY_STORE_APP_DISABLED_OR_RESTRICTED", data.getString("reason"));

        shadowOf(page.activity.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
        data = call("checkBillingAvailability", null).getJSONObject("data");
        assertFalse(data.getBoolean("isAvailable"));
        assertEquals("NO_NETWORK_CONNECTION", data.getString("reason"));
    }

    @Test
    public void initializeRejectsWhenTheBillingServiceCannotBeReached() throws Exception {
        JSONObject answer = call("initialize", null);
        assertEquals(ERRORS + "setup_failed", rejected(answer));
        assertEquals("Billing service unavailable on device.", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void catalogueNeedsAConnectedStoreAndAKnownProduct() throws Exception {
        JSONObject ids = new JSONObject().put("productIds", new JSONArray().put("premium"));
        assertEquals(ERRORS + "billing_client_not_ready", rejected(call("queryProducts", ids)));

        assertEquals(ERRORS + "invalid_arguments", rejected(call("diagnoseProduct", null)));
        JSONObject product = new JSONObject().put("productId", "premium");
        assertEquals(ERRORS + "product_not_found", rejected(call("diagnoseProduct", product)));
    }

    @Test
    public void purchaseNeedsAConnectedStore() throws Exception {
        JSONObject options = new JSONObject().put("productId", "premium").put("offerToken", "offer-1");
        assertEquals(ERRORS + "billing_client_not_ready", rejected(call("purchase", options)));
    }

    @Test
    public void acknowledgeAndConsumeNeedATokenAndAConnectedStore() throws Exception {
        JSONObject token = new JSONObject().put("purchaseToken", "token-1");
        for (String method : Arrays.asList("acknowledge", "consume")) {
            assertEquals(ERRORS + "invalid_arguments", rejected(call(method, null)));
            assertEquals(ERRORS + "billing_client_not_ready", rejected(call(method, token)));
        }
    }

    @Test
    public void restorePurchasesNeedsAConnectedStore() throws Exception {
        assertEquals(ERRORS + "billing_client_not_ready", rejected(call("restorePurchases", null)));
    }

    @Test
    public void offerPollingResolves() throws Exception {
        assertTrue(call("startOfferPolling", null).getBoolean("success"));
        assertTrue(call("stopOfferPolling", null).getBoolean("success"));
    }

    /**
     * No purchase can reach the library on this host, so the test hands the plugin the library's
     * purchase callback, as the library does after the store's purchase screen.
     */
    @Test
    public void purchaseResultsReachThePageAsEvents() throws Exception {
        PurchasePlugin plugin = (PurchasePlugin) page.bridge.getPlugin("Purchase").getInstance();
        String updated = page.listen("Purchase", "purchaseUpdated");
        String canceled = page.listen("Purchase", "purchaseCanceled");
        String failed = page.listen("Purchase", "purchaseError");

        Purchase bought = new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", "premium")
                .put("purchaseState", 0).put("purchaseToken", "token-1").put("purchaseTime", 1000).toString(), "sig");
        Purchase pending = new Purchase(new JSONObject().put("productId", "coins")
                .put("purchaseState", 4).put("purchaseToken", "token-2").toString(), "sig");
        plugin.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(bought, pending));
        JSONArray purchases = page.answer(updated).getJSONObject("data").getJSONArray("purchases");
        assertEquals(2, purchases.length());
        assertEquals("token-1", purchases.getJSONObject(0).getString("purchaseToken"));
        assertEquals("premium", purchases.getJSONObject(0).getJSONArray("productIds").getString(0));
        assertFalse(purchases.getJSONObject(0).has("isPending"));
        assertTrue(purchases.getJSONObject(1).getBoolean("isPending"));

        plugin.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        assertTrue(page.answer(canceled).getBoolean("success"));

        plugin.onPurchasesUpdated(result(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "bad offer"),
                Collections.emptyList());
        JSONObject error = page.answer(failed).getJSONObject("data");
        assertEquals(5, error.getInt("code"));
        assertEquals("DEVELOPER_ERROR", error.getString("errorName"));
        assertEquals("bad offer", error.getString("message"));
    }

    @Test
    public void pluginLogsReachThePage() throws Exception {
        String log = page.listen("Purchase", "log");
        call("diagnoseProduct", new JSONObject().put("productId", "premium"));
        JSONObject entry = page.answer(log).getJSONObject("data");
        assertEquals("ERROR", entry.getString("level"));
        assertEquals("CustomLog.PurchasePlugin.diagnoseProduct", entry.getString("tag"));
        assertEquals("Product not in cache: premium", entry.getString("message"));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
