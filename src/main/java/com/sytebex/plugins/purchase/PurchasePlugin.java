/*
 * Bridges the Play Billing Library to a Capacitor JavaScript layer. It checks whether billing can
 * work on the device, connects one shared BillingClient, caches product details, launches
 * purchases, and acknowledges, consumes or restores them. The single billingClient is built lazily
 * by whichever of checkBillingAvailability, initialize or queryProducts runs first, and every
 * billing method uses it together with the productDetailsMap cache. A purchase is tracked through
 * savedPurchaseCall and the flow fields under purchaseLock. It is settled by onPurchasesUpdated or
 * by an inventory check triggered from polling, resume, reconnect or the timeout, whichever
 * reaches the pending call first. Results reach JavaScript both by resolving or rejecting the call
 * and through listener events such as purchaseUpdated, purchaseCanceled, purchaseError and log.
 */
package com.sytebex.plugins.purchase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Capacitor exposes the plugin under the name "Purchase". Implementing PurchasesUpdatedListener
 * lets this same object receive billing flow results, because each BillingClient built below
 * passes this to setListener.
 */
@CapacitorPlugin(name = "Purchase")
public class PurchasePlugin extends Plugin implements PurchasesUpdatedListener {

  /**
   * Prefix for every log call; each call appends the method name, so load logs under
   * "CustomLog.PurchasePlugin.load".
   */
  private static final String TAG = "CustomLog.PurchasePlugin";
  /**
   * Shared client, built lazily under initializationLock by checkBillingAvailability, initialize
   * or queryProducts. handleOnDestroy sets it back to null, and so does a disconnect during an
   * availability check, so the next caller builds a fresh one.
   */
  private BillingClient billingClient;
  /**
   * Product cache keyed by product id. queryProducts clears and refills it, and purchase
   * overwrites the entry for the id it buys; diagnoseProduct and the purchase launch only read it.
   */
  private final Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<>();
  /**
   * Counts consecutive disconnects seen by startConnection. A successful setup resets it to 0, and
   * so do an available result from checkBillingAvailability and the reconnect branch of
   * initialize.
   */
  private final AtomicInteger retryCount = new AtomicInteger(0);
  /**
   * With RETRY_DELAY_MS the wait grows linearly: attempts 1, 2 and 3 wait 2000, 4000 and 6000 ms,
   * and the fourth disconnect gives up.
   */
  private static final int MAX_RETRIES = 3;
  private static final long RETRY_DELAY_MS = 2000;
  /**
   * How long checkBillingAvailability waits for either connection callback before rejecting with
   * the timeout code.
   */
  private static final long CONNECTION_TIMEOUT_MS = 10000;

  /**
   * Guards savedPurchaseCall, the flow fields and the poll and timeout runnables.
   * cleanupPurchaseFlow and checkForCompletedPurchase take it themselves, and Java monitors are
   * reentrant, so callers that already hold it can still call them.
   */
  private final Object purchaseLock = new Object();
  /**
   * The purchase call waiting for its outcome. A non-null value means a flow is waiting, and every
   * settling path resolves or rejects it and then sets it to null so it is settled once.
   */
  private PluginCall savedPurchaseCall;
  /**
   * Volatile so the poller and the connection listener, which read it outside the lock, see
   * cleanupPurchaseFlow's reset.
   */
  private volatile boolean isPurchaseFlowActive = false;
  /**
   * Wall-clock time in ms when the billing flow was launched; used for lock expiry in purchase and
   * for the purchase-time window in checkForCompletedPurchase.
   */
  private volatile long purchaseFlowStartTime = 0;
  /**
   * Product id the inventory checks look for; null means there is nothing to match, so a check
   * either returns or rejects a timed-out call.
   */
  private volatile String activePurchaseProductId = null;

  /**
   * 300000 ms is five minutes before the final timeout inventory check runs.
   */
  private static final long PURCHASE_TIMEOUT_MS = 300000;
  /**
   * 360000 ms is six minutes, one minute past the purchase timeout, so a new purchase force-clears
   * a stuck flow only after the timeout check has had its chance to run.
   */
  private static final long PURCHASE_LOCK_TIMEOUT_MS = 360000;
  /**
   * At 3000 ms per poll, 100 polls cover 300000 ms, the same five minutes as PURCHASE_TIMEOUT_MS.
   */
  private static final long PURCHASE_POLL_INTERVAL_MS = 3000;
  private static final int MAX_PURCHASE_POLLS = 100;

  /**
   * Reset to 0 by cleanupPurchaseFlow and before each polling start, so the 100-poll cap applies
   * per purchase.
   */
  private final AtomicInteger purchasePollCount = new AtomicInteger(0);
  /**
   * Both runnables are kept in fields only so cleanupPurchaseFlow can remove them from
   * mainHandler.
   */
  private Runnable purchasePollRunnable;
  private Runnable purchaseTimeoutRunnable;

  /**
   * Guards building and tearing down billingClient and the availability-check flag.
   */
  private final Object initializationLock = new Object();
  /**
   * Stops overlapping availability checks. Every exit of checkBillingAvailability after it is set
   * must clear it, or later checks would be rejected as already in progress.
   */
  private volatile boolean isAvailabilityCheckInProgress = false;

  /**
   * Main-looper handler for every delayed task. It is null after handleOnDestroy, which is why
   * posting code checks for null first.
   */
  private Handler mainHandler;

  @Override
  public void load() {
    // Hands this instance to PluginLogger before the first log call; handleOnDestroy undoes it
    // with clearPlugin.
    PluginLogger.setPlugin(this);
    PluginLogger.d(TAG + ".load", "Loading purchase plugin");
    // Timeouts, polls, retries and the billing launch are all posted here, so they run on the main
    // thread.
    mainHandler = new Handler(Looper.getMainLooper());
    super.load();
  }

  @Override
  public void handleOnResume() {
    super.handleOnResume();

    // Coming back from the billing screen, the inventory may already hold the purchase even if
    // onPurchasesUpdated has not arrived, so an active flow triggers a check.
    synchronized(purchaseLock) {
      if (isPurchaseFlowActive && activePurchaseProductId != null) {
        long elapsed = System.currentTimeMillis() - purchaseFlowStartTime;
        PluginLogger.d(TAG + ".handleOnResume",
            "Activity resumed with active purchase (" + elapsed + "ms), checking");
        if (mainHandler != null) {
          // Runs the check 500 ms later on the main thread, outside this lock. Without a handler
          // it runs at once.
          mainHandler.postDelayed(() -> checkForCompletedPurchase("RESUME_CHECK"), 500);
        } else {
          checkForCompletedPurchase("RESUME_CHECK");
        }
      }
    }
  }

  @Override
  public void handleOnDestroy() {
    PluginLogger.d(TAG + ".handleOnDestroy", "Destroying plugin resources");

    // Runs before mainHandler is cleared, because cleanupPurchaseFlow only removes the poll and
    // timeout runnables while the handler is still non-null.
    cleanupPurchaseFlow();

    if (mainHandler != null) {
      // Passing null drops every pending runnable, including availability timeouts and reconnect
      // retries, so none of them runs against a destroyed plugin.
      mainHandler.removeCallbacksAndMessages(null);
      mainHandler = null;
    }

    // Teardown happens under the init lock so no other method builds or reuses the client halfway
    // through. An exception from endConnection is logged, and the reference is dropped anyway.
    synchronized(initializationLock) {
      isAvailabilityCheckInProgress = false;

      if (billingClient != null) {
        try {
          billingClient.endConnection();
        } catch (Exception e) {
          PluginLogger.e(TAG + ".handleOnDestroy", "Error ending billing connection: " + e.getMessage());
        }
        billingClient = null;
      }
    }

    synchronized(productDetailsMap) {
      productDetailsMap.clear();
    }

    // Detaches the logger before Capacitor finishes destroying the plugin, so later log calls no
    // longer reach this instance.
    PluginLogger.clearPlugin();
    super.handleOnDestroy();
  }

  private void cleanupPurchaseFlow() {
    synchronized(purchaseLock) {
      isPurchaseFlowActive = false;
      purchaseFlowStartTime = 0;
      activePurchaseProductId = null;
      purchasePollCount.set(0);

      if (mainHandler != null) {
        if (purchaseTimeoutRunnable != null) {
          mainHandler.removeCallbacks(purchaseTimeoutRunnable);
          purchaseTimeoutRunnable = null;
        }
        if (purchasePollRunnable != null) {
          mainHandler.removeCallbacks(purchasePollRunnable);
          purchasePollRunnable = null;
        }
      }
    }
  }

  @Override
  public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    super.notifyListeners(eventName, data, retainUntilConsumed);
  }

  /**
   * Sends one log record to JavaScript as a "log" event with level, tag and message.
   * retainUntilConsumed is false, so a record is not kept for listeners that register later.
   */
  public void forwardLog(String level, String tag, String message) {
    JSObject logEvent = new JSObject();
    logEvent.put("level", level);
    logEvent.put("tag", tag);
    logEvent.put("message", message);
    notifyListeners("log", logEvent, false);
  }

  @PluginMethod
  public void checkBillingAvailability(PluginCall call) {
    Context context = getContext();
    if (context == null) {
      PluginLogger.e(TAG + ".checkBillingAvailability", "Context is null");
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.context_null");
      return;
    }

    // The flag is tested and set under one lock, so of two concurrent callers exactly one proceeds
    // and the other is rejected.
    synchronized(initializationLock) {
      if (isAvailabilityCheckInProgress) {
        PluginLogger.w(TAG + ".checkBillingAvailability", "Availability check already in progress");
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.availability_check_in_progress");
        return;
      }
      isAvailabilityCheckInProgress = true;
    }

    JSObject result = new JSObject();
    String reason = "NONE";
    boolean isPlayServicesAvailable = false;
    boolean isPlayStoreAvailable = false;

    // Network counts only when there is an active network with the internet capability. Any
    // exception leaves it false, which resolves with NO_NETWORK_CONNECTION.
    boolean hasNetwork = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        Network network = cm.getActiveNetwork();
        if (network != null) {
          NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
          if (capabilities != null) {
            hasNetwork = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
          }
        }
      }
    } catch (Exception e) {
      PluginLogger.e(TAG + ".checkBillingAvailability", "Error checking network: " + e.getMessage());
    }

    if (!hasNetwork) {
      PluginLogger.e(TAG + ".checkBillingAvailability", "No network connection detected");
      result.put("isAvailable", false);
      result.put("reason", "NO_NETWORK_CONNECTION");
      synchronized(initializationLock) {
        isAvailabilityCheckInProgress = false;
      }
      call.resolve(result);
      return;
    }

    // A missing billing system feature only logs a warning; it does not fail the check.
    boolean hasBillingFeature = context.getPackageManager()
        .hasSystemFeature("com.android.vending.BILLING");
    if (!hasBillingFeature) {
      PluginLogger.w(TAG + ".checkBillingAvailability",
          "Device does not explicitly declare billing feature, proceeding");
    }

    // Play Services check via reflection so the plugin does not depend on the GMS library
    try {
      Class<?> gaClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
      Object instance = gaClass.getMethod("getInstance").invoke(null);
      Object statusResult = gaClass.getMethod("isGooglePlayServicesAvailable", Context.class)
          .invoke(instance, context);
      if (statusResult instanceof Integer) {
        int status = (Integer) statusResult;
        // A status of 0 counts as available. Any other value is recorded in the reason, so a
        // status of 9 gives "GOOGLE_API_AVAILABILITY_CODE_9".
        isPlayServicesAvailable = (status == 0);
        if (!isPlayServicesAvailable) {
          reason = "GOOGLE_API_AVAILABILITY_CODE_" + status;
          PluginLogger.w(TAG + ".checkBillingAvailability",
              "Google Play Services check failed, code: " + status);
        }
      }
    } catch (Exception e) {
      // If the class or method is absent, reflection throws, isPlayServicesAvailable stays false
      // and reason is untouched, so the package fallback below decides instead.
      PluginLogger.d(TAG + ".checkBillingAvailability",
          "Google API availability check skipped: " + e.getMessage());
    }

    try {
      final PackageManager pm = context.getPackageManager();

      try {
        // The store counts as usable only if its manifest enables it and its enabled setting is
        // neither DISABLED nor DISABLED_USER; DEFAULT and ENABLED both pass.
        PackageInfo pi = pm.getPackageInfo("com.android.vending", 0);
        boolean enabledByManifest = pi.applicationInfo.enabled;
        int setting = pm.getApplicationEnabledSetting("com.android.vending");
        boolean enabledBySetting = (setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        isPlayStoreAvailable = enabledByManifest && enabledBySetting;
        if (!isPlayStoreAvailable) {
          reason = "PLAY_STORE_APP_DISABLED_OR_RESTRICTED";
        }
      } catch (PackageManager.NameNotFoundException e) {
        // A missing store package fills reason only if nothing set it yet. The disabled case
        // above, by contrast, replaces any earlier reason.
        if (reason.equals("NONE")) {
          reason = "PLAY_STORE_PACKAGE_MISSING";
        }
      }

      // Falls back to the Play Services package's enabled flag only when the reflective call did
      // not record a status code. For example, if reflection failed and reason is still "NONE", an
      // enabled package turns availability true.
      if (!isPlayServicesAvailable && !reason.startsWith("GOOGLE_API_AVAILABILITY_CODE_")) {
        try {
          PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
          isPlayServicesAvailable = pi.applicationInfo.enabled;
          if (!isPlayServicesAvailable && reason.equals("NONE")) {
            reason = "PLAY_SERVICES_APP_DISABLED";
          }
        } catch (PackageManager.NameNotFoundException e) {
          if (reason.equals("NONE")) {
            reason = "PLAY_SERVICES_PACKAGE_MISSING";
          }
        }
      }
    } catch (Exception e) {
      PluginLogger.e(TAG + ".checkBillingAvailability",
          "Error during package checks: " + e.getMessage());
    }

    // Final copies let the listener and timeout lambdas below read these results.
    final boolean finalIsPlayServicesAvailable = isPlayServicesAvailable;
    final boolean finalIsPlayStoreAvailable = isPlayStoreAvailable;

    // For this manufacturer string, missing Play Services replaces whatever reason was found so
    // far.
    if (!finalIsPlayServicesAvailable && "huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
      reason = "HUAWEI_DEVICE_WITHOUT_GMS";
    }

    result.put("isPlayStoreAvailable", finalIsPlayStoreAvailable);
    result.put("isPlayServicesAvailable", finalIsPlayServicesAvailable);

    // Only Play Store availability gates the connection attempt; missing Play Services alone does
    // not stop it.
    if (!finalIsPlayStoreAvailable) {
      PluginLogger.w(TAG + ".checkBillingAvailability", "Billing check failed: " + reason);
      result.put("isAvailable", false);
      result.put("billingClientReady", false);
      result.put("reason", reason);
      synchronized(initializationLock) {
        isAvailabilityCheckInProgress = false;
      }
      call.resolve(result);
      return;
    }

    // Shared by the timeout and both listener callbacks. Whichever wins compareAndSet settles the
    // call, and the others return without touching it.
    AtomicBoolean responseHandled = new AtomicBoolean(false);

    // Fires CONNECTION_TIMEOUT_MS after startConnection if neither callback has run, rejecting
    // with the timeout code and clearing the in-progress flag.
    final Runnable timeoutRunnable = () -> {
      if (responseHandled.compareAndSet(false, true)) {
        PluginLogger.e(TAG + ".checkBillingAvailability", "Connection timeout during availability check");
        synchronized(initializationLock) {
          isAvailabilityCheckInProgress = false;
        }
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.timeout");
      }
    };

    BillingClientStateListener checkListener = new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResponse) {
        // Cancels the timeout before claiming the response, even when the claim then fails.
        if (mainHandler != null) {
          mainHandler.removeCallbacks(timeoutRunnable);
        }

        if (!responseHandled.compareAndSet(false, true)) {
          PluginLogger.w(TAG + ".checkBillingAvailability", "Billing setup finished but response already handled");
          return;
        }

        synchronized(initializationLock) {
          isAvailabilityCheckInProgress = false;
        }

        // Only OK counts as available. Any other code yields a reason like "BILLING_ERROR_3: "
        // followed by the library's debug message.
        boolean available = billingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK;
        String debugReason = available ? "NONE" : "BILLING_ERROR_" + billingResponse.getResponseCode() + ": " + billingResponse.getDebugMessage();

        PluginLogger.d(TAG + ".checkBillingAvailability",
            "Connection check result: " + available + " (" + debugReason + ")");

        JSObject checkResult = new JSObject();
        checkResult.put("isPlayStoreAvailable", finalIsPlayStoreAvailable);
        checkResult.put("isPlayServicesAvailable", finalIsPlayServicesAvailable);
        checkResult.put("isAvailable", available);
        checkResult.put("billingClientReady", available);
        checkResult.put("reason", debugReason);

        // A working connection also clears startConnection's retry counter.
        if (available) {
          retryCount.set(0);
        }

        call.resolve(checkResult);
      }

      @Override
      public void onBillingServiceDisconnected() {
        if (mainHandler != null) {
          mainHandler.removeCallbacks(timeoutRunnable);
        }

        if (!responseHandled.compareAndSet(false, true)) {
          return;
        }

        // A disconnect during the check drops the client, so the next check or initialize builds a
        // fresh one.
        synchronized(initializationLock) {
          billingClient = null;
          isAvailabilityCheckInProgress = false;
        }

        PluginLogger.e(TAG + ".checkBillingAvailability", "Connection check failed: service disconnected");

        JSObject checkResult = new JSObject();
        checkResult.put("isPlayStoreAvailable", finalIsPlayStoreAvailable);
        checkResult.put("isPlayServicesAvailable", finalIsPlayServicesAvailable);
        checkResult.put("isAvailable", false);
        checkResult.put("billingClientReady", false);
        checkResult.put("reason", "SERVICE_DISCONNECTED_DURING_CHECK");

        call.resolve(checkResult);
      }
    };

    // Builds the client if absent with the same settings as initialize and queryProducts: this
    // object as listener and pending one-time purchases enabled.
    synchronized(initializationLock) {
      if (billingClient == null) {
        PendingPurchasesParams pendingPurchasesParams =
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .build();
      }

      // An already connected client resolves at once. result already holds the store and services
      // fields, and the flag is cleared directly because the lock is held here.
      if (billingClient.isReady()) {
        PluginLogger.d(TAG + ".checkBillingAvailability", "Billing client is already ready");
        result.put("isAvailable", true);
        result.put("billingClientReady", true);
        result.put("reason", "NONE");
        isAvailabilityCheckInProgress = false;
        call.resolve(result);
        return;
      }
    }

    PluginLogger.d(TAG + ".checkBillingAvailability", "Attempting connection check");

    // The timeout is posted before startConnection, so a fast callback can still remove it. A null
    // handler means the plugin was destroyed, so the call is rejected instead.
    if (mainHandler != null) {
      mainHandler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT_MS);
    } else {
      PluginLogger.e(TAG + ".checkBillingAvailability", "Handler is null, plugin may be destroyed");
      synchronized(initializationLock) {
        isAvailabilityCheckInProgress = false;
      }
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.plugin_destroyed");
      return;
    }
    // Connection setup continues asynchronously; the call is settled only from the timeout or one
    // of checkListener's callbacks.
    billingClient.startConnection(checkListener);
  }

  @PluginMethod
  public void initialize(PluginCall call) {
    Context context = getContext();
    if (context == null) {
      PluginLogger.e(TAG + ".initialize", "Context is null");
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.context_null");
      return;
    }

    synchronized(initializationLock) {
      if (billingClient != null) {
        if (billingClient.isReady()) {
          PluginLogger.d(TAG + ".initialize", "Client already initialized and ready");
          call.resolve();
          return;
        } else {
          PluginLogger.d(TAG + ".initialize", "Client exists but not ready, reconnecting");
          retryCount.set(0);
          // Called while holding initializationLock. This is fine because startConnection only
          // registers a listener and returns.
          startConnection(call);
          return;
        }
      }

      PendingPurchasesParams pendingPurchasesParams =
          PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

      // Built with the same settings as the other builders so purchase results always reach
      // onPurchasesUpdated.
      billingClient = BillingClient.newBuilder(context)
          .setListener(this)
          .enablePendingPurchases(pendingPurchasesParams)
          .build();
    }

    startConnection(call);
  }

  /**
   * call is null for background retries; then success and setup failure are only logged, and
   * exhausting the retries is reported through a purchaseError event.
   */
  private void startConnection(PluginCall call) {
    if (billingClient == null) {
      if (call != null) {
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.client_null");
      }
      return;
    }

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult response) {
        // On OK the retry counter resets, and a purchase still in progress triggers an inventory
        // check, since its result may have been missed while disconnected.
        if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          PluginLogger.d(TAG + ".startConnection", "Store connection established");
          retryCount.set(0);

          synchronized(purchaseLock) {
            if (isPurchaseFlowActive && activePurchaseProductId != null) {
              PluginLogger.d(TAG + ".startConnection",
                  "Reconnected while purchase active, checking for completion");
              // checkForCompletedPurchase re-enters purchaseLock, which this thread already holds.
              checkForCompletedPurchase("RECONNECT_CHECK");
            }
          }

          if (call != null) {
            call.resolve();
          }
        } else {
          PluginLogger.e(TAG + ".startConnection", "Unable to connect: " + response.getDebugMessage());
          if (call != null) {
            call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.setup_failed", response.getDebugMessage());
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        PluginLogger.w(TAG + ".startConnection", "Connection lost");

        // The counter is incremented before the comparison, so attempts 1 to 3 are retried after
        // 2, 4 and 6 seconds. The fourth disconnect without a successful setup in between emits
        // purchaseError with SERVICE_DISCONNECTED.
        if (retryCount.incrementAndGet() <= MAX_RETRIES) {
          int attempt = retryCount.get();
          PluginLogger.w(TAG + ".startConnection", "Retrying connection (attempt " + attempt + ")");
          if (mainHandler != null) {
            mainHandler.postDelayed(() -> {
              if (billingClient != null) {
                // Retries pass a null call, so the call from initialize is not settled by a later
                // reconnect.
                startConnection(null);
              }
            }, RETRY_DELAY_MS * attempt);
          }
        } else {
          PluginLogger.e(TAG + ".startConnection", "Max retries reached");
          JSObject error = new JSObject();
          error.put("code", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
          error.put("message", "Service disconnected after max retries");
          notifyListeners("purchaseError", error, false);
        }
      }
    });
  }

  @PluginMethod
  synchronized public void queryProducts(PluginCall call) {
    if (billingClient == null || !billingClient.isReady()) {
      PluginLogger.w(TAG + ".queryProducts", "Client not ready, attempting reconnect");

      Context context = getContext();
      if (context == null) {
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.context_null");
        return;
      }

      synchronized(initializationLock) {
        if (billingClient == null) {
          PendingPurchasesParams pendingPurchasesParams =
              PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

          billingClient = BillingClient.newBuilder(context)
              .setListener(this)
              .enablePendingPurchases(pendingPurchasesParams)
              .build();
        }
      }

      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult response) {
          if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            PluginLogger.d(TAG + ".queryProducts", "Reconnected, proceeding with query");
            // Reconnect succeeded, so the query restarts from the top with the now-ready client.
            queryProducts(call);
          } else {
            PluginLogger.e(TAG + ".queryProducts", "Reconnect failed");
            call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.billing_client_not_ready", response.getDebugMessage());
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.service_disconnected");
        }
      });
      return;
    }

    // productIds must be a non-empty array; a missing or empty one is rejected as
    // invalid_arguments.
    JSArray productIdsArray = call.getArray("productIds");
    if (productIdsArray == null || productIdsArray.length() == 0) {
      PluginLogger.e(TAG + ".queryProducts", "Invalid arguments");
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.invalid_arguments");
      return;
    }

    // Clearing first means that afterwards the cache holds only ids returned by this query;
    // purchase still refreshes the entry it needs.
    productDetailsMap.clear();

    List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();
    List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();

    try {
      List<Object> productIdsList = productIdsArray.toList();
      PluginLogger.d(TAG + ".queryProducts", "Querying products: " + productIdsList.toString());
      for (Object idObj : productIdsList) {
        // Each element is cast to String; a non-string element throws here and the call is
        // rejected as json_error.
        String productId = (String) idObj;
        subsProducts.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        inappProducts.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
      }
    } catch (Exception e) {
      PluginLogger.e(TAG + ".queryProducts", "Error parsing product IDs: " + e.getMessage());
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.json_error", e.getMessage());
      return;
    }

    // Synchronized because the two query callbacks add to it, and finishQuery iterates it under
    // its monitor.
    final List<ProductDetails> allProductDetails = Collections.synchronizedList(new ArrayList<>());

    // Runs once at the end of the query chain. It caches each returned ProductDetails by id and
    // maps it to a JSON product object.
    final Runnable finishQuery = () -> {
      JSArray productsArray = new JSArray();
      PluginLogger.d(TAG + ".queryProducts", "Processing " + allProductDetails.size() + " products");

      synchronized(allProductDetails) {
        for (ProductDetails product : allProductDetails) {
          if (product == null) continue;

          productDetailsMap.put(product.getProductId(), product);
          JSObject productObj = new JSObject();

          productObj.put("productId", product.getProductId());
          productObj.put("title", product.getTitle());
          productObj.put("description", product.getDescription());
          productObj.put("type", product.getProductType());
          productObj.put("name", product.getName());

          // INAPP products list every one-time offer, and the top-level price fields copy the
          // first offer.
          if (product.getProductType().equals(BillingClient.ProductType.INAPP)) {
            List<ProductDetails.OneTimePurchaseOfferDetails> oneTimeDetailsList =
                product.getOneTimePurchaseOfferDetailsList();

            if (oneTimeDetailsList != null && !oneTimeDetailsList.isEmpty()) {
              JSArray oneTimeOffersArray = new JSArray();

              for (ProductDetails.OneTimePurchaseOfferDetails offerDetail : oneTimeDetailsList) {
                JSObject offerObj = new JSObject();

                offerObj.put("formattedPrice", offerDetail.getFormattedPrice());
                offerObj.put("priceAmountMicros", offerDetail.getPriceAmountMicros());
                offerObj.put("currencyCode", offerDetail.getPriceCurrencyCode());

                String offerToken = offerDetail.getOfferToken();
                offerObj.put("offerToken", offerToken);
                String offerId = offerDetail.getOfferId();
                // A null offerId is sent as an empty string, and isDiscountOffer is true only for
                // a non-empty id.
                offerObj.put("offerId", offerId != null ? offerId : "");

                boolean isDiscount = offerId != null && !offerId.isEmpty();
                offerObj.put("isDiscountOffer", isDiscount);

                if (offerDetail.getPurchaseOptionId() != null) {
                  offerObj.put("purchaseOptionId", offerDetail.getPurchaseOptionId());
                }
                if (offerDetail.getFullPriceMicros() != null) {
                  offerObj.put("fullPriceMicros", offerDetail.getFullPriceMicros());
                }

                if (offerDetail.getDiscountDisplayInfo() != null) {
                  ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo discountInfo =
                      offerDetail.getDiscountDisplayInfo();

                  if (discountInfo.getPercentageDiscount() != null) {
                    offerObj.put("percentageDiscount", discountInfo.getPercentageDiscount());
                  }
                  if (discountInfo.getDiscountAmount() != null) {
                    offerObj.put("discountAmountMicros", discountInfo.getDiscountAmount().getDiscountAmountMicros());
                  }
                }

                oneTimeOffersArray.put(offerObj);
              }

              productObj.put("oneTimePurchaseOffers", oneTimeOffersArray);

              ProductDetails.OneTimePurchaseOfferDetails defaultOffer = oneTimeDetailsList.get(0);
              productObj.put("formattedPrice", defaultOffer.getFormattedPrice());
              productObj.put("priceAmountMicros", defaultOffer.getPriceAmountMicros());
              productObj.put("currencyCode", defaultOffer.getPriceCurrencyCode());
            }
          }

          // Subscriptions list every offer with its pricing phases. The default offer is the last
          // one with a null or empty offerId, or else the first offer.
          List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = product.getSubscriptionOfferDetails();
          if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
            JSArray offersArray = new JSArray();
            ProductDetails.SubscriptionOfferDetails defaultOffer = null;

            for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetailsList) {
              if (offerDetail.getOfferId() == null || offerDetail.getOfferId().isEmpty()) {
                defaultOffer = offerDetail;
              }

              JSObject offerObj = new JSObject();
              offerObj.put("offerToken", offerDetail.getOfferToken());
              offerObj.put("basePlanId", offerDetail.getBasePlanId());
              offerObj.put("offerId", offerDetail.getOfferId());

              JSArray pricingPhasesArray = new JSArray();
              for (ProductDetails.PricingPhase phase :
                  offerDetail.getPricingPhases().getPricingPhaseList()) {

                JSObject phaseObj = new JSObject();
                phaseObj.put("formattedPrice", phase.getFormattedPrice());
                phaseObj.put("priceAmountMicros", phase.getPriceAmountMicros());
                phaseObj.put("billingPeriod", phase.getBillingPeriod());
                phaseObj.put("currencyCode", phase.getPriceCurrencyCode());
                phaseObj.put("recurrenceMode", phase.getRecurrenceMode());

                pricingPhasesArray.put(phaseObj);
              }

              offerObj.put("pricingPhases", pricingPhasesArray);
              offersArray.put(offerObj);
            }

            productObj.put("offers", offersArray);

            if (defaultOffer == null && !offerDetailsList.isEmpty()) {
              defaultOffer = offerDetailsList.get(0);
            }

            if (defaultOffer != null) {
              List<ProductDetails.PricingPhase> pricingPhases =
                  defaultOffer.getPricingPhases().getPricingPhaseList();

              if (!pricingPhases.isEmpty()) {
                // The top-level price comes from the default offer's final phase. For phases
                // [introductory price, then recurring price], the recurring price is shown.
                ProductDetails.PricingPhase finalPhase =
                    pricingPhases.get(pricingPhases.size() - 1);

                productObj.put("formattedPrice", finalPhase.getFormattedPrice());
                productObj.put("priceAmountMicros", finalPhase.getPriceAmountMicros());
                productObj.put("currencyCode", finalPhase.getPriceCurrencyCode());
              }
            }
          }

          productsArray.put(productObj);
        }
      }

      JSObject result = new JSObject();
      result.put("products", productsArray);
      call.resolve(result);
    };

    // A failed or empty INAPP query adds nothing but still calls finishQuery, so the call always
    // resolves, possibly with an empty products array.
    Runnable queryInapp = () -> {
      if (!inappProducts.isEmpty()) {
        QueryProductDetailsParams inappParams = QueryProductDetailsParams.newBuilder()
            .setProductList(inappProducts)
            .build();
        billingClient.queryProductDetailsAsync(inappParams, (result, productDetailsResult) -> {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
              productDetailsResult.getProductDetailsList() != null) {
            allProductDetails.addAll(productDetailsResult.getProductDetailsList());
          }
          finishQuery.run();
        });
      } else {
        finishQuery.run();
      }
    };

    // SUBS is queried first and INAPP only from its callback, so the two queries run one after the
    // other.
    Runnable queryAll = () -> {
      if (!subsProducts.isEmpty()) {
        QueryProductDetailsParams subsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(subsProducts)
            .build();
        billingClient.queryProductDetailsAsync(subsParams, (result, subsResult) -> {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
              subsResult.getProductDetailsList() != null) {
            allProductDetails.addAll(subsResult.getProductDetailsList());
          }
          queryInapp.run();
        });
      } else {
        queryInapp.run();
      }
    };

    queryAll.run();
  }

  @PluginMethod
  public void diagnoseProduct(PluginCall call) {
    String productId = call.getString("productId");
    if (productId == null) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.invalid_arguments");
      return;
    }

    ProductDetails details = productDetailsMap.get(productId);
    if (details == null) {
      PluginLogger.e(TAG + ".diagnoseProduct", "Product not in cache: " + productId);
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.product_not_found");
      return;
    }

    JSObject result = new JSObject();
    result.put("productId", details.getProductId());
    result.put("productType", details.getProductType());
    result.put("title", details.getTitle());
    result.put("name", details.getName());
    result.put("description", details.getDescription());

    if (BillingClient.ProductType.INAPP.equals(details.getProductType())) {
      List<ProductDetails.OneTimePurchaseOfferDetails> inappOffers =
          details.getOneTimePurchaseOfferDetailsList();

      if (inappOffers != null && !inappOffers.isEmpty()) {
        result.put("offerCount", inappOffers.size());
        JSArray offersArray = new JSArray();
        for (ProductDetails.OneTimePurchaseOfferDetails offer : inappOffers) {
          JSObject offerObj = new JSObject();
          offerObj.put("offerToken", offer.getOfferToken());
          offerObj.put("offerId", offer.getOfferId());
          offerObj.put("price", offer.getFormattedPrice());
          offersArray.put(offerObj);
        }
        result.put("offers", offersArray);
      } else {
        // An INAPP product without offers resolves with an error field instead of rejecting.
        result.put("error", "NO_OFFERS_AVAILABLE");
        result.put("possibleCauses", "Product in draft, pricing missing, or inactive.");
      }
    } else if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
      List<ProductDetails.SubscriptionOfferDetails> subsOffers =
          details.getSubscriptionOfferDetails();
      result.put("offerCount", subsOffers != null ? subsOffers.size() : 0);
    }

    PluginLogger.d(TAG + ".diagnoseProduct", "Diagnosis: " + result.toString());
    call.resolve(result);
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    synchronized(purchaseLock) {
      if (isPurchaseFlowActive) {
        long elapsed = System.currentTimeMillis() - purchaseFlowStartTime;
        // A flow older than six minutes is force-cleared, its call is rejected with timeout, and
        // this purchase continues; a younger flow rejects this call instead.
        if (elapsed > PURCHASE_LOCK_TIMEOUT_MS) {
          PluginLogger.w(TAG + ".purchase",
              "Purchase lock expired (" + elapsed + "ms), forcing cleanup");
          cleanupPurchaseFlow();

          if (savedPurchaseCall != null) {
            savedPurchaseCall.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.timeout");
            savedPurchaseCall = null;
          }
        } else {
          PluginLogger.w(TAG + ".purchase",
              "Purchase in progress (" + elapsed + "ms), rejecting duplicate");
          call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.purchase_in_progress");
          return;
        }
      }
    }

    if (billingClient == null || !billingClient.isReady()) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.billing_client_not_ready");
      return;
    }

    String productId = call.getString("productId");
    String offerToken = call.getString("offerToken");
    String obfuscatedAccountId = call.getString("obfuscatedAccountId");
    String obfuscatedProfileId = call.getString("obfuscatedProfileId");

    String oldPurchaseToken = call.getString("oldPurchaseToken");
    // The default of 0 means no replacement mode is set on a subscription swap.
    int prorationMode = call.getInt("prorationMode", 0);

    if (productId == null) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.invalid_arguments");
      return;
    }

    PluginLogger.d(TAG + ".purchase", "Initiating purchase for: " + productId);

    // Posted to the main thread after the refresh below and reads the details that refresh just
    // cached.
    final Runnable launchRunnable = () -> {
      ProductDetails productDetails = productDetailsMap.get(productId);

      if (productDetails == null) {
        PluginLogger.e(TAG + ".purchase", "Product not found: " + productId);
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.product_not_found");
        return;
      }

      List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
      BillingFlowParams.ProductDetailsParams.Builder productBuilder =
          BillingFlowParams.ProductDetailsParams.newBuilder()
          .setProductDetails(productDetails);

      if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
            productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
          call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.no_offers_found");
          return;
        }
        // For SUBS, a caller's offerToken is passed through as given; without one, the first
        // offer's token is used.
        productBuilder.setOfferToken(offerToken != null ? offerToken : offerDetailsList.get(0).getOfferToken());
        PluginLogger.d(TAG + ".purchase", "Using subscription offer token");
      } else if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
        List<ProductDetails.OneTimePurchaseOfferDetails> inappOffers =
            productDetails.getOneTimePurchaseOfferDetailsList();
        if (inappOffers == null || inappOffers.isEmpty()) {
          PluginLogger.e(TAG + ".purchase", "INAPP product has no offers, check Play Console config");
          call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.no_offers_found");
          return;
        }

        // With several INAPP offers, the caller's token is used only if it matches one of them,
        // else the first offer's. With a single offer, the caller's token is ignored.
        if (inappOffers.size() > 1) {
          boolean tokenFound = false;
          if (offerToken != null) {
            for (ProductDetails.OneTimePurchaseOfferDetails offer : inappOffers) {
              if (offerToken.equals(offer.getOfferToken())) {
                productBuilder.setOfferToken(offerToken);
                tokenFound = true;
                PluginLogger.d(TAG + ".purchase", "Using matched offer token");
                break;
              }
            }
          }
          if (!tokenFound) {
            productBuilder.setOfferToken(inappOffers.get(0).getOfferToken());
            PluginLogger.w(TAG + ".purchase", "Using default offer token (no match)");
          }
        } else {
          productBuilder.setOfferToken(inappOffers.get(0).getOfferToken());
          PluginLogger.d(TAG + ".purchase", "Using single available offer token");
        }
      }

      productDetailsParamsList.add(productBuilder.build());

      BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(productDetailsParamsList);

      if (obfuscatedAccountId != null) {
        billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
      }
      if (obfuscatedProfileId != null) {
        billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
      }

      // A non-empty old token turns this into a subscription replacement; the replacement mode is
      // set only when it is positive.
      if (oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
        PluginLogger.d(TAG + ".purchase", "Setting up subscription swap with proration mode: " + prorationMode);

        BillingFlowParams.SubscriptionUpdateParams.Builder updateParamsBuilder =
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken);

        if (prorationMode > 0) {
          updateParamsBuilder.setSubscriptionReplacementMode(prorationMode);
        }

        billingFlowParamsBuilder.setSubscriptionUpdateParams(updateParamsBuilder.build());
      }

      BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

      AppCompatActivity activity = getActivity();
      if (activity == null) {
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.activity_null");
        return;
      }

      // Flow state is registered before launching so any settling path finds savedPurchaseCall. A
      // non-null value here means another launch got in between the guard at the top and now.
      synchronized(purchaseLock) {
        if (savedPurchaseCall != null) {
          call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.purchase_in_progress");
          return;
        }
        savedPurchaseCall = call;
        isPurchaseFlowActive = true;
        purchaseFlowStartTime = System.currentTimeMillis();
        activePurchaseProductId = productId;

        if (purchaseTimeoutRunnable != null) {
          mainHandler.removeCallbacks(purchaseTimeoutRunnable);
        }
        // After five minutes, a call that is still pending gets a last inventory check; if nothing
        // matches, it is rejected with timeout.
        purchaseTimeoutRunnable = () -> {
          synchronized(purchaseLock) {
            if (savedPurchaseCall != null) {
              PluginLogger.e(TAG + ".purchase", "Timeout executed, checking for completed purchase");
              checkForCompletedPurchase("TIMEOUT_CHECK");
            }
          }
        };
        mainHandler.postDelayed(purchaseTimeoutRunnable, PURCHASE_TIMEOUT_MS);

        // Polling starts under the lock with a fresh counter, so the first poll runs 3 s after
        // this point.
        purchasePollCount.set(0);
        startPurchasePolling();
      }

      PluginLogger.d(TAG + ".purchase", "Launching billing flow");
      BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

      // On a launch failure the state and saved call are cleared before rejecting. call is the
      // same object as savedPurchaseCall, so no other path can settle it again.
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        PluginLogger.e(TAG + ".purchase", "Launch failed: " + billingResult.getDebugMessage());
        synchronized(purchaseLock) {
          cleanupPurchaseFlow();
          savedPurchaseCall = null;
        }

        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.launch_billing_flow_failed", billingResult.getDebugMessage());
      } else {
        PluginLogger.d(TAG + ".purchase", "Billing flow launched, monitoring for completion");
      }
    };

    PluginLogger.d(TAG + ".purchase", "Refreshing product details before purchase");

    QueryProductDetailsParams.Product subsProduct = QueryProductDetailsParams.Product.newBuilder()
        .setProductId(productId)
        .setProductType(BillingClient.ProductType.SUBS)
        .build();

    QueryProductDetailsParams.Product inappProduct = QueryProductDetailsParams.Product.newBuilder()
        .setProductId(productId)
        .setProductType(BillingClient.ProductType.INAPP)
        .build();

    QueryProductDetailsParams subsParams = QueryProductDetailsParams.newBuilder()
        .setProductList(Collections.singletonList(subsProduct))
        .build();

    // Tries SUBS first and INAPP only when that returns no details. Either success stores the
    // fresh details in the cache and posts the launch.
    billingClient.queryProductDetailsAsync(subsParams, (subsResult, subsDetailsResult) -> {
      if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
          subsDetailsResult.getProductDetailsList() != null &&
          !subsDetailsResult.getProductDetailsList().isEmpty()) {

        ProductDetails freshDetails = subsDetailsResult.getProductDetailsList().get(0);
        productDetailsMap.put(productId, freshDetails);
        if (mainHandler != null) {
          mainHandler.post(launchRunnable);
        }
      } else {
        QueryProductDetailsParams inappParams = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(inappProduct))
            .build();

        billingClient.queryProductDetailsAsync(inappParams, (inappResult, inappDetailsResult) -> {
          if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
              inappDetailsResult.getProductDetailsList() != null &&
              !inappDetailsResult.getProductDetailsList().isEmpty()) {

            ProductDetails freshDetails = inappDetailsResult.getProductDetailsList().get(0);
            productDetailsMap.put(productId, freshDetails);
            if (mainHandler != null) {
              mainHandler.post(launchRunnable);
            }
          } else {
            // Unknown under both types, so the call is rejected without a launch.
            PluginLogger.e(TAG + ".purchase", "Failed to refresh product details, product not found");
            call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.product_not_found");
          }
        });
      }
    });
  }

  private void startPurchasePolling() {
    // Each run checks the inventory and re-posts itself every 3 s while the flow stays active, for
    // up to 100 polls. It stops once cleanupPurchaseFlow clears isPurchaseFlowActive or the client
    // is gone.
    purchasePollRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          if (!isPurchaseFlowActive || billingClient == null) {
            PluginLogger.d(TAG + ".startPurchasePolling", "Polling stopped (flow inactive)");
            return;
          }

          // Poll 101 exceeds the cap and returns without re-posting, which ends polling.
          int pollAttempt = purchasePollCount.incrementAndGet();

          if (pollAttempt > MAX_PURCHASE_POLLS) {
            PluginLogger.w(TAG + ".startPurchasePolling", "Polling max attempts reached");
            return;
          }

          PluginLogger.d(TAG + ".startPurchasePolling",
              "Polling for purchase completion (attempt " + pollAttempt + ")");

          checkForCompletedPurchase("POLLING_CHECK");

          // The inventory check is asynchronous, so this reads the flag before the check's result
          // arrives; a found purchase stops the next run at its first test.
          if (isPurchaseFlowActive) {
            if (mainHandler != null) {
              mainHandler.postDelayed(this, PURCHASE_POLL_INTERVAL_MS);
            }
          }
        } catch (Exception e) {
          PluginLogger.e(TAG + ".startPurchasePolling", "Error in purchase poller: " + e.getMessage());
        }
      }
    };

    // Assumes mainHandler is set; the first poll runs 3 s after the launch.
    mainHandler.postDelayed(purchasePollRunnable, PURCHASE_POLL_INTERVAL_MS);
  }

  /**
   * Snapshots the tracked product and start time under the lock, then queries INAPP purchases and
   * then SUBS purchases. The first matching purchase inside the time window that is PURCHASED or
   * PENDING is passed to handleSuccessfulPurchase. checkSource only labels the logs, except that
   * "TIMEOUT_CHECK" also rejects the pending call when nothing is found.
   */
  private void checkForCompletedPurchase(String checkSource) {
    final String trackedProductId;
    final long flowStartTime;

    synchronized(purchaseLock) {
      trackedProductId = activePurchaseProductId;
      flowStartTime = purchaseFlowStartTime;
    }

    // Other sources just return. A timeout check rejects the pending call and clears the flow, so
    // it does not wait forever.
    if (billingClient == null || !billingClient.isReady() || trackedProductId == null) {
      if ("TIMEOUT_CHECK".equals(checkSource)) {
        PluginLogger.e(TAG + ".checkForCompletedPurchase",
            "Timeout check failed: client not ready or product ID lost");
        synchronized(purchaseLock) {
          if (savedPurchaseCall != null) {
            savedPurchaseCall.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.timeout");
            savedPurchaseCall = null;
          }
          cleanupPurchaseFlow();
        }
      }
      return;
    }

    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        (result, inappPurchases) -> {
          billingClient.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
              (result2, subsPurchases) -> {
                try {
                  List<Purchase> allPurchases = new ArrayList<>();
                  // Only null lists are skipped; the BillingResult codes of the two queries are
                  // not examined.
                  if (inappPurchases != null) allPurchases.addAll(inappPurchases);
                  if (subsPurchases != null) allPurchases.addAll(subsPurchases);

                  if (allPurchases.isEmpty()) {
                    PluginLogger.d(TAG + ".checkForCompletedPurchase", "Inventory is empty (" + checkSource + ")");
                  } else {
                    PluginLogger.d(TAG + ".checkForCompletedPurchase", "Checking inventory size: " + allPurchases.size() + " source: " + checkSource);
                  }

                  for (Purchase purchase : allPurchases) {
                    // Purchases made up to 90 seconds before the flow started still count
                    long startThreshold = flowStartTime - 90000;
                    boolean containsProductId = purchase.getProducts().contains(trackedProductId);
                    // Example: a flow started at 1,000,000 ms gives a threshold of 910,000, so a
                    // purchase of the same product at 905,000 is treated as an older one and
                    // skipped.
                    boolean isTimeValid = purchase.getPurchaseTime() >= startThreshold;

                    if (containsProductId) {
                      if (!isTimeValid) {
                        PluginLogger.w(TAG + ".checkForCompletedPurchase",
                            "Found product but time mismatch. Purchase: " + purchase.getPurchaseTime() + " Threshold: " + startThreshold);
                        continue;
                      }

                      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        PluginLogger.d(TAG + ".checkForCompletedPurchase",
                            "Found completed purchase via " + checkSource);
                        handleSuccessfulPurchase(purchase, true);
                        return;
                      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        PluginLogger.d(TAG + ".checkForCompletedPurchase",
                            "Found pending purchase via " + checkSource);
                        // A pending purchase also settles the call as a success;
                        // handleSuccessfulPurchase marks it with isPending.
                        handleSuccessfulPurchase(purchase, true);
                        return;
                      }
                    }
                  }

                  // Polling, resume and reconnect checks leave the flow running when nothing
                  // matches; only the timeout check ends it.
                  if ("TIMEOUT_CHECK".equals(checkSource)) {
                    PluginLogger.e(TAG + ".checkForCompletedPurchase",
                        "No purchase found after timeout, searched " + allPurchases.size() + " items");

                    synchronized(purchaseLock) {
                      if (savedPurchaseCall != null) {
                        savedPurchaseCall.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.timeout");
                        savedPurchaseCall = null;
                      }
                      cleanupPurchaseFlow();
                    }
                  }

                } catch (Exception e) {
                  PluginLogger.e(TAG + ".checkForCompletedPurchase", "Error checking purchases: " + e.getMessage());
                }
              });
        });
  }

  /**
   * Emits purchaseUpdated with a single purchase, resolves the pending call if there is one, and
   * clears the flow. Every caller in this class passes isRecovery as true, which adds
   * recoveredAfterTimeout to the result.
   */
  private void handleSuccessfulPurchase(Purchase purchase, boolean isRecovery) {
    JSObject result = new JSObject();
    JSArray purchasesArray = new JSArray();

    JSObject purchaseObj = formatPurchaseObj(purchase);
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      purchaseObj.put("isPending", true);
    }
    purchasesArray.put(purchaseObj);

    result.put("purchases", purchasesArray);
    if (isRecovery) {
      result.put("recoveredAfterTimeout", true);
      PluginLogger.d(TAG, "Purchase recovered via fallback mechanism");
    }

    notifyListeners("purchaseUpdated", result, false);

    synchronized(purchaseLock) {
      if (savedPurchaseCall != null) {
        savedPurchaseCall.resolve(result);
        savedPurchaseCall = null;
      }
      cleanupPurchaseFlow();
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // Clears the flow state first, so the poller and timeout stop whatever the outcome.
    // cleanupPurchaseFlow does not touch savedPurchaseCall, so each branch below settles it
    // itself.
    cleanupPurchaseFlow();

    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      PluginLogger.d(TAG + ".onPurchasesUpdated", "Purchase success, count: " + purchases.size());

      JSObject result = new JSObject();
      JSArray purchasesArray = new JSArray();

      for (Purchase purchase : purchases) {
        if (purchase == null) continue;

        // Only PURCHASED and PENDING purchases are sent, so an OK result can still carry an empty
        // purchases array.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          purchasesArray.put(formatPurchaseObj(purchase));
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
          JSObject purchaseObj = formatPurchaseObj(purchase);
          purchaseObj.put("isPending", true);
          purchasesArray.put(purchaseObj);
        }
      }

      result.put("purchases", purchasesArray);
      notifyListeners("purchaseUpdated", result, false);

      synchronized(purchaseLock) {
        if (savedPurchaseCall != null) {
          savedPurchaseCall.resolve(result);
          savedPurchaseCall = null;
        }
      }

    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      PluginLogger.w(TAG + ".onPurchasesUpdated", "User canceled");
      notifyListeners("purchaseCanceled", new JSObject(), false);

      synchronized(purchaseLock) {
        if (savedPurchaseCall != null) {
          savedPurchaseCall.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.user_canceled");
          savedPurchaseCall = null;
        }
      }
    } else {
      // Unrecognized codes are named through getErrorName, such as "UNKNOWN_ERROR_" followed by
      // the code.
      int responseCode = billingResult.getResponseCode();
      String debugMessage = billingResult.getDebugMessage();
      String errorName = getErrorName(responseCode);

      PluginLogger.e(TAG + ".onPurchasesUpdated", "Purchase failed");
      PluginLogger.e(TAG + ".onPurchasesUpdated", "  Code: " + responseCode + " (" + errorName + ")");
      PluginLogger.e(TAG + ".onPurchasesUpdated", "  Message: " + (debugMessage != null ? debugMessage : "(empty)"));

      // DEVELOPER_ERROR adds a list of possible causes to the log and otherwise takes the same
      // path as other failures.
      if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
        PluginLogger.e(TAG + ".onPurchasesUpdated", "  Possible causes:");
        PluginLogger.e(TAG + ".onPurchasesUpdated", "    1. Invalid offer token");
        PluginLogger.e(TAG + ".onPurchasesUpdated", "    2. Product not active in Play Console");
        PluginLogger.e(TAG + ".onPurchasesUpdated", "    3. App signature mismatch");
        PluginLogger.e(TAG + ".onPurchasesUpdated", "    4. Product not available in user's region");
        PluginLogger.e(TAG + ".onPurchasesUpdated", "    5. Stale ProductDetails (try refreshing before purchase)");
      }

      JSObject error = new JSObject();
      error.put("code", responseCode);
      error.put("message", debugMessage != null ? debugMessage : "");
      error.put("errorName", errorName);
      // The event carries the numeric code, the debug message (empty when null) and the readable
      // name; the pending call is rejected separately.
      notifyListeners("purchaseError", error, false);

      synchronized(purchaseLock) {
        if (savedPurchaseCall != null) {
          savedPurchaseCall.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.purchase_failed", debugMessage);
          savedPurchaseCall = null;
        }
      }
    }
  }

  @PluginMethod
  public void acknowledge(PluginCall call) {
    String purchaseToken = call.getString("purchaseToken");

    if (purchaseToken == null) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.invalid_arguments");
      return;
    }

    if (billingClient == null || !billingClient.isReady()) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.billing_client_not_ready");
      return;
    }

    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build();

    billingClient.acknowledgePurchase(params, result -> {
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        call.resolve();
      } else {
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.acknowledge_failed", result.getDebugMessage());
      }
    });
  }

  @PluginMethod
  public void consume(PluginCall call) {
    String purchaseToken = call.getString("purchaseToken");

    if (purchaseToken == null) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.invalid_arguments");
      return;
    }

    if (billingClient == null || !billingClient.isReady()) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.billing_client_not_ready");
      return;
    }

    ConsumeParams consumeParams = ConsumeParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build();

    billingClient.consumeAsync(consumeParams, (result, outToken) -> {
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        call.resolve();
      } else {
        call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.consume_failed", result.getDebugMessage());
      }
    });
  }

  @PluginMethod
  public void restorePurchases(PluginCall call) {
    if (billingClient == null || !billingClient.isReady()) {
      call.reject("SHARED.ERROR_MAPPINGS.PURCHASE_PLUGIN.billing_client_not_ready");
      return;
    }

    final JSArray allPurchases = new JSArray();

    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
        (result, subsPurchases) -> {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The list is iterated only when the query result is OK.
            for (Purchase p : subsPurchases) {
              if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                allPurchases.put(formatPurchaseObj(p));
              }
            }
          }

          billingClient.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
              (result2, inappPurchases) -> {
                if (result2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                  for (Purchase p : inappPurchases) {
                    if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                      allPurchases.put(formatPurchaseObj(p));
                    }
                  }
                }

                JSObject response = new JSObject();
                response.put("purchases", allPurchases);
                call.resolve(response);
              });
        });
  }

  /**
   * Maps a Purchase to the JSON shape used by every result here. A null orderId becomes an empty
   * string, and productIds is empty when getProducts returns null.
   */
  private JSObject formatPurchaseObj(Purchase purchase) {
    JSObject purchaseObj = new JSObject();
    String orderId = purchase.getOrderId();
    purchaseObj.put("orderId", (orderId == null) ? "" : orderId);
    purchaseObj.put("purchaseToken", purchase.getPurchaseToken());
    purchaseObj.put("purchaseState", purchase.getPurchaseState());
    purchaseObj.put("packageName", purchase.getPackageName());
    purchaseObj.put("purchaseTime", purchase.getPurchaseTime());
    purchaseObj.put("acknowledged", purchase.isAcknowledged());
    purchaseObj.put("autoRenewing", purchase.isAutoRenewing());

    JSArray productIds = new JSArray();
    List<String> products = purchase.getProducts();
    if (products != null) {
      for (String id : products) {
        productIds.put(id);
      }
    }
    purchaseObj.put("productIds", productIds);

    return purchaseObj;
  }

  private String getErrorName(int code) {
    // Maps a billing response code to its constant name for logs and purchaseError events; an
    // unlisted code such as 42 becomes "UNKNOWN_ERROR_42".
    switch (code) {
      case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
      case BillingClient.BillingResponseCode.OK: return "OK";
      case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
      case BillingClient.BillingResponseCode.ERROR: return "ERROR";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
      default: return "UNKNOWN_ERROR_" + code;
    }
  }

  @PluginMethod
  public void startOfferPolling(PluginCall call) {
    call.resolve();
  }

  @PluginMethod
  public void stopOfferPolling(PluginCall call) {
    // Resolves when given a call; a null call is ignored.
    if (call != null) {
      call.resolve();
    }
  }
}
