package com.sytebex.plugins.essentials;

import static com.sytebex.app.WebPage.rejected;
import static com.sytebex.app.WebPage.resolved;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.os.Looper;

import com.sytebex.app.WebPage;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The web page's calls to the Essentials plugin, and device state the tests share. */
abstract class EssentialsTestSupport {
    WebPage page;

    WebPage start(Intent intent) {
        page = WebPage.start(intent);
        return page;
    }

    WebPage start() {
        return start(null);
    }

    /** Options from key, value pairs. */
    static JSONObject options(Object... keyValues) throws Exception {
        JSONObject options = new JSONObject();
        // Keys sit at even indices and values at odd ones. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException. For example, ("url", u, "useCache", true) gives {"url": u,
        // "useCache": true}.
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put((String) keyValues[i], keyValues[i + 1]);
        }
        return options;
    }

    /** Calls Essentials.method, checks it resolved and returns its data ({} when none). */
    JSONObject ok(String method, Object... keyValues) throws Exception {
        return resolved(page.call("Essentials", method, options(keyValues)));
    }

    /** Calls Essentials.method, checks it rejected and returns the error message. */
    String error(String method, Object... keyValues) throws Exception {
        return rejected(page.call("Essentials", method, options(keyValues)));
    }

    /** Waits, running the main looper, until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before the first pump, so a condition that already holds
        // returns at once. fail throws and so ends the loop after 10 s.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            page.pump();
            Thread.sleep(5);
        }
    }

    /** The next activity the app started. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Installs an app whose activity handles the action (and the data scheme, when given). */
    static void installHandler(String action, String scheme) {
        // The class name comes from the action, so there is one handler per action, and
        // addActivityIfNotPresent keeps the first. For example, "android.intent.action.VIEW" gives
        // "com.example.handler.android_intent_action_VIEW".
        ComponentName component = new ComponentName("com.example.handler", "com.example.handler." + action.replace('.', '_'));
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity only matches filters that declare CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // Another app's handler is exported.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component).exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** A TV input of another app's input service. */
    static TvInputInfo tvInput(String id, int type) throws Exception {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.tv";
        service.serviceInfo.name = "com.example.tv.InputService";
        // TvInputInfo's builder needs the service's meta-data XML; its constructor takes the fields.
        Constructor<?> constructor = Arrays.stream(TvInputInfo.class.getDeclaredConstructors())
                .filter(c -> c.getParameterCount() == 18).findFirst().get();
        constructor.setAccessible(true);
        // The label argument is the id in capitals, so "hdmi1" gives "HDMI1".
        return (TvInputInfo) constructor.newInstance(service, id, type, type != TvInputInfo.TYPE_TUNER, id.toUpperCase(), 0,
                null, null, null, null, false, false, 0, null, false, 0, null, null);
    }

    /** Publishes a TV input service with these inputs, as on a TV; returns the callback it is handed. */
    static AtomicReference<ITvInputManagerCallback> installTvService(TvInputInfo... inputs) {
        AtomicReference<ITvInputManagerCallback> callback = new AtomicReference<>();
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "registerCallback":
                            // Set only once the plugin registers; until then callback.get() is
                            // null.
                            callback.set((ITvInputManagerCallback) args[0]);
                            return null;
                        case "getTvInputList":
                            // The list is fixed at install time; inputs added later through the
                            // callback do not appear in it.
                            return Arrays.asList(inputs);
                        default:
                            // getTvInputState: 0 is INPUT_STATE_CONNECTED.
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // Tests call this before start(), so the plugin finds the service when it starts.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, service);
        return callback;
    }

    /** Lets the main looper's clock run on, for delayed tasks. */
    void advance(long millis) throws Exception {
        // Runs main-looper tasks that fall due within millis, then pumps so their answers reach
        // the page.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        page.pump();
    }
}
