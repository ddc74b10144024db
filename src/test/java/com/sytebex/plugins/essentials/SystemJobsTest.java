/*
 * Drives the Essentials plugin's system jobs through the page bridge under Robolectric. Each test
 * sets device state through shadows, calls a method, and reads the call's answer or its rejection.
 * The shared helpers start the page and call a method: ok returns the resolved data and error
 * returns the rejection message, as the assertions read them. nextStarted yields the next activity
 * the app launched. Tests whose call must stay pending post it with page.post and later read
 * page.answer by the returned id. System features and the TV input service are set up before
 * start() in the tests that need them.
 */
package com.sytebex.plugins.essentials;

import static com.sytebex.app.WebPage.rejected;
import static com.sytebex.app.WebPage.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.media.tv.TvInputInfo;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest extends EssentialsTestSupport {
    /**
     * Prefix of the mapping keys for miscellaneous rejections; each test appends the specific key,
     * such as could_not_open_app_settings.
     */
    private static final String MISC = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.";

    @Test
    public void checkPermissionsAnswersEachAliasState() throws Exception {
        start();
        // Only the camera is granted, so the camera alias answers granted, while the Bluetooth
        // alias, never granted, answers prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject states = ok("checkPermissions");
        assertEquals("granted", states.getString("accessCamera"));
        assertEquals("prompt", states.getString("bluetooth"));
    }

    @Test
    public void settingsScreensOpenTheirSystemScreen() throws Exception {
        start();
        // Makes the accessibility settings action resolvable before the loop checks that each
        // method starts its own screen's action.
        installHandler(Settings.ACTION_ACCESSIBILITY_SETTINGS, null);
        // Pairs each plugin method with the action its launched intent must carry; the method name
        // is passed as the assertion message, so a failure names the method.
        String[][] screens = {
                {"openSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"openAndroidSettings", Settings.ACTION_SETTINGS},
                {"openAccessibilitySettings", Settings.ACTION_ACCESSIBILITY_SETTINGS},
                {"openDateTimeSettings", Settings.ACTION_DATE_SETTINGS},
                {"openNetworkSettings", Settings.ACTION_WIRELESS_SETTINGS},
                {"openDisplayOverOtherAppsSettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"openPackageUsageStatsSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS},
                {"openDeveloperSettings", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS},
                {"openScreensaverSettings", Settings.ACTION_DREAM_SETTINGS},
        };
        for (String[] screen : screens) {
            ok(screen[0]);
            assertEquals(screen[0], screen[1], nextStarted().getAction());
        }
        // openSettings opens the app's own details screen, addressed by a package: URI naming the
        // app's package.
        assertEquals("package:com.sytebex.app", nextStartedAfter("openSettings").getDataString());

        // A handler for the details action under the package scheme lets the request for another
        // package's screen resolve, with that package in the data URI.
        installHandler(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        assertEquals("package:com.example.tv", nextStartedAfter("openPackageSettings", "packageName", "com.example.tv").getDataString());
    }

    @Test
    public void settingsScreensRejectWhenNothingOpensAndFallBackToGeneralSettings() throws Exception {
        start();
        // With activity checks on, starting an intent that nothing handles throws, so each method
        // below takes its failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(MISC + "could_not_open_app_settings", error("openSettings"));
        assertEquals(MISC + "network_settings_unopenable", error("openNetworkSettings"));
        // openPackageSettings rejects with plain messages rather than mapping keys: one when
        // packageName is absent, and one naming the package it could not open.
        assertEquals("PACKAGE NAME IS REQUIRED.", error("openPackageSettings"));
        assertEquals("COULD NOT OPEN SETTINGS FOR PACKAGE: com.example.none", error("openPackageSettings", "packageName", "com.example.none"));

        // Once only the general settings action resolves, every specific screen falls back to it
        // and still resolves instead of rejecting.
        installHandler(Settings.ACTION_SETTINGS, null);
        for (String method : new String[]{"openAccessibilitySettings", "openDateTimeSettings", "openNetworkSettings",
                "openDisplayOverOtherAppsSettings", "openPackageUsageStatsSettings", "openDeveloperSettings", "openScreensaverSettings"}) {
            ok(method);
            assertEquals(method, Settings.ACTION_SETTINGS, nextStarted().getAction());
        }
        // The opened field tells the page that the general screen was shown in place of the one
        // asked for.
        assertEquals("general_settings_fallback", ok("openDisplayOverOtherAppsSettings").getString("opened"));
        assertEquals("general_settings_fallback", ok("openAccessibilitySettings").getString("opened"));
    }

    @Test
    public void requestHomeRoleAsksForTheRoleAndAnswersItsResult() throws Exception {
        start();
        // The home role must be available for the plugin to request it through RoleManager; the
        // next test leaves it out and sees the settings fallback.
        shadowOf(page.activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        String[] statuses = {"success", "dismissed"};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        // Two rounds, where the role request's result code decides the status: RESULT_OK gives
        // success and RESULT_CANCELED gives dismissed.
        for (int i = 0; i < 2; i++) {
            // Posted rather than called, since the answer only arrives after the role screen
            // returns a result.
            String id = page.post("Essentials", "requestHomeRole", null);
            // Waits until the plugin has started the role request for a result before reading the
            // intent.
            await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
            Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
            assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
            // Feeds the result back as the system would, which resolves the posted call.
            shadowOf(page.activity).receiveResult(request, results[i], null);
            assertEquals(statuses[i], resolved(page.answer(id)).getString("status"));
        }
    }

    @Test
    public void requestHomeRoleFallsBackToHomeSettingsWithoutTheRole() throws Exception {
        start();
        // No home role was made available, so the plugin opens the home settings screen and
        // reports it in opened.
        assertEquals("home_settings", ok("requestHomeRole").getString("opened"));
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void getDeviceInfoRefreshesOnlyTheRealtimeCategoriesAsked() throws Exception {
        start();
        // A device has an Android ID.
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9c2a7b1d4e60");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // This first call runs with ADB still off, so USB debugging reads false, while the enabled
        // adapter makes Bluetooth read true.
        JSONObject info = ok("getDeviceInfo").getJSONObject("deviceInfo");
        assertEquals("com.sytebex.app", info.getString("defaultHomeAppPackageName"));
        assertFalse(info.getBoolean("isUsbDebuggingEnabled"));
        assertTrue(info.getBoolean("isBluetoothEnabled"));

        // Turning ADB on after the first call shows what each later call re-reads. Refreshing only
        // display keeps the earlier false value, while refreshing settings reads the new true
        // value.
        Settings.Global.putInt(page.activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        JSONArray display = new JSONArray().put("display");
        assertFalse(ok("getDeviceInfo", "includeRealtime", display).getJSONObject("deviceInfo").getBoolean("isUsbDebuggingEnabled"));
        JSONArray settings = new JSONArray().put("settings");
        assertTrue(ok("getDeviceInfo", "includeRealtime", settings).getJSONObject("deviceInfo").getBoolean("isUsbDebuggingEnabled"));
    }

    @Test
    public void getSystemPulseDataAnswersTheDevicePulse() throws Exception {
        // A Vulkan 1.3 device of hardware level 1.
        FeatureInfo level = new FeatureInfo();
        // Both Vulkan features are registered on the package manager before start(); the assertion
        // expects the version feature's value to be reported as 1.3.
        level.name = PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL;
        level.version = 1;
        FeatureInfo version = new FeatureInfo();
        version.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        version.version = 0x403000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(level);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(version);
        start();
        JSONObject pulse = ok("getSystemPulseData");
        // There is one entry per processor the runtime reports, so the expected count follows the
        // host that runs the test.
        assertEquals(Runtime.getRuntime().availableProcessors(), pulse.getJSONArray("cpuCores").length());
        // Only the key's presence is asserted; the thermal value itself is not checked.
        assertTrue(pulse.has("thermalState"));
        assertEquals("1.3", pulse.getString("vulkanVersion"));
    }

    @Test
    public void sendToBackgroundAndForceWebViewRerender() throws Exception {
        start();
        // sendToBackground launches the home screen: a MAIN intent in the HOME category.
        ok("sendToBackground");
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Re-rendering switches the main WebView to a software layer at once, then back to
        // hardware after a delay; advancing the clock 100 ms is enough for the switch back.
        ok("forceWebViewRerender");
        assertEquals(View.LAYER_TYPE_SOFTWARE, page.webView.getLayerType());
        advance(100);
        assertEquals(View.LAYER_TYPE_HARDWARE, page.webView.getLayerType());
    }

    @Test
    public void screensaverFreezesAndUnfreezes() throws Exception {
        start();
        // Freezing sets FLAG_KEEP_SCREEN_ON on the activity's window, and
        // isSystemScreensaverFrozen reports the state both before and after unfreezing.
        ok("freezeSystemScreensaver");
        assertTrue(ok("isSystemScreensaverFrozen").getBoolean("isFrozen"));
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ok("unfreezeSystemScreensaver");
        assertFalse(ok("isSystemScreensaverFrozen").getBoolean("isFrozen"));
    }

    @Test
    public void isBluetoothConnectedWithThePermissionGranted() throws Exception {
        start();
        // With BLUETOOTH_CONNECT granted, the call answers directly. An enabled adapter alone
        // reads as not connected, and a connected A2DP profile makes it connected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertFalse(ok("isBluetoothConnected").getBoolean("isConnected"));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        assertTrue(ok("isBluetoothConnected").getBoolean("isConnected"));
    }

    @Test
    public void isBluetoothConnectedAsksForThePermissionAndRejectsWhenDenied() throws Exception {
        start();
        // Posted, because the call waits on the permission request that the test answers below.
        String id = page.post("Essentials", "isBluetoothConnected", null);
        await(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        // Denying BLUETOOTH_CONNECT rejects the waiting call with a permission key that sits
        // outside the MISC prefix.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.bluetooth_permission_required", rejected(page.answer(id)));
    }

    @Test
    public void tvInputsListsNonTunerInputsAndLaunchesOne() throws Exception {
        // The TV input service is installed before start() with one HDMI input and one tuner
        // input. Only the HDMI input is listed, so tuner inputs are left out, and its package name
        // comes with it.
        installTvService(tvInput("hdmi1", TvInputInfo.TYPE_HDMI), tvInput("tuner", TvInputInfo.TYPE_TUNER));
        start();
        JSONArray inputs = ok("getInputs").getJSONArray("inputs");
        assertEquals(1, inputs.length());
        assertEquals("hdmi1", inputs.getJSONObject(0).getString("id"));
        assertEquals("com.example.tv", inputs.getJSONObject(0).getString("packageName"));

        // Launching goes through a VIEW intent whose data is the input id under the passthrough
        // scheme, so a handler for that scheme is installed first.
        installHandler(Intent.ACTION_VIEW, "passthrough");
        assertEquals("hdmi1", ok("launchInput", "id", "hdmi1").getString("inputId"));
        assertEquals("passthrough://hdmi1", nextStarted().getDataString());
    }

    @Test
    public void tvInputsRejectWithoutAnIdAManagerOrAWayToLaunch() throws Exception {
        // Not a TV: no TV input service.
        ShadowServiceManager.setServiceAvailability(Context.TV_INPUT_SERVICE, false);
        start();
        // As on a device, starting an activity that is not installed throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each failure has its own key: no TV input manager for getInputs, no id for launchInput,
        // and an id whose every launch intent fails to start.
        String tv = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.";
        assertEquals(tv + "manager_not_available", error("getInputs"));
        assertEquals(tv + "input_id_required", error("launchInput"));
        assertEquals(tv + "all_launch_methods_failed", error("launchInput", "id", "hdmi1"));
    }

    @Test
    public void isMouseConnectedSeesAMouse() throws Exception {
        start();
        // No mouse is connected at first; a keyboard-only device does not count, and a device with
        // the mouse source does.
        assertFalse(ok("isMouseConnected").getBoolean("isConnected"));
        addInputDevice(InputDevice.SOURCE_KEYBOARD);
        assertFalse(ok("isMouseConnected").getBoolean("isConnected"));
        addInputDevice(InputDevice.SOURCE_MOUSE);
        assertTrue(ok("isMouseConnected").getBoolean("isConnected"));
    }

    @Test
    public void storageKeepsItemsByKey() throws Exception {
        start();
        // Setting key a twice keeps one entry holding the last value, so two keys remain.
        ok("setStorageItem", "key", "a", "value", "1");
        ok("setStorageItem", "key", "b", "value", "2");
        ok("setStorageItem", "key", "a", "value", "3");
        assertEquals("3", ok("getStorageItem", "key", "a").getString("value"));
        assertEquals(2, ok("getStorageKeys").getJSONArray("keys").length());
        ok("removeStorageItem", "key", "a");
        // A removed key answers a null value instead of rejecting, and only b stays listed.
        assertTrue(ok("getStorageItem", "key", "a").isNull("value"));
        assertEquals("b", ok("getStorageKeys").getJSONArray("keys").getString(0));
        ok("clearStorage");
        assertEquals(0, ok("getStorageKeys").getJSONArray("keys").length());

        String required = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.key_required";
        // An empty key and an absent key both reject with key_required, for set, get and remove
        // alike.
        assertEquals(required, error("setStorageItem", "key", "", "value", "1"));
        assertEquals(required, error("getStorageItem"));
        assertEquals(required, error("removeStorageItem", "key", ""));
    }

    /**
     * Calls a method with optional key/value options, then returns the intent it launched.
     */
    private Intent nextStartedAfter(String method, Object... keyValues) throws Exception {
        ok(method, keyValues);
        return nextStarted();
    }

    /**
     * Adds a device with the given source flags to the application's InputManager shadow, where
     * isMouseConnected can see it.
     */
    static void addInputDevice(int sources) {
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // The id comes from the current device count, so successive calls get distinct ids; with
        // no devices yet, the first gets 10 and the next 11.
        int id = inputManager.getInputDeviceIds().length + 10;
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName("device " + id).setSources(sources).build());
    }
}
