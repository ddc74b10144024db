package com.sytebex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sytebex.stubs.AndroidKeyStoreStub;
import com.sytebex.stubs.PlayBillingServiceStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's web page, as seen from the native side: it starts MainActivity as a device does and calls
 * plugins through the WebView's "androidBridge" interface. Each answer comes back through
 * window.Capacitor.fromNative; every one is kept, so events sent to listeners can be read as well.
 */
public final class WebPage {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    public final WebView webView;
    /** The Play Store's billing service (stubs/): its catalogue and what the user has bought. */
    public final PlayBillingServiceStub playBilling;
    private final List<JSONObject> messages = new ArrayList<>();
    private String lastScript;
    private int nextCallbackId = 1;

    private WebPage(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // This is set before the activity is set up, so anything that reads the current WebView
        // package during startup finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A device has its primary storage volume, its Android keystore and the Play Store's billing
        // service; Robolectric has none, so a shadow's volume and the stand-ins from stubs/ serve.
        ShadowEnvironment.addExternalDir("emulated");
        AndroidKeyStoreStub.install();
        playBilling = PlayBillingServiceStub.install();
        // A fresh app process: FileProvider keeps its path roots in a static cache, while each test
        // has its own data directories.
        try {
            // This reads a private static field of FileProvider by name. If the field is absent,
            // construction fails instead of running with stale roots.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** Starts MainActivity with its plugins. */
    public static WebPage start() {
        return new WebPage(null);
    }

    /** Starts MainActivity with its plugins from the given launch intent. */
    public static WebPage start(Intent intent) {
        return new WebPage(intent);
    }

    /** Gives the device's active network internet access, as on a connected device. */
    public void connectToInternet() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Sends a call as the page does and returns its callback id at once. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids start at 1 and rise with each post on this page, so answers to different calls never
        // share an id.
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
        // The message goes through the same JavaScript interface the page uses, so the bridge
        // parses it as it would a call from the page.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success: false, error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** Waits for the first answer to the given callback id that was not read before. */
    public JSONObject answer(String callbackId) throws Exception {
        // This waits up to 10 s of wall time. Each round pumps the main looper, then sleeps 5 ms
        // so other threads can post their answers.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (JSONObject message : messages) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    // The method returns right after removing the message, so the iterator never
                    // takes another step.
                    messages.remove(message);
                    return message;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No answer for callback " + callbackId);
    }

    /** Checks that the call resolved and returns its data ({} when none). */
    public static JSONObject resolved(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** Checks that the call was rejected and returns its error message. */
    public static String rejected(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Registers a listener for a plugin event, as the page's addListener does, and waits until the
     * plugin thread has taken it; events come as answers to the returned callback id.
     */
    public String listen(String pluginId, String eventName) throws Exception {
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
        CountDownLatch taken = new CountDownLatch(1);
        bridge.execute(taken::countDown);
        // The result of await is ignored. After 10 s the id is returned even if the listener was
        // not taken.
        taken.await(10, TimeUnit.SECONDS);
        return callbackId;
    }

    /** Runs the main looper's due tasks one at a time, keeping every answer sent to the page. */
    public void pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Only the last evaluated script is visible. Running one task at a time and reading the
        // script before each one keeps each answer from being overwritten by the next.
        do {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // The comparison is by identity, so an answer with the same text as the one before is
            // still kept when it is a new string.
            if (script != null && script != lastScript && script.startsWith(FROM_NATIVE)) {
                // This strips the prefix and the closing parenthesis. For example,
                // "window.Capacitor.fromNative({...})" gives "{...}".
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
            // Tasks posted with a delay that is not yet due are left for a later pump.
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        } while (true);
    }
}
