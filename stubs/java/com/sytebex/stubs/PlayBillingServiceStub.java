/*
 * STAND-IN, for the Robolectric runs only: the Play Store's in-app billing service, which the Play
 * Billing library binds to and which this host does not have. A Binder that answers the library's
 * calls on com.android.vending.billing.IInAppBillingService for the Purchase jobs: billing
 * supported, product details, buy intent, owned purchases, acknowledge and consume. It sells what a
 * test adds to its catalogue and holds what is bought; buying answers unpaid (the buy intent opens
 * nothing and records nothing), so only a test's own completePurchase records a purchase. The test
 * host installs it (WebPage) with the Play Store package and its service; the app never does.
 */
package com.sytebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingServiceStub extends Binder {
    public static final String STORE_PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    // The transaction codes that the library writes for each call.
    private static final int BILLING_SUPPORTED = 1;
    private static final int BUY_INTENT = 8;
    private static final int OWNED_PURCHASES = 11;
    private static final int CONSUME = 12;
    private static final int PRODUCT_DETAILS = 901;
    private static final int ACKNOWLEDGE = 902;

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application application;
    /** Product details as the library parses them, by product id. */
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Purchase data as the library parses it, by purchase token. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private int orders;

    private PlayBillingServiceStub(Application application) {
        this.application = application;
    }

    /**
     * Puts the Play Store on this device: its package (enabled), a service answering the billing
     * service's bind intent, and this stand-in as the binder that binding it hands over.
     */
    public static PlayBillingServiceStub install() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = STORE_PACKAGE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE_PACKAGE;
        store.applicationInfo.enabled = true;
        packageManager.installPackage(store);

        ComponentName service = new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(BIND));
        PlayBillingServiceStub stub = new PlayBillingServiceStub(application);
        Intent bind = new Intent(BIND).setPackage(STORE_PACKAGE).setComponent(service);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service, stub);
        return stub;
    }

    /** Adds a one-time product to the catalogue, with one offer at the given price. */
    public synchronized void addInAppProduct(String productId, String title, String description,
            long priceMicros, String currency) throws JSONException {
        catalogue.put(productId, product(productId, "inapp", title, description)
                .put("oneTimePurchaseOfferDetails", price(new JSONObject(), priceMicros, currency)
                        .put("offerIdToken", productId + ":offer")));
    }

    /** Adds a subscription with one base-plan offer, renewed every billingPeriod (ISO 8601, "P1M"). */
    public synchronized void addSubscription(String productId, String title, String description,
            long priceMicros, String currency, String billingPeriod) throws JSONException {
        JSONObject phase = price(new JSONObject(), priceMicros, currency)
                .put("billingPeriod", billingPeriod)
                .put("recurrenceMode", 1)
                .put("billingCycleCount", 0);
        JSONObject basePlan = new JSONObject()
                .put("basePlanId", productId + "-base")
                .put("offerIdToken", productId + ":base-plan")
                .put("pricingPhases", new JSONArray().put(phase));
        catalogue.put(productId, product(productId, "subs", title, description)
                .put("subscriptionOfferDetails", new JSONArray().put(basePlan)));
    }

    /** The user pays for a catalogued product: records it as purchased now, not acknowledged. */
    public synchronized JSONObject completePurchase(String productId) throws JSONException {
        JSONObject product = catalogue.get(productId);
        if (product == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + productId);
        }
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + (++orders))
                .put("packageName", application.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("quantity", 1)
                .put("acknowledged", false)
                .put("autoRenewing", "subs".equals(product.getString("type")));
        purchases.put(purchase.getString("purchaseToken"), purchase);
        return purchase;
    }

    private JSONObject product(String productId, String type, String title, String description) throws JSONException {
        return new JSONObject()
                .put("productId", productId)
                .put("type", type)
                .put("title", title)
                .put("name", title)
                .put("description", description)
                .put("packageName", application.getPackageName());
    }

    private static JSONObject price(JSONObject offer, long priceMicros, String currency) throws JSONException {
        // Prices are always formatted for the US locale, whatever the device's locale, unlike the
        // Play Store, which formats them for the user.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return offer.put("priceAmountMicros", priceMicros)
                .put("priceCurrencyCode", currency)
                .put("formattedPrice", format.format(priceMicros / 1_000_000.0));
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // the API version
        data.readString(); // the calling package
        Bundle answer = new Bundle();
        try {
            switch (code) {
                case BILLING_SUPPORTED:
                    String type = data.readString();
                    reply.writeNoException();
                    reply.writeInt("inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE);
                    return true;
                case PRODUCT_DETAILS:
                    answer.putStringArrayList("DETAILS_LIST", details(data.readString(), readBundle(data)));
                    answer.putInt("RESPONSE_CODE", OK);
                    break;
                case BUY_INTENT:
                    answer.putInt("RESPONSE_CODE", buyIntent(data.readString(), answer));
                    break;
                case OWNED_PURCHASES:
                    owned(data.readString(), answer);
                    answer.putInt("RESPONSE_CODE", OK);
                    break;
                case ACKNOWLEDGE:
                    JSONObject purchase = purchases.get(data.readString());
                    if (purchase != null) {
                        purchase.put("acknowledged", true);
                    }
                    answer.putInt("RESPONSE_CODE", purchase != null ? OK : ITEM_NOT_OWNED);
                    break;
                case CONSUME:
                    answer.putInt("RESPONSE_CODE", purchases.remove(data.readString()) != null ? OK : ITEM_NOT_OWNED);
                    break;
                default:
                    // Calls not listed here throw in this stub, where the Play Store serves them.
                    throw new UnsupportedOperationException("Transaction " + code + " is not served");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
    }

    /** The catalogued products of the type among the asked ids; ids the catalogue lacks are left out. */
    private ArrayList<String> details(String type, Bundle asked) throws JSONException {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : asked.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = catalogue.get(productId);
            if (product != null && product.getString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        return details;
    }

    /** A buy intent for a catalogued product; paying is up to the test (completePurchase). */
    private int buyIntent(String productId, Bundle answer) {
        if (!catalogue.containsKey(productId)) {
            return ITEM_UNAVAILABLE;
        }
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE)
                .putExtra("productId", productId);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        return OK;
    }

    /** The recorded purchases of the type, with their product ids and (empty) signatures. */
    private void owned(String type, Bundle answer) throws JSONException {
        ArrayList<String> productIds = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases.values()) {
            String productId = purchase.getString("productId");
            if (catalogue.get(productId).getString("type").equals(type)) {
                productIds.add(productId);
                data.add(purchase.toString());
                // Signatures are empty strings in this stub, unlike the Play Store, which signs
                // each purchase's data.
                signatures.add("");
            }
        }
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", productIds);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    }
}
