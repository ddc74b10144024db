/*
 * Checks that the Essentials plugin turns system changes into events for listeners the web page
 * registers. The changes are permission grants, launch-trigger extras, Bluetooth and Wi-Fi
 * connectivity, an added mouse, the soft keyboard and TV input states. Each test registers a
 * listener with page.listen, triggers the change through Robolectric shadows or by calling system
 * callbacks directly, and reads the resulting event with next. Many tests call loaded before the
 * trigger, so the change comes after the plugin's load task has run.
 */
package com.sytebex.plugins.essentials;

import static com.sytebex.app.WebPage.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.InputDevice;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends EssentialsTestSupport {

    /** Waits for the plugin's load task: a call on the shared executor answers after it. */
    private void loaded() throws Exception {
        // The url value is arbitrary. Only the answer's arrival matters, because this call runs on
        // the shared executor after the load task.
        ok("isDownloadCancelled", "url", "-");
    }

    private JSONObject next(String listener) throws Exception {
        // Asserts that the listener's next answer resolved and returns its data. The TV test reads
        // two answers in a row and expects them in the order they were sent.
        return resolved(page.answer(listener));
    }

    @Test
    public void permissionChangeIsSentOnResumeWhenAGrantChanged() throws Exception {
        start();
        String listener = page.listen("Essentials", "permissionChange");
        loaded();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The event is expected only after resume, so the grant is made while the activity runs
        // and then a pause and resume cycle is driven.
        page.controller.pause().resume();
        JSONObject event = next(listener);
        assertEquals("accessCamera", event.getString("permission"));
        assertEquals("granted", event.getString("status"));
        loaded();
    }

    @Test
    public void appLaunchTriggerComesFromTheLaunchIntentAndNewIntents() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).putExtra("essentials_trigger_reason", "boot"));
        // The extra is already gone from the activity's intent right after start, so the plugin
        // has removed it.
        assertFalse(page.activity.getIntent().hasExtra("essentials_trigger_reason"));
        String listener = page.listen("Essentials", "appLaunchTrigger");
        // The launch reason is expected only after the main looper has run 2000 ms of delayed
        // tasks.
        advance(2000);
        assertEquals("boot", next(listener).getString("reason"));

        // A reason from a new intent is expected at once, with no clock advance.
        page.controller.newIntent(new Intent().putExtra("essentials_trigger_reason", "alarm"));
        assertEquals("alarm", next(listener).getString("reason"));
    }

    @Test
    public void bluetoothConnectionChangeFollowsTheSystemBroadcast() throws Exception {
        start();
        String listener = page.listen("Essentials", "bluetoothConnectionChange");
        loaded();
        // Each state sends one event: isConnected is expected true for STATE_CONNECTED and false
        // for STATE_DISCONNECTED.
        for (int state : new int[]{BluetoothAdapter.STATE_CONNECTED, BluetoothAdapter.STATE_DISCONNECTED}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
            // The page is pumped so the broadcast is handled before the event is read.
            page.pump();
            assertEquals(state == BluetoothAdapter.STATE_CONNECTED, next(listener).getBoolean("isConnected"));
        }
    }

    @Test
    public void wifiConnectionChangeFollowsTheWifiNetworkNotMobileData() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is cellular with internet access before the plugin starts, so any
        // connection event that follows must come from the Wi-Fi network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), mobile);
        start();
        String listener = page.listen("Essentials", "wifiConnectionChange");
        loaded();
        // The system tells the callbacks that a Wi-Fi network joined and then dropped.
        Network wifi = ShadowNetwork.newInstance(2);
        // Every registered callback gets onAvailable and then onLost for the same network, and
        // isConnected must follow: true, then false.
        for (boolean joined : new boolean[]{true, false}) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                if (joined) {
                    callback.onAvailable(wifi);
                } else {
                    callback.onLost(wifi);
                }
            }
            assertEquals(joined, next(listener).getBoolean("isConnected"));
        }
    }

    @Test
    public void mouseConnectionChangeIsSentWhenAMouseIsAdded() throws Exception {
        start();
        String listener = page.listen("Essentials", "mouseConnectionChange");
        loaded();
        // The mouse is added to the input devices before the added message is sent to the
        // listeners.
        SystemJobsTest.addInputDevice(InputDevice.SOURCE_MOUSE);
        // The input service tells the listeners that a device was added (MSG_DEVICE_ADDED).
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 10));
        assertTrue(next(listener).getBoolean("isConnected"));
    }

    @Test
    public void keyboardVisibilityChangeIsSentWhenTheKeyboardCoversTheWindow() throws Exception {
        start();
        String listener = page.listen("Essentials", "keyboardVisibilityChange");
        View content = page.activity.findViewById(android.R.id.content);
        // The root view's height is the full window. Shrinking the display by 200 px is expected
        // to report isVisible with keyboardHeight 200.
        int height = content.getRootView().getHeight();
        // Robolectric reports the window's visible frame as the display: the keyboard leaves 200 px less of it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 200);
        // The global layout is dispatched by hand to reach the plugin's layout listener.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        JSONObject event = next(listener);
        assertTrue(event.getBoolean("isVisible"));
        assertEquals(200, event.getInt("keyboardHeight"));
    }

    @Test
    public void tvInputStateChangeFollowsTheTvInputService() throws Exception {
        // The service is published before start, so the callback the plugin registers lands in the
        // AtomicReference and the test can call it as the system would.
        AtomicReference<ITvInputManagerCallback> service = installTvService(tvInput("hdmi1", TvInputInfo.TYPE_HDMI));
        start();
        String listener = page.listen("Essentials", "tvInputStateChange");
        service.get().onInputStateChanged("hdmi1", TvInputManager.INPUT_STATE_DISCONNECTED);
        service.get().onInputAdded("hdmi2");
        // Both callback calls are pumped, so their two events are queued in order: stateChanged,
        // then added.
        page.pump();
        JSONObject changed = next(listener);
        assertEquals("stateChanged", changed.getString("eventType"));
        assertEquals(TvInputManager.INPUT_STATE_DISCONNECTED, changed.getInt("state"));
        JSONObject added = next(listener);
        assertEquals("added", added.getString("eventType"));
        assertEquals("hdmi2", added.getString("inputId"));
        // An added event carries the input id but no state field.
        assertFalse(added.has("state"));
    }
}
