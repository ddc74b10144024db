/*
 * Checks the Purchase plugin from the page's side, with the Play Billing library talking to the
 * billing service that page.playBilling controls. Tests add catalogue products, complete payments,
 * and then read the plugin's answers, rejections and events. Each test starts a fresh page,
 * online, with one in-app product and one monthly subscription. Some calls go through call, which
 * returns the answer. Others are posted and read later with page.answer when the result comes
 * afterwards, such as a purchase waiting on its screen, on polling or on a timeout. The last tests
 * hand the plugin library callbacks directly and listen for the events it sends the page.
 */
package com.sytebex.plugins.purchase;

import static com.sytebex.app.WebPage.rejected;
import static com.sytebex.app.WebPage.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.sytebex.app.WebPage;
import com.sytebex.stubs.PlayBillingServiceStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * The Purchase plugin through the bridge, with the real Play Billing library bound to the Play
 * Store's billing service stand-in (stubs/), whose catalogue and payments the tests set.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
    /**
     * Prefix of every rejection key the plugin uses; the tests append the specific key.
     */
    private static final String ERRORS = "SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.";

    private WebPage page;

    @Before
    public void start() throws Exception {
        page = WebPage.start();
        page.connectToInternet();
        // Prices are in micros, millionths of the currency unit: 4,990,000 micros is 4.99 USD,
        // which the product answers format as $4.99.
        page.playBilling.addInAppProduct("premium", "Premium", "Every feature, for good", 4_990_000, "USD");
        // P1M is an ISO 8601 duration of one month, returned as the billing period of the
        // subscription's first pricing phase.
        page.playBilling.addSubscription("monthly", "Monthly", "Every feature, month by month", 1_990_000, "EUR", "P1M");
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("Purchase", method, options);
    }

    /**
     * Builds the options object naming one product, the shape that purchase and diagnoseProduct
     * take.
     */
    private static JSONObject product(String productId) throws Exception {
        return new JSONObject().put("productId", productId);
    }

    /**
     * Answers the owned purchases that restorePurchases returns, as resolved reads them from the
     * answer.
     */
    private JSONArray restored() throws Exception {
        return resolved(call("restorePurchases", null)).getJSONArray("purchases");
    }

    @Test
    public void availabilityFollowsNetworkPlayStoreAndBillingConnection() throws Exception {
        // On a fresh page, network, store and billing client are all available, so NONE is the
        // reason.
        JSONObject data = resolved(call("checkBillingAvailability", null));
        assertTrue(data.getBoolean("isPlayStoreAvailable"));
        assertTrue(data.getBoolean("isAvailable"));
        assertTrue(data.getBoolean("billingClientReady"));
        assertEquals("NONE", data.getString("reason"));

        // Disabling the store app turns isPlayStoreAvailable false and names that reason.
        page.activity.getPackageManager().setApplicationEnabledSetting(PlayBillingServiceStub.STORE_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        data = resolved(call("checkBillingAvailability", null));
        assertFalse(data.getBoolean("isPlayStoreAvailable"));
        assertEquals("PLAY_STORE_APP_DISABLED_OR_RESTRICTED", data.getString("reason"));

        // With the network gone as well, the network reason is reported, so it takes precedence
        // over the disabled store.
        shadowOf(page.activity.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
        data = resolved(call("checkBillingAvailability", null));
        assertFalse(data.getBoolean("isAvailable"));
        assertEquals("NO_NETWORK_CONNECTION", data.getString("reason"));
    }

    @Test
    public void withoutThePlayStoreNothingConnects() throws Exception {
        // With the store package deleted the library cannot connect, so initialize rejects with
        // setup_failed and carries the library's message as the error code. Later calls then find
        // the client not ready.
        shadowOf(page.activity.getPackageManager()).deletePackage(PlayBillingServiceStub.STORE_PACKAGE);
        JSONObject answer = call("initialize", null);
        assertEquals(ERRORS + "setup_failed", rejected(answer));
        assertEquals("Billing service unavailable on device.", answer.getJSONObject("error").getString("code"));
        assertEquals(ERRORS + "billing_client_not_ready", rejected(call("restorePurchases", null)));
    }

    @Test
    public void queryProductsAnswersTheCataloguedProductsWithTheirPricesAndOffers() throws Exception {
        // retired is not in the catalogue, so only two of the three ids come back.
        JSONObject ids = new JSONObject().put("productIds", new JSONArray().put("premium").put("monthly").put("retired"));
        resolved(call("initialize", null));
        JSONArray products = resolved(call("queryProducts", ids)).getJSONArray("products");
        assertEquals(2, products.length());
        // Subscriptions are asked for first.
        JSONObject monthly = products.getJSONObject(0);
        assertEquals("monthly", monthly.getString("productId"));
        assertEquals(1_990_000, monthly.getLong("priceAmountMicros"));
        assertEquals("EUR", monthly.getString("currencyCode"));
        // The base plan's offer token is the product id with a base-plan suffix, and its first
        // pricing phase carries the period set at start.
        JSONObject basePlan = monthly.getJSONArray("offers").getJSONObject(0);
        assertEquals("monthly:base-plan", basePlan.getString("offerToken"));
        assertEquals("P1M", basePlan.getJSONArray("pricingPhases").getJSONObject(0).getString("billingPeriod"));
        JSONObject premium = products.getJSONObject(1);
        assertEquals("inapp", premium.getString("type"));
        assertEquals("$4.99", premium.getString("formattedPrice"));
        JSONObject offer = premium.getJSONArray("oneTimePurchaseOffers").getJSONObject(0);
        assertEquals("premium:offer", offer.getString("offerToken"));
        // A one-time offer at its list price is not marked as a discount offer.
        assertFalse(offer.getBoolean("isDiscountOffer"));

        // Diagnosis finds the products that queryProducts has just loaded, one offer each; a
        // product the query did not return rejects with product_not_found.
        JSONObject diagnosis = resolved(call("diagnoseProduct", product("premium")));
        assertEquals("Premium", diagnosis.getString("title"));
        assertEquals(1, diagnosis.getInt("offerCount"));
        assertEquals("$4.99", diagnosis.getJSONArray("offers").getJSONObject(0).getString("price"));
        assertEquals(1, resolved(call("diagnoseProduct", product("monthly"))).getInt("offerCount"));
        assertEquals(ERRORS + "product_not_found", rejected(call("diagnoseProduct", product("retired"))));
        // A missing options object and an options object without productIds both reject with
        // invalid_arguments.
        assertEquals(ERRORS + "invalid_arguments", rejected(call("diagnoseProduct", null)));
        assertEquals(ERRORS + "invalid_arguments", rejected(call("queryProducts", new JSONObject())));
    }

    /** Starts a purchase once connected and waits until the library has opened its purchase screen. */
    private String launch(String productId) throws Exception {
        resolved(call("initialize", null));
        String id = page.post("Purchase", "purchase", product(productId));
        Intent screen = null;
        // The library opens its screen asynchronously, so this pumps the page and checks for a
        // started activity until one appears or ten seconds of wall time pass.
        for (long end = System.currentTimeMillis() + 10_000; screen == null && System.currentTimeMillis() < end; ) {
            page.pump();
            screen = shadowOf(page.activity).getNextStartedActivity();
        }
        // The started screen is the library's ProxyBillingActivity, so the purchase reached the
        // library.
        assertEquals(ProxyBillingActivity.class.getName(), screen.getComponent().getClassName());
        return id;
    }

    @Test
    public void anUnpaidPurchaseEndsAtTheTimeoutCheck() throws Exception {
        String id = launch("monthly");
        // Only one purchase can wait at a time: a second purchase while monthly is open rejects at
        // once.
        assertEquals(ERRORS + "purchase_in_progress", rejected(call("purchase", product("premium"))));

        // Nothing is paid, so five minutes of main-looper time lets the plugin's timeout check
        // reject the waiting call, and nothing is owned afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(ERRORS + "timeout", rejected(page.answer(id)));
        assertEquals(0, restored().length());
    }

    @Test
    public void aPaidPurchaseIsFoundByPollingAndResolvesTheCall() throws Exception {
        String id = launch("premium");
        // The payment is completed on the service side, and the plugin finds it among owned
        // purchases; three seconds of looper time lets that check resolve the waiting call with
        // it.
        String token = page.playBilling.completePurchase("premium").getString("purchaseToken");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject bought = resolved(page.answer(id)).getJSONArray("purchases").getJSONObject(0);
        assertEquals(token, bought.getString("purchaseToken"));
        assertEquals("premium", bought.getJSONArray("productIds").getString(0));
        assertEquals(Purchase.PurchaseState.PURCHASED, bought.getInt("purchaseState"));

        // Once the first purchase has resolved, an uncatalogued product rejects with
        // product_not_found, and options without a productId reject with invalid_arguments.
        assertEquals(ERRORS + "product_not_found", rejected(call("purchase", product("retired"))));
        assertEquals(ERRORS + "invalid_arguments", rejected(call("purchase", new JSONObject())));
    }

    @Test
    public void restoreAcknowledgeAndConsumeActOnWhatWasBought() throws Exception {
        resolved(call("initialize", null));
        // Paying for premium outside a purchase flow still makes it owned, so restore lists it,
        // not yet acknowledged.
        String token = page.playBilling.completePurchase("premium").getString("purchaseToken");
        JSONObject owned = new JSONObject().put("purchaseToken", token);
        JSONArray purchases = restored();
        assertEquals(1, purchases.length());
        assertEquals(token, purchases.getJSONObject(0).getString("purchaseToken"));
        assertFalse(purchases.getJSONObject(0).getBoolean("acknowledged"));

        // Acknowledging makes the next restore show acknowledged; consuming removes the purchase
        // from what is owned.
        resolved(call("acknowledge", owned));
        assertTrue(restored().getJSONObject(0).getBoolean("acknowledged"));
        resolved(call("consume", owned));
        assertEquals(0, restored().length());

        // The token is no longer owned.
        assertEquals(ERRORS + "acknowledge_failed", rejected(call("acknowledge", owned)));
        assertEquals(ERRORS + "consume_failed", rejected(call("consume", owned)));
        // Both calls reject with invalid_arguments when no options object names a token.
        assertEquals(ERRORS + "invalid_arguments", rejected(call("acknowledge", null)));
        assertEquals(ERRORS + "invalid_arguments", rejected(call("consume", null)));
    }

    @Test
    public void offerPollingResolves() throws Exception {
        // Both polling calls answer success directly in the returned object.
        assertTrue(call("startOfferPolling", null).getBoolean("success"));
        assertTrue(call("stopOfferPolling", null).getBoolean("success"));
    }

    /**
     * The store's purchase screen does not run on this host, so the test hands the plugin the
     * library's purchase callback, as the library does after that screen.
     */
    @Test
    public void purchaseResultsReachThePageAsEvents() throws Exception {
        // Reaches the plugin instance through the bridge to call its onPurchasesUpdated as the
        // library would.
        PurchasePlugin plugin = (PurchasePlugin) page.bridge.getPlugin("Purchase").getInstance();
        // Each listen returns an id whose next event page.answer reads.
        String updated = page.listen("Purchase", "purchaseUpdated");
        String canceled = page.listen("Purchase", "purchaseCanceled");
        String failed = page.listen("Purchase", "purchaseError");

        Purchase bought = new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", "premium")
                .put("purchaseState", 0).put("purchaseToken", "token-1").put("purchaseTime", 1000).toString(), "sig");
        // The second purchase has a different purchase state from the first and no order id. It
        // comes out with isPending true, while the first has no isPending field at all.
        Purchase pending = new Purchase(new JSONObject().put("productId", "coins")
                .put("purchaseState", 4).put("purchaseToken", "token-2").toString(), "sig");
        // An OK result with purchases sends one purchaseUpdated event listing both, in the order
        // given.
        plugin.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(bought, pending));
        JSONArray purchases = page.answer(updated).getJSONObject("data").getJSONArray("purchases");
        assertEquals(2, purchases.length());
        assertEquals("token-1", purchases.getJSONObject(0).getString("purchaseToken"));
        assertEquals("premium", purchases.getJSONObject(0).getJSONArray("productIds").getString(0));
        assertFalse(purchases.getJSONObject(0).has("isPending"));
        assertTrue(purchases.getJSONObject(1).getBoolean("isPending"));

        // USER_CANCELED with no purchases sends purchaseCanceled, whose answer has success true.
        plugin.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        assertTrue(page.answer(canceled).getBoolean("success"));

        // Any other code sends purchaseError with the numeric response code, its constant name and
        // the debug message; DEVELOPER_ERROR's code is 5.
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
        // With no prior queryProducts, the product is not in the plugin's cache, so
        // diagnoseProduct logs an ERROR entry whose tag names the plugin and the method.
        call("diagnoseProduct", new JSONObject().put("productId", "premium"));
        JSONObject entry = page.answer(log).getJSONObject("data");
        assertEquals("ERROR", entry.getString("level"));
        assertEquals("CustomLog.PurchasePlugin.diagnoseProduct", entry.getString("tag"));
        assertEquals("Product not in cache: premium", entry.getString("message"));
    }

    /**
     * Builds a billing result with the given response code and debug message for the callbacks
     * above.
     */
    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
