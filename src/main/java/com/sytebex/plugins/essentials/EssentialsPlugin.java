/*
 * Connects a JavaScript app to Android device features as a Capacitor plugin. Most @PluginMethod
 * entry points pass their PluginCall straight to a helper object built in load(). A few, such as
 * download, Bluetooth, package settings, home role and the mouse check, add permission gating or
 * do the work in this class. load() builds the helpers, registers listeners for Bluetooth
 * connection, Wi-Fi networks, input devices and the accessibility setting, and queues a task on
 * the single-thread executor that seeds a set of volatile last-known fields. Listeners and
 * handleOnResume compare fresh readings with those fields and emit an event only when a value
 * differs. handleOnDestroy unregisters everything and shuts the executors down, after which
 * executor rejects new tasks.
 */
package com.sytebex.plugins.essentials;

import android.Manifest;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.sytebex.plugins.essentials.utils.App;
import com.sytebex.plugins.essentials.utils.Bluetooth;
import com.sytebex.plugins.essentials.utils.Clipboard;
import com.sytebex.plugins.essentials.utils.File;
import com.sytebex.plugins.essentials.utils.KeyValueStore;
import com.sytebex.plugins.essentials.utils.Keyboard;
import com.sytebex.plugins.essentials.utils.Misc;
import com.sytebex.plugins.essentials.utils.SystemInfo;
import com.sytebex.plugins.essentials.utils.TvInputs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capacitor plugin for essential operations including deep links,
 * system info, clipboard, and file I/O.
 * Delegates the work to utility classes.
 */
@CapacitorPlugin(
        name = "Essentials",
        permissions = {
                @Permission(alias = "accessMediaLocation", strings = {Manifest.permission.ACCESS_MEDIA_LOCATION}),
                @Permission(alias = "accessCamera", strings = {Manifest.permission.CAMERA}),
                @Permission(alias = "storage", strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}),
                @Permission(alias = "postNotifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
                @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT}),
        }
)
public class EssentialsPlugin extends Plugin {

    // Used as the log tag by the home-role, accessibility and permission-declaration helpers; the
    // other log calls pass their own literal tags.
    private static final String TAG = "CustomLog.EssentialsPlugin";
    // Each alias must match an alias in the @CapacitorPlugin permissions list, because
    // getPermissionState and requestPermissionForAlias look permissions up by alias. The same
    // strings are sent as the "permission" field of permissionChange events for runtime
    // permissions.
    public static final String PERMISSION_ACCESS_MEDIA_LOCATION = "accessMediaLocation";
    public static final String PERMISSION_ACCESS_CAMERA = "accessCamera";
    public static final String PERMISSION_STORAGE = "storage";
    public static final String PERMISSION_POST_NOTIFICATIONS = "postNotifications";
    public static final String PERMISSION_BLUETOOTH = "bluetooth";
    
    // Thread pool for background operations
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // A second single-thread executor goes only to the key-value store, so storage work queues
    // apart from executor. executor is shared by most helpers and also runs the initial sync in
    // load, the resume checks, the mouse rechecks and the package-settings and home-role work.
    // Each executor runs its tasks one at a time, in the order they were submitted.
    private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();
    
    // Utility instances
    private Misc miscUtils;
    // Helpers are assigned once in load() and the plugin methods below use them without null
    // checks, so every method here depends on load() having run first.
    private Clipboard clipboardUtils;
    private File fileUtils;
    private App appUtils;
    private Bluetooth bluetoothUtils;
    private SystemInfo systemInfoUtils;
    private TvInputs tvInputsUtils;
    private KeyValueStore kvStore;
    private Keyboard keyboardUtils;
    
    // Real-time events
    private InputManager inputManager;
    // Listener and callback objects are kept in fields so that handleOnDestroy can unregister the
    // exact instances that load registered.
    private InputManager.InputDeviceListener inputDeviceListener;
    private BroadcastReceiver bluetoothReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ContentObserver accessibilityObserver;

    // Initial states for event deduplication
    private volatile boolean lastMouseConnectionState = false;
    // Last reported values, used only to suppress repeat events. They are written from the
    // executor thread, main-thread listeners and system callbacks, and volatile makes each single
    // write visible across those threads. The defaults hold until the background sync in load
    // replaces them.
    private volatile boolean lastWifiConnected = false;
    private volatile boolean lastBluetoothConnected = false;
    private volatile boolean lastIsDefaultHomeApp = false;
    private volatile String lastDefaultHomePackageName = "";
    private volatile boolean lastIsDefaultDreamsApp = false;
    private volatile boolean lastAccessibilityPermissionState = false;
    // Runtime permission states
    private volatile String lastAccessMediaLocationPermissionState = "prompt";
    // Runtime permission states are stored as the string form of Capacitor's PermissionState, so
    // they compare directly with getPermissionState(alias).toString() and go unchanged into
    // permissionChange events. Below Android 12 lastBluetoothPermissionState stays "prompt",
    // because neither the sync nor the resume check reads it there.
    private volatile String lastCameraPermissionState = "prompt";
    private volatile String lastNotificationPermissionState = "prompt";
    private volatile String lastBluetoothPermissionState = "prompt";
    private volatile String lastStoragePermissionState = "prompt";
    // Special permission states
    private volatile boolean lastSystemAlertWindowGranted = false;
    // Special-access flags are plain booleans and are reported to JS as "granted" or "denied".
    private volatile boolean lastPackageUsageStatsGranted = false;
    private volatile boolean lastInstallPackagesGranted = false;
    private volatile boolean lastManageAllFilesGranted = false;

    // Runs on the calling thread when the plugin is created. It builds the helpers and creates the
    // listener objects, registers the input-device listener directly, and queues the other
    // registrations plus the first state snapshot on executor so the system-service calls stay off
    // this thread. Because that snapshot runs later, a listener that fires before it finishes
    // compares against the default field values.
    @Override
    public void load() {
        // PluginLogger is given this plugin before any logging below; clearPlugin in
        // handleOnDestroy undoes this binding.
        PluginLogger.setPlugin(this);
        PluginLogger.d("CustomLog.EssentialsPlugin.load", "Loading essentials plugin");

        Context context = getContext();
        AppCompatActivity activity = getActivity();

        // Initialize utilities
        miscUtils = new Misc(context, activity, executor);
        clipboardUtils = new Clipboard(context, executor);
        fileUtils = new File(this, executor);
        appUtils = new App(context, activity, executor);
        bluetoothUtils = new Bluetooth(context, executor);
        systemInfoUtils = new SystemInfo(context, executor);
        tvInputsUtils = new TvInputs(this, executor);
        // TvInputs and Keyboard start monitoring as soon as they are built, and handleOnDestroy
        // calls the matching stopMonitoring on each.
        tvInputsUtils.startMonitoring();
        // Only the key-value store gets storageExecutor; every other helper shares executor.
        kvStore = new KeyValueStore(context, storageExecutor);
        keyboardUtils = new Keyboard(activity, this);
        keyboardUtils.startMonitoring();
        
        // Setup Bluetooth connection listener
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                    boolean isConnected = state == BluetoothAdapter.STATE_CONNECTED;
                    if (isConnected != lastBluetoothConnected) {
                        lastBluetoothConnected = isConnected;
                        JSObject data = new JSObject();
                        data.put("isConnected", isConnected);
                        notifyListeners("bluetoothConnectionChange", data);
                    }
                }
            }
        };

        // Setup Network / Wi-Fi connection listener
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handleNetworkChange(true);
            }

            @Override
            public void onLost(Network network) {
                handleNetworkChange(false);
            }

            // Emits wifiConnectionChange only when the new value differs from lastWifiConnected,
            // which is also seeded from the active network in the background sync.
            private void handleNetworkChange(boolean hasWifi) {
                if (hasWifi != lastWifiConnected) {
                    lastWifiConnected = hasWifi;
                    JSObject data = new JSObject();
                    data.put("isConnected", hasWifi);
                    notifyListeners("wifiConnectionChange", data);
                }
            }
        };

        // Setup InputManager real-time listener for Mouse Connection
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            // Add, remove and change events all trigger the same full rescan. Whether any pointing
            // device remains depends on every attached device, not just the one that changed.
            inputDeviceListener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    checkAndNotifyMouseConnection();
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    checkAndNotifyMouseConnection();
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    checkAndNotifyMouseConnection();
                }
            };
            try {
                // A failed registration is logged and load carries on. inputDeviceListener stays
                // set, so handleOnDestroy will still try to unregister it inside its own
                // try/catch.
                inputManager.registerInputDeviceListener(inputDeviceListener, new Handler(Looper.getMainLooper()));
            } catch (Exception e) {
                PluginLogger.e("CustomLog.EssentialsPlugin.load", "Failed to register input device listener", e);
            }
        } else {
            PluginLogger.e("CustomLog.EssentialsPlugin.load", "InputManager is null, mouse detection unavailable");
        }

        // Setup Accessibility state ContentObserver listener
        accessibilityObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                checkAndNotifyAccessibilityChange();
            }
        };

        // Register observers and run the initial state checks in the background
        executor.execute(() -> {
            // Every step of this task shares one try block. An exception in any step skips all
            // later registrations and seeding; those fields keep their defaults and the failure is
            // only logged.
            try {
                // Register the broadcast receiver for Bluetooth
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                context.registerReceiver(bluetoothReceiver, filter);

                // Register Network callback for Wi-Fi networks with Internet capability
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Requiring both the capability and the transport means cellular and Ethernet
                    // networks never reach the callback, and neither do Wi-Fi networks without
                    // internet capability.
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build();
                    cm.registerNetworkCallback(request, networkCallback);
                }

                // Register Accessibility observer
                context.getContentResolver().registerContentObserver(
                        Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                        false,
                        accessibilityObserver
                );
                
                // Sync initial states so later checks only report real changes
                lastAccessMediaLocationPermissionState = getPermissionState(PERMISSION_ACCESS_MEDIA_LOCATION).toString();
                lastCameraPermissionState = getPermissionState(PERMISSION_ACCESS_CAMERA).toString();
                lastNotificationPermissionState = getPermissionState(PERMISSION_POST_NOTIFICATIONS).toString();
                // The Bluetooth alias is read only on Android 12 and later, matching
                // checkAndNotifyPermissionChanges, because BLUETOOTH_CONNECT is a runtime
                // permission only from that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    lastBluetoothPermissionState = getPermissionState(PERMISSION_BLUETOOTH).toString();
                }
                lastStoragePermissionState = getPermissionState(PERMISSION_STORAGE).toString();
                
                // These flags are seeded on executor, and handleOnResume queues its checks on the
                // same single thread, which runs tasks in submission order. The first resume check
                // therefore sees these values and reports only changes made after this point, such
                // as access granted in system settings.
                lastSystemAlertWindowGranted = isDisplayOverOtherAppsEnabled();
                lastPackageUsageStatsGranted = isPackageUsageStatsGranted();
                lastInstallPackagesGranted = isInstallPackagesGranted();
                lastManageAllFilesGranted = isManageAllFilesGranted();
                
                // The home and dreams values are seeded here too, so a resume that finds no change
                // emits no defaultHomeAppChange or screensaver event.
                lastIsDefaultHomeApp = isCurrentAppDefaultHome();
                lastDefaultHomePackageName = getDefaultHomePackageName();
                lastIsDefaultDreamsApp = Misc.isDefaultDreamsApp(context);
                lastAccessibilityPermissionState = checkAccessibilityPermission(context);

                // Initial mouse connection state sync
                if (inputManager != null) {
                    // The mouse state is seeded on the same thread that later runs
                    // checkAndNotifyMouseConnection, so the two never interleave.
                    lastMouseConnectionState = checkMouseConnection();
                }

                // Check initial Wi-Fi status
                ConnectivityManager initialCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Wi-Fi is seeded from the active network only. It is true when that network has
                // both internet capability and Wi-Fi transport, mirroring the NetworkRequest
                // above. With no active network, the field keeps whatever value it already has,
                // including one set by the callback.
                if (initialCm != null) {
                    Network activeNetwork = initialCm.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities caps = initialCm.getNetworkCapabilities(activeNetwork);
                        lastWifiConnected = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            } catch (Exception e) {
                PluginLogger.e("CustomLog.EssentialsPlugin.load", "Failed to initialize plugin components in background", e);
            }
        });

        // Track the launch trigger extra if present (cold start)
        android.app.Activity initialActivity = getActivity();
        // Cold-start handling: when the launching activity's intent carries the
        // essentials_trigger_reason extra, the reason is sent to JS as an appLaunchTrigger event.
        if (initialActivity != null) {
            Intent coldIntent = initialActivity.getIntent();
            if (coldIntent != null) {
                String reason = coldIntent.getStringExtra("essentials_trigger_reason");
                if (reason != null) {
                    PluginLogger.d("CustomLog.EssentialsPlugin.load", "Cold start trigger detected: reason=" + reason);
                    JSObject data = new JSObject();
                    data.put("reason", reason);
                    // Send 2 seconds later as a retained event
                    initialActivity.getWindow().getDecorView().postDelayed(() -> {
                        // retain set to true makes Capacitor hold the event when no listener is
                        // registered yet and deliver it to the first listener that subscribes, so
                        // a JS listener added late still receives it.
                        notifyListeners("appLaunchTrigger", data, true);
                        PluginLogger.d("CustomLog.EssentialsPlugin.load", "Cold start trigger forwarded to JS (retained=true)");
                    }, 2000);
                    // Clear the extra from the intent so it isn't processed again
                    coldIntent.removeExtra("essentials_trigger_reason");
                }
            }
        }

        PluginLogger.d("CustomLog.EssentialsPlugin.load", "Plugin loaded and utilities initialized");
    }

    // Warm-start counterpart for an intent delivered to the running activity. If the same extra is
    // present, appLaunchTrigger fires at once and without retain, and the extra is left on this
    // intent.
    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent != null) {
            String reason = intent.getStringExtra("essentials_trigger_reason");
            if (reason != null) {
                JSObject data = new JSObject();
                data.put("reason", reason);
                notifyListeners("appLaunchTrigger", data);
            }
        }
    }

    // On resume, changes made elsewhere in settings become visible, so the three checks are queued
    // as one task on executor. The isShutdown guard avoids a RejectedExecutionException from
    // submitting after handleOnDestroy has shut the executor down.
    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // Run the checks in the background to keep onResume non-blocking
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                checkAndNotifyDefaultHomeAppChange();
                checkAndNotifyAccessibilityChange();
                checkAndNotifyPermissionChanges();
            });
        }
    }

    // Tears down what load set up. System registrations come first, each in its own try/catch so
    // one failure does not skip the rest. Helper monitors and resources follow, then the logger
    // binding, and finally the executors. shutdown stops new submissions but does not interrupt
    // tasks already queued.
    @Override
    public void handleOnDestroy() {
        Context context = getContext();
        if (context != null) {
            // Unregister Bluetooth BroadcastReceiver
            if (bluetoothReceiver != null) {
                try {
                    context.unregisterReceiver(bluetoothReceiver);
                } catch (Exception e) {
                    PluginLogger.e("CustomLog.EssentialsPlugin", "Failed to unregister bluetooth receiver", e);
                }
            }
            // Unregister Network Callback
            if (networkCallback != null) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        cm.unregisterNetworkCallback(networkCallback);
                    }
                } catch (Exception e) {
                    PluginLogger.e("CustomLog.EssentialsPlugin", "Failed to unregister network callback", e);
                }
            }
            // Unregister Accessibility observer
            if (accessibilityObserver != null) {
                try {
                    context.getContentResolver().unregisterContentObserver(accessibilityObserver);
                } catch (Exception e) {
                    PluginLogger.e("CustomLog.EssentialsPlugin", "Failed to unregister accessibility observer", e);
                }
            }
        }
        // Unregister InputManager listener
        if (inputManager != null && inputDeviceListener != null) {
            try {
                inputManager.unregisterInputDeviceListener(inputDeviceListener);
            } catch (Exception e) {
                PluginLogger.e("CustomLog.EssentialsPlugin", "Failed to unregister input device listener", e);
            }
        }
        if (keyboardUtils != null) {
            keyboardUtils.stopMonitoring();
        }
        if (tvInputsUtils != null) {
            tvInputsUtils.stopMonitoring();
        }
        if (kvStore != null) {
            kvStore.close();
        }
        if (fileUtils != null) {
            fileUtils.shutdown();
        }
        // Undoes PluginLogger.setPlugin from load.
        PluginLogger.clearPlugin();
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
        if (!storageExecutor.isShutdown()) {
            storageExecutor.shutdown();
        }
        super.handleOnDestroy();
    }

    // =================================
    // Permission Methods
    // =================================

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Let Capacitor core handle the runtime permissions
        super.checkPermissions(call);
    }

    /**
     * Exposes Capacitor notifyListeners to utilities
     */
    @Override
    public void notifyListeners(String eventName, JSObject data, boolean retain) {
        super.notifyListeners(eventName, data, retain);
    }

    /**
     * Forwards a log entry to JS as a retained "log" event.
     */
    public void forwardLog(String level, String tag, String message) {
        // Each call emits one retained "log" event carrying level, tag and message exactly as
        // given, so entries sent before any JS listener exists are held by Capacitor rather than
        // dropped.
        JSObject data = new JSObject();
        data.put("level", level);
        data.put("tag", tag);
        data.put("message", message);
        notifyListeners("log", data, true);
    }

    // =================================
    // Misc methods
    // =================================

    @PluginMethod
    public void openSettings(PluginCall call) {
        // The Misc, SystemInfo, Clipboard, TvInputs and App methods pass the PluginCall unchanged
        // to their helper, which settles it. None of them checks a permission here first.
        miscUtils.openSettings(call);
    }

    @PluginMethod
    public void openAndroidSettings(PluginCall call) {
        miscUtils.openAndroidSettings(call);
    }

    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        miscUtils.openAccessibilitySettings(call);
    }

    @PluginMethod
    public void openDateTimeSettings(PluginCall call) {
        miscUtils.openDateTimeSettings(call);
    }

    @PluginMethod
    public void openNetworkSettings(PluginCall call) {
        miscUtils.openNetworkSettings(call);
    }

    @PluginMethod
    public void openDisplayOverOtherAppsSettings(PluginCall call) {
        miscUtils.openDisplayOverOtherAppsSettings(call);
    }

    @PluginMethod
    public void openPackageUsageStatsSettings(PluginCall call) {
        miscUtils.openPackageUsageStatsSettings(call);
    }

    @PluginMethod
    public void openDeveloperSettings(PluginCall call) {
        miscUtils.openDeveloperSettings(call);
    }

    @PluginMethod
    public void openScreensaverSettings(PluginCall call) {
        miscUtils.openScreensaverSettings(call);
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        miscUtils.getDeviceInfo(call);
    }

    @PluginMethod
    public void sendToBackground(PluginCall call) {
        miscUtils.sendToBackground(call);
    }

    // =================================
    // SystemInfo methods
    // =================================

    @PluginMethod
    public void getSystemPulseData(PluginCall call) {
        systemInfoUtils.getSystemPulseData(call);
    }

    // =================================
    // Clipboard methods
    // =================================

    @PluginMethod
    public void readClipboardText(PluginCall call) {
        clipboardUtils.readClipboardText(call);
    }

    @PluginMethod
    public void writeClipboardText(PluginCall call) {
        clipboardUtils.writeClipboardText(call);
    }

    // =================================
    // File handling methods
    // =================================

    @PluginMethod
    public void pickFile(PluginCall call) {
        fileUtils.pickFile(call);
    }

    @PluginMethod
    public void uploadFile(PluginCall call) {
        fileUtils.uploadFile(call);
    }

    @PluginMethod
    public void downloadFile(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null useCache into false. The storage permission
        // is requested only when useCache is false and the device is below Android 11. For
        // example, on Android 10 with useCache false and storage not granted, the call goes to
        // requestPermissionForAlias and continues in downloadFilePermissionCallback.
        boolean useCache = Boolean.TRUE.equals(call.getBoolean("useCache", false));

        // App Sandbox or MediaStore (Android 11+) do not need writing storage permissions
        if (useCache) {
            fileUtils.executeDownload(call);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // MediaStore Downloads inserts do not need storage permissions on Android 11+
            fileUtils.executeDownload(call);
            return;
        }

        // Check storage permission on pre-Android 11
        if (getPermissionState(PERMISSION_STORAGE) != PermissionState.GRANTED) {
            // The callback name must match the @PermissionCallback method below exactly; Capacitor
            // invokes it with this same call after the user answers.
            requestPermissionForAlias(PERMISSION_STORAGE, call, "downloadFilePermissionCallback");
        } else {
            fileUtils.executeDownload(call);
        }
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        fileUtils.openFile(call);
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        fileUtils.cancelDownload(call);
    }

    @PluginMethod
    public void isDownloadCancelled(PluginCall call) {
        fileUtils.isDownloadCancelled(call);
    }

    @PluginMethod
    public void cancelUpload(PluginCall call) {
        fileUtils.cancelUpload(call);
    }

    @PluginMethod
    public void isUploadCancelled(PluginCall call) {
        fileUtils.isUploadCancelled(call);
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        fileUtils.deleteFile(call);
    }

    // =================================
    // Bluetooth methods
    // =================================

    @PluginMethod
    public void isBluetoothConnected(PluginCall call) {
        // BLUETOOTH_CONNECT is checked only on Android 12 and later; on older versions the helper
        // runs straight away. When the permission is missing, the request resumes in
        // bluetoothPermissionCallback, which makes the same helper call once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState(PERMISSION_BLUETOOTH) != PermissionState.GRANTED) {
                requestPermissionForAlias(PERMISSION_BLUETOOTH, call, "bluetoothPermissionCallback");
                return;
            }
        }
        bluetoothUtils.isBluetoothConnected(call);
    }

    // =================================
    // TvInputs methods
    // =================================

    @PluginMethod
    public void getInputs(PluginCall call) {
        tvInputsUtils.getInputs(call);
    }

    @PluginMethod
    public void launchInput(PluginCall call) {
        tvInputsUtils.launchInput(call);
    }

    // =================================
    // Mouse Connection methods
    // =================================

    /**
     * Checks if any input device reports a mouse, touchpad or trackball source.
     */
    private boolean checkMouseConnection() {
        // Returns true at the first device whose source mask holds a complete mouse, touchpad or
        // trackball pattern. The (sources & X) == X form matters because these constants combine a
        // class bit with a device bit. A touchscreen's 0x1002 shares the pointer class bit 0x0002
        // with SOURCE_MOUSE 0x2002, but 0x1002 & 0x2002 is 0x0002, not 0x2002, so it is not
        // counted. A device that disappears between the two calls yields null and is skipped.
        if (inputManager == null) {
            return false;
        }
        int[] deviceIds = inputManager.getInputDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            if (device != null) {
                int sources = device.getSources();
                boolean isMouse = (sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
                boolean isTouchpad = (sources & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD;
                boolean isTrackball = (sources & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL;
                if (isMouse || isTouchpad || isTrackball) {
                    return true;
                }
            }
        }
        return false;
    }

    @PluginMethod
    public void isMouseConnected(PluginCall call) {
        // Runs the scan on the calling thread and leaves lastMouseConnectionState alone, so it
        // neither triggers nor suppresses a mouseConnectionChange event.
        JSObject ret = new JSObject();
        ret.put("isConnected", checkMouseConnection());
        call.resolve(ret);
    }

    /**
     * Checks current mouse connection status and pushes change event to JS if state changed.
     */
    private void checkAndNotifyMouseConnection() {
        // Queued on executor because the callers are main-thread device callbacks. The single
        // worker thread also keeps each compare-and-set of lastMouseConnectionState in order when
        // several callbacks arrive in a burst.
        executor.execute(() -> {
            boolean connected = checkMouseConnection();
            if (connected != lastMouseConnectionState) {
                lastMouseConnectionState = connected;
                JSObject data = new JSObject();
                data.put("isConnected", connected);
                notifyListeners("mouseConnectionChange", data);
            }
        });
    }

    // =================================
    // Default Home Role Methods
    // =================================

    private void checkAndNotifyDefaultHomeAppChange() {
        // Takes two readings: whether this app holds home, and which package resolves the home
        // intent. It emits one defaultHomeAppChange with both when either differs. For example,
        // switching from one other launcher to another leaves isDefaultHomeApp false but changes
        // packageName, so the event still fires.
        boolean currentState = isCurrentAppDefaultHome();
        String currentPackageName = getDefaultHomePackageName();
        boolean stateChanged = (currentState != lastIsDefaultHomeApp);
        boolean packageChanged = !currentPackageName.equals(lastDefaultHomePackageName);

        if (stateChanged || packageChanged) {
            lastIsDefaultHomeApp = currentState;
            lastDefaultHomePackageName = currentPackageName;

            JSObject data = new JSObject();
            data.put("isDefaultHomeApp", currentState);
            data.put("packageName", currentPackageName);
            notifyListeners("defaultHomeAppChange", data);
        }
    }

    // On Android 10 and later with the home role available, RoleManager's isRoleHeld answer is
    // returned directly, whether true or false. The intent fallback runs only below Android 10,
    // when the role is unavailable, or when the RoleManager lookup throws. It compares the package
    // of the resolved home activity with this app's package.
    private boolean isCurrentAppDefaultHome() {
        Context context = getContext();
        if (context == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
                }
            } catch (Exception e) {
                PluginLogger.e(TAG, "Error checking RoleManager in home check", e);
            }
        }

        // Fallback for older APIs or if roleManager evaluates false
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            android.content.pm.ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return context.getPackageName().equals(resolveInfo.activityInfo.packageName);
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking default home app in fallback check", e);
        }
        return false;
    }

    // Returns an empty string instead of null for a missing context, no match or an error. This
    // keeps equals in checkAndNotifyDefaultHomeAppChange from being called on null and gives the
    // event a string packageName.
    private String getDefaultHomePackageName() {
        Context context = getContext();
        if (context == null) return "";

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            android.content.pm.ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.packageName;
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error getting default home package name", e);
        }
        return "";
    }

    // =================================
    // Accessibility Permission Methods
    // =================================

    /**
     * Checks if an accessibility service of this application is listed
     * in the enabled_accessibility_services system setting.
     */
    private boolean checkAccessibilityPermission(Context context) {
        // The setting is a colon-separated list of flattened component names, such as
        // "com.example.app/.MyService:other.pkg/.Svc". Each entry is parsed and only its package
        // is compared, so any enabled service from this app counts. A null setting or an exception
        // gives false, and entries that fail to parse are skipped.
        try {
            String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServicesSetting != null) {
                TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                colonSplitter.setString(enabledServicesSetting);
                while (colonSplitter.hasNext()) {
                    String componentNameString = colonSplitter.next();
                    ComponentName componentName = ComponentName.unflattenFromString(componentNameString);
                    if (componentName != null) {
                        if (componentName.getPackageName().equals(context.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking accessibility permission", e);
        }
        return false;
    }

    // Synchronized because the settings observer and the resume check run it on different threads.
    private synchronized void checkAndNotifyAccessibilityChange() {
        Context context = getContext();
        if (context == null) return;
        // The event payload field is isGranted, holding the new boolean value.
        boolean currentState = checkAccessibilityPermission(context);
        if (currentState != lastAccessibilityPermissionState) {
            lastAccessibilityPermissionState = currentState;
            JSObject data = new JSObject();
            data.put("isGranted", currentState);
            notifyListeners("accessibilityPermissionChange", data);
        }
    }

    // =================================
    // Storage methods
    // =================================

    @PluginMethod
    public void setStorageItem(PluginCall call) {
        // All key-value operations go to kvStore, which queues its work on storageExecutor apart
        // from the other helpers.
        kvStore.setItem(call);
    }

    @PluginMethod
    public void getStorageItem(PluginCall call) {
        kvStore.getItem(call);
    }

    @PluginMethod
    public void removeStorageItem(PluginCall call) {
        kvStore.removeItem(call);
    }

    @PluginMethod
    public void clearStorage(PluginCall call) {
        kvStore.clear(call);
    }

    @PluginMethod
    public void getStorageKeys(PluginCall call) {
        kvStore.getKeys(call);
    }

    // =================================
    // Application methods
    // =================================

    @PluginMethod
    public void showDownloadsFolder(PluginCall call) {
        appUtils.showDownloadsFolder(call);
    }

    @PluginMethod
    public void openAppOnGooglePlay(PluginCall call) {
        appUtils.openAppOnGooglePlay(call);
    }

    @PluginMethod
    public void openDeepLink(PluginCall call) {
        appUtils.openDeepLink(call);
    }

    @PluginMethod
    public void openPackageSettings(PluginCall call) {
        // The work is done here rather than in a helper. It runs on executor, rejects an absent or
        // empty packageName, and opens the app-details settings screen for that package.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
        // resolveActivity first checks that some activity handles the intent, so a missing screen
        // becomes a reject rather than an ActivityNotFoundException.
        executor.execute(() -> {
            try {
                String packageName = call.getString("packageName");
                if (packageName == null || packageName.isEmpty()) {
                    call.reject("PACKAGE NAME IS REQUIRED.");
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    call.reject("CONTEXT IS NULL, CANNOT OPEN SETTINGS.");
                    return;
                }
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(android.net.Uri.fromParts("package", packageName, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    PluginLogger.w("CustomLog.EssentialsPlugin", "No activity found to handle settings for package: " + packageName);
                    call.reject("COULD NOT OPEN SETTINGS FOR PACKAGE: " + packageName);
                }
            } catch (Exception e) {
                PluginLogger.e("CustomLog.EssentialsPlugin", "Failed to open package settings", e);
                call.reject("FAILED TO OPEN PACKAGE SETTINGS: " + e.getMessage(), e);
            }
        });
    }

    // =================================
    // Home role methods
    // =================================

    @PluginMethod
    public void requestHomeRole(PluginCall call) {
        // On Android 10 and later, when the home role is available and not yet held, it launches
        // the system role request and leaves the call open for homeRoleResult. Every other path,
        // including a role already held, falls through and passes the call to
        // Misc.openHomeSettings.
        executor.execute(() -> {
            try {
                Context context = getContext();
                if (context == null) {
                    call.reject("CONTEXT IS NULL.");
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PluginLogger.d("CustomLog.EssentialsPlugin.requestHomeRole", "Android 10+ detected, attempting RoleManager");
                    RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                    if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                        if (!roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                            PluginLogger.d("CustomLog.EssentialsPlugin.requestHomeRole", "Role not held, launching RoleManager intent");
                            Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                            // The string must match the name of the @ActivityCallback method
                            // homeRoleResult, which receives this same call.
                            startActivityForResult(call, roleRequestIntent, "homeRoleResult");
                            return; // Deferred to activity result
                        } else {
                            PluginLogger.d("CustomLog.EssentialsPlugin.requestHomeRole", "Home role already held");
                        }
                    } else {
                        PluginLogger.w("CustomLog.EssentialsPlugin.requestHomeRole", "RoleManager unavailable or home role not available");
                    }
                }

                // Fallback for older Android versions (or if RoleManager evaluates false)
                PluginLogger.d("CustomLog.EssentialsPlugin.requestHomeRole", "Delegating to Misc.openHomeSettings fallback");
                miscUtils.openHomeSettings(call);
            } catch (Exception e) {
                PluginLogger.e("CustomLog.EssentialsPlugin.requestHomeRole", "Error requesting home role", e);
                call.reject("FAILED TO REQUEST HOME ROLE.", e);
            }
        });
    }

    @PluginMethod
    public void freezeSystemScreensaver(PluginCall call) {
        miscUtils.freezeSystemScreensaver(call);
    }

    @PluginMethod
    public void unfreezeSystemScreensaver(PluginCall call) {
        miscUtils.unfreezeSystemScreensaver(call);
    }

    @PluginMethod
    public void isSystemScreensaverFrozen(PluginCall call) {
        miscUtils.isSystemScreensaverFrozen(call);
    }

    @PluginMethod
    public void forceWebViewRerender(PluginCall call) {
        // The bridge's WebView is passed along with the call, because Misc is constructed without
        // it.
        miscUtils.forceWebViewRerender(getBridge().getWebView(), call);
    }

    @ActivityCallback
    private void homeRoleResult(PluginCall call, ActivityResult result) {
        // Both outcomes resolve and neither rejects. RESULT_OK maps to status "success", and
        // anything else, including a cancelled dialog, maps to "dismissed".
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            JSObject ret = new JSObject();
            ret.put("status", "success");
            call.resolve(ret);
        } else {
            JSObject ret = new JSObject();
            ret.put("status", "dismissed");
            call.resolve(ret);
        }
    }

    @ActivityCallback
    private void pickFileResult(PluginCall call, ActivityResult result) {
        // Capacitor finds @ActivityCallback methods by name, so this name must match the one used
        // when the picker activity was started; the result handling lives in File.
        fileUtils.handlePickFileResult(call, result);
    }

    /**
     * Callback for download file permission request
     */
    @PermissionCallback
    private void downloadFilePermissionCallback(PluginCall call) {
        // Re-reads the alias state after the dialog closes. A grant runs the download with the
        // original call, and a denial rejects with a key-style message string rather than readable
        // text.
        if (getPermissionState(PERMISSION_STORAGE) == PermissionState.GRANTED) {
            PluginLogger.d("EssentialsPlugin", "Storage permission granted, executing download");
            fileUtils.executeDownload(call);
        } else {
            PluginLogger.e("EssentialsPlugin", "Storage permission denied by user");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.storage_permission_required");
        }
    }

    /**
     * Callback for Bluetooth connect permission request
     */
    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        // Same shape as the storage callback: a grant makes the Bluetooth helper call with the
        // original call, and a denial rejects with a key-style message string.
        if (getPermissionState(PERMISSION_BLUETOOTH) == PermissionState.GRANTED) {
            PluginLogger.d("EssentialsPlugin", "Bluetooth connect permission granted");
            bluetoothUtils.isBluetoothConnected(call);
        } else {
            PluginLogger.e("EssentialsPlugin", "Bluetooth connect permission denied");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.bluetooth_permission_required");
        }
    }

    // =================================
    // Real-time Permission Monitoring
    // =================================

    /**
     * Checks the current status of permissions and compares them with their last known states.
     * If any permission has changed, it notifies the JavaScript layer.
     * This method is called on app resume to ensure permission states are up-to-date.
     */
    private void checkAndNotifyPermissionChanges() {
        // Runtime permissions go through checkRuntimePermissionChange with a lambda that writes
        // the matching field, and are reported under their alias with the PermissionState string.
        // Special access is reported under fixed names as "granted" or "denied". Each changed item
        // emits its own permissionChange event, so one resume can fire several.
        checkRuntimePermissionChange(PERMISSION_ACCESS_MEDIA_LOCATION, lastAccessMediaLocationPermissionState, val -> lastAccessMediaLocationPermissionState = val);
        checkRuntimePermissionChange(PERMISSION_ACCESS_CAMERA, lastCameraPermissionState, val -> lastCameraPermissionState = val);
        checkRuntimePermissionChange(PERMISSION_POST_NOTIFICATIONS, lastNotificationPermissionState, val -> lastNotificationPermissionState = val);
        checkRuntimePermissionChange(PERMISSION_STORAGE, lastStoragePermissionState, val -> lastStoragePermissionState = val);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkRuntimePermissionChange(PERMISSION_BLUETOOTH, lastBluetoothPermissionState, val -> lastBluetoothPermissionState = val);
        }

        // Each special-access check follows one pattern: read the live value, and when it differs
        // from the stored one, store it and emit the change.
        boolean currentSystemAlert = isDisplayOverOtherAppsEnabled();
        if (currentSystemAlert != lastSystemAlertWindowGranted) {
            lastSystemAlertWindowGranted = currentSystemAlert;
            notifyPermissionChange("systemAlertWindow", currentSystemAlert ? "granted" : "denied");
        }

        boolean currentPackageUsage = isPackageUsageStatsGranted();
        if (currentPackageUsage != lastPackageUsageStatsGranted) {
            lastPackageUsageStatsGranted = currentPackageUsage;
            notifyPermissionChange("packageUsageStats", currentPackageUsage ? "granted" : "denied");
        }

        boolean currentInstall = isInstallPackagesGranted();
        if (currentInstall != lastInstallPackagesGranted) {
            lastInstallPackagesGranted = currentInstall;
            notifyPermissionChange("installPackages", currentInstall ? "granted" : "denied");
        }

        boolean currentManageFiles = isManageAllFilesGranted();
        if (currentManageFiles != lastManageAllFilesGranted) {
            lastManageAllFilesGranted = currentManageFiles;
            notifyPermissionChange("manageAllFiles", currentManageFiles ? "granted" : "denied");
        }

        // Screensaver / Dreams default app check
        boolean currentDreams = Misc.isDefaultDreamsApp(getContext());
        // The dreams default-app flag is reported as the "screensaver" permission, in the same
        // granted/denied form as the special-access items.
        if (currentDreams != lastIsDefaultDreamsApp) {
            lastIsDefaultDreamsApp = currentDreams;
            notifyPermissionChange("screensaver", currentDreams ? "granted" : "denied");
        }
    }

    // Java passes the field's current value, not the field itself, so each caller supplies a
    // setter lambda. Through it, checkRuntimePermissionChange writes the new state back into the
    // right volatile field.
    private interface StateUpdater {
        void update(String state);
    }

    // Example: camera last seen as "prompt" and now granted. The strings differ, so the field is
    // updated through the lambda and a permissionChange event is sent with permission accessCamera
    // and the new state string. Equal strings do nothing.
    private void checkRuntimePermissionChange(String alias, String lastState, StateUpdater updater) {
        String currentState = getPermissionState(alias).toString();
        if (!currentState.equals(lastState)) {
            updater.update(currentState);
            notifyPermissionChange(alias, currentState);
        }
    }

    /**
     * Helper method to construct and dispatch permission change events to JS.
     */
    private void notifyPermissionChange(String permission, String status) {
        JSObject result = new JSObject();
        result.put("permission", permission);
        result.put("status", status);
        notifyListeners("permissionChange", result);
    }

    // Returns false unless SYSTEM_ALERT_WINDOW is in the manifest. canDrawOverlays is tried first.
    // When it says no, the app-op mode is read for this uid and package, and only MODE_ALLOWED
    // counts, so MODE_DEFAULT reads as not granted. A null AppOpsManager yields true.
    private boolean isDisplayOverOtherAppsEnabled() {
        if (!isPermissionDeclared(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            return false;
        }
        if (Settings.canDrawOverlays(getContext())) {
            return true;
        }
        android.app.AppOpsManager appOpsMgr = (android.app.AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsMgr == null) {
            return true;
        }
        int mode = appOpsMgr.checkOpNoThrow(android.app.AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), getContext().getPackageName());
        return mode == android.app.AppOpsManager.MODE_ALLOWED;
    }

    // Usage access has no runtime permission check, so it is read from the GET_USAGE_STATS app op
    // for this uid and package, and only MODE_ALLOWED counts. Any exception, including one from a
    // null AppOpsManager, gives false.
    private boolean isPackageUsageStatsGranted() {
        if (!isPermissionDeclared(Manifest.permission.PACKAGE_USAGE_STATS)) {
            return false;
        }
        try {
            android.app.AppOpsManager appOps = (android.app.AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getContext().getPackageName());
            return (mode == android.app.AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return false;
        }
    }

    // From Android 8 the per-app canRequestPackageInstalls answer is used. Before that, the global
    // INSTALL_NON_MARKET_APPS setting must equal 1, and a missing setting counts as granted.
    private boolean isInstallPackagesGranted() {
        if (!isPermissionDeclared(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getContext().getPackageManager().canRequestPackageInstalls();
        }
        try {
            return Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    // Below Android 11 this returns true without any check. From Android 11 on, it needs the
    // MANAGE_EXTERNAL_STORAGE manifest entry and a true isExternalStorageManager.
    private boolean isManageAllFilesGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!isPermissionDeclared(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                return false;
            }
            return Environment.isExternalStorageManager();
        }
        return true;
    }

    // Scans requestedPermissions from this package's own PackageInfo, fetched with
    // GET_PERMISSIONS, for an exact string match. A null array, a missing context or any lookup
    // error gives false. The special-access checks above use it to report permissions the manifest
    // never requests as not granted.
    @Override
    public boolean isPermissionDeclared(String permission) {
        try {
            Context context = getContext();
            if (context == null) {
                return false;
            }
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return false;
            }
            for (String p : info.requestedPermissions) {
                if (permission.equals(p)) {
                    return true;
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking permission declaration: " + permission, e);
        }
        return false;
    }
}
