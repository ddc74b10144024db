package com.sytebex.plugins.appmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Capacitor plugin for managing Android application installation, uninstallation, and information retrieval.
 * This plugin provides methods to install/uninstall APKs and APKM files, retrieve app metadata,
 * get information about installed apps, extract app icons and metadata from files, and manage file cache.
 */
@CapacitorPlugin(name = "AppManager", permissions = {
    @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE })
})
public class AppManagerPlugin extends Plugin {

    // Log tag prefix; each call appends ".methodName" so a log line names the method that wrote
    // it.
    private static final String TAG = "CustomLog.AppManagerPlugin";
    // One worker thread, so all background work runs in submission order: an install queued behind
    // a long file scan waits for the scan to finish.
    private ExecutorService executor;
    private BroadcastReceiver packageReceiver;
    private FileCacheManager fileCacheManager;
    private AppAnalyzer appAnalyzer;
    private AppInstaller appInstaller;
    private AppScanner appScanner;
    private AppUsageScanner appUsageScanner;
    private PermissionManager permissionManager;
    private SystemUtils systemUtils;
    private LeanbackShortcutGenerator shortcutGenerator;

    // Wires up the helpers and the package broadcast receiver. If the context or activity is
    // missing, it returns before any field is set, so every helper and the executor stay null.
    @Override
    public void load() {
        // Set first so the log calls below, and any from the helpers, can already reach JavaScript
        // through forwardLog.
        PluginLogger.setPlugin(this);
        PluginLogger.d(TAG + ".load", "Loading app manager plugin...");
        final var context = getContext();
        final var activity = getActivity();
        if (context == null || activity == null) {
            PluginLogger.e(TAG + ".load", "Failed to initialize plugin, context or activity is null");
            return;
        }

        this.executor = Executors.newSingleThreadExecutor();
        this.fileCacheManager = new FileCacheManager(context);
        // Helpers share this one cache manager, so a temp file prepared by one is found and
        // cleared through the others.
        this.appAnalyzer = new AppAnalyzer(context, this.fileCacheManager);
        this.appInstaller = new AppInstaller(context, this.appAnalyzer, this.fileCacheManager);
        this.appScanner = new AppScanner(context, activity);
        this.appUsageScanner = new AppUsageScanner(context);
        this.permissionManager = new PermissionManager(context, activity);
        this.systemUtils = new SystemUtils(context);
        this.shortcutGenerator = new LeanbackShortcutGenerator(context);
        // Turns the system package add, remove and replace broadcasts into a single
        // "appStateChange" event for JavaScript.
        this.packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final var action = intent.getAction();
                // Stays empty for any other action, and an empty name means no event is sent.
                var actionName = "";
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    actionName = "package_added";
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    actionName = "package_removed";
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    actionName = "package_replaced";
                }

                if (!actionName.isEmpty()) {
                    final var data = intent.getData();
                    // Package broadcasts carry a "package:" URI, so for "package:com.example.app"
                    // this yields "com.example.app". It falls back to an empty name when there is
                    // no data.
                    final var packageName = (data != null) ? data.getEncodedSchemeSpecificPart() : "";
                    final var ret = new JSObject();
                    ret.put("action", actionName);
                    ret.put("packageName", packageName);
                    // The true flag keeps the event for listeners that attach later, so a change
                    // seen before the web layer subscribes is still delivered.
                    notifyListeners("appStateChange", ret, true);
                    PluginLogger.d(TAG + ".load", "Broadcast received: " + actionName + " for " + packageName);
                }
            }
        };
        final var filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry "package:" data, and a filter with these actions but no data
        // scheme would match none of them.
        filter.addDataScheme("package");
        // From Android 13 a runtime receiver must say whether it is exported. These broadcasts
        // come from the system, outside this app, so it is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(packageReceiver, filter);
        }
        PluginLogger.d(TAG + ".load", "Plugin loaded successfully");
    }

    // Teardown order: stop receiving broadcasts, stop the worker, then delete cached files.
    // Clearing the cache last means no queued task starts after its files are gone. shutdownNow
    // only interrupts a task that is already running and does not wait for it.
    @Override
    public void handleOnDestroy() {
        PluginLogger.clearPlugin();
        if (this.packageReceiver != null && getContext() != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when load returned early. That case is ignored so teardown
            // can go on.
            try { getContext().unregisterReceiver(this.packageReceiver); } catch (IllegalArgumentException e) { /* Ignora se non registrato */ }
            this.packageReceiver = null;
        }
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }

        if (this.fileCacheManager != null) {
            this.fileCacheManager.clearAllFileCache();
        }

        super.handleOnDestroy();
    }

    /**
     * Receives a log message from the PluginLogger and forwards it to JavaScript.
     * @param level The log level.
     * @param tag The log tag.
     * @param message The log message.
     */
    public void forwardLog(String level, String tag, String message) {
        // Sent with the retain flag, so log lines emitted before a "log" listener attaches are
        // kept for it.
        var data = new JSObject();
        data.put("level", level);
        data.put("tag", tag);
        data.put("message", message);
        notifyListeners("log", data, true);
    }

    /**
     * Checks whether any app on the device can handle the given deep link URI.
     *
     * @param call The plugin call containing the `uri` parameter (String). This is a mandatory parameter.
     */
    @PluginMethod
    public void isDeepLinkAvailable(PluginCall call) {
        // Checked on the calling thread; no executor is used, so the lookup blocks the caller.
        final var uriString = call.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("FAILED TO CHECK DEEP LINK: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        PluginLogger.d(TAG + ".isDeepLinkAvailable", "Checking availability for deep link: " + uriString);

        try {
            Uri uri = Uri.parse(uriString);
            boolean isAvailable = systemUtils.isDeepLinkAvailable(uri);

            JSObject ret = new JSObject();
            ret.put("isAvailable", isAvailable);

            PluginLogger.d(TAG + ".isDeepLinkAvailable", "Deep link '" + uriString + "' availability: " + isAvailable);
            call.resolve(ret);

        } catch (Exception e) {
            String errorMsg = "Error checking deep link availability for '" + uriString + "'";
            PluginLogger.e(TAG + ".isDeepLinkAvailable", errorMsg, e);
            call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
        }
    }


    /**
     * Checks if the app can install unknown apps (APK files) from outside sources.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void checkManageUnknownAppSourcesPermission(PluginCall call) {
        PluginLogger.d(TAG + ".checkManageUnknownAppSourcesPermission", "Checking MANAGE_UNKNOWN_APP_SOURCES permission...");
        try {
            // Any failure in the check rejects with only the exception message; no log line is
            // written.
            boolean isGranted = this.permissionManager.checkManageUnknownAppSourcesPermission();
            JSObject ret = new JSObject();
            ret.put("isGranted", isGranted);
            PluginLogger.d(TAG + ".checkManageUnknownAppSourcesPermission", "Permission status: " + (isGranted ? "GRANTED" : "DENIED"));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Opens the system settings screen for the user to enable the "install unknown apps" permission for this application.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void openManageUnknownAppSourcesSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openManageUnknownAppSourcesSettings", "Opening MANAGE_UNKNOWN_APP_SOURCES settings...");
        try {
            this.permissionManager.openManageUnknownAppSourcesSettings();
            call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".openManageUnknownAppSourcesSettings", "Failed to open settings", e);
            call.reject(e.getMessage(), e);
        }
    }

    /**
     * Checks if the application has the "Manage All Files Access" permission.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void checkManageAllFilesAccessPermission(PluginCall call) {
        PluginLogger.d(TAG + ".checkManageAllFilesAccessPermission", "Checking MANAGE_EXTERNAL_STORAGE permission...");
        // Runs without a try block, so an exception here is not turned into a rejection by this
        // method.
        boolean isGranted = this.permissionManager.checkManageAllFilesAccessPermission();
        JSObject ret = new JSObject();
        ret.put("isGranted", isGranted);
        PluginLogger.d(TAG + ".checkManageAllFilesAccessPermission", "Permission status: " + (isGranted ? "GRANTED" : "DENIED"));
        call.resolve(ret);
    }

    /**
     * Checks if the system settings page for the "Manage All Files Access" permission can be opened.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void isManageAllFilesSettingsOpenable(PluginCall call) {
        PluginLogger.d(TAG + ".isManageAllFilesSettingsOpenable", "Checking if MANAGE_EXTERNAL_STORAGE settings are openable...");
        boolean isOpenable = this.permissionManager.isManageAllFilesSettingsOpenable();
        JSObject ret = new JSObject();
        ret.put("isOpenable", isOpenable);
        PluginLogger.d(TAG + ".isManageAllFilesSettingsOpenable", "Settings openable: " + isOpenable);
        call.resolve(ret);
    }

    /**
     * Opens the system settings screen for the user to grant the "Manage All Files Access" permission.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void openManageAllFilesAccessPermission(PluginCall call) {
        PluginLogger.d(TAG + ".openManageAllFilesAccessPermission", "Opening MANAGE_EXTERNAL_STORAGE settings...");
        // The call resolves once the settings screen is started, not when the user comes back, so
        // the result says nothing about whether access was granted.
        try { this.permissionManager.openManageAllFilesAccessPermission(); call.resolve(); }
        catch (Exception e) {
            String errorMsg = "Error opening 'All Files Access' settings";
            PluginLogger.e(TAG + ".openManageAllFilesAccessPermission", errorMsg, e);
            call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Opens the app's details settings screen in the device's system settings.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openSettings", "Opening application details settings...");
        try {
            this.permissionManager.openSettings();
            PluginLogger.d(TAG + ".openSettings", "Settings activity started successfully");
            call.resolve();
        } catch (Exception e) {
            call.reject("FAILED TO OPEN APP SETTINGS: " + e.getMessage(), e);
        }
    }

    // =================================================================================================
    //
    // INSTALLATION AND FILE MANAGEMENT
    //
    // =================================================================================================

    /**
     * Installs an application from a local file URI (APK or AAB/APKM).
     * <p>
     * This method requires a "uri" parameter. It can also use an optional "backupAppFile" boolean to create a backup before installation.
     *
     * @param call The plugin call containing the following parameters:
     *             <ul>
     *               <li>{@code uri} (String): The URI of the APK or AAB file.</li>
     *               <li>{@code backupAppFile} (Boolean, optional): If `true`, a backup of the APK will be created on the device.</li>
     *             </ul>
     */
    @PluginMethod
    public void installAppFile(final PluginCall call) {
        // Returns at once; the install is queued on the worker thread and the call is settled from
        // there.
        executeInstallAppFile(call);
    }

    private void executeInstallAppFile(PluginCall call) {
        executor.execute(() -> {
            // Declared outside the try so the catch block can remove the temp copy made for this
            // URI.
            Uri fileUri = null;
            try {
                final var uriString = call.getString("uri");
                // Only null is rejected here. An empty string goes on to Uri.parse and fails later
                // in the cache or analyzer step, where the catch handles it.
                if (uriString == null) {
                    call.reject("INSTALLATION FAILED: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
                    return;
                }
                fileUri = Uri.parse(uriString);
                PluginLogger.d(TAG + ".executeInstallAppFile", "Unified install request for URI: " + fileUri);

                // Only an explicit true makes a backup; a missing or false flag skips it. The
                // backup is made before the temp copy, so a failed backup throws and stops the
                // install.
                if (Boolean.TRUE.equals(call.getBoolean("backupAppFile"))) {
                    this.systemUtils.backupAppFile(fileUri);
                }

                // The install works on a local temp copy, not the source URI, and the type check
                // below reads that copy.
                FileCacheManager.CacheEntry cacheEntry = this.fileCacheManager.prepareTempFiles(fileUri);
                File sourceFile = cacheEntry.tempFile;

                // Split bundles go to the split path along with the device preferences. Anything
                // else is treated as a single APK.
                if (this.appAnalyzer.isSplitBundle(sourceFile)) {
                    PluginLogger.d(TAG + ".executeInstallAppFile", "File identified as a split APK bundle, proceeding with split installation");

                    final var preferredAbi = call.getString("preferredAbi");
                    JSArray preferredLanguagesArray = call.getArray("preferredLanguages");
                    // Stays null when the option is absent or cannot be parsed, and the installer
                    // receives null in both cases.
                    List<String> preferredLanguages = null;
                    if (preferredLanguagesArray != null) {
                        try {
                            preferredLanguages = preferredLanguagesArray.toList();
                        } catch (JSONException e) {
                            PluginLogger.w(TAG + ".executeInstallAppFile", "Could not parse preferredLanguages array");
                        }
                    }

                    // Robustly process the preferredDpis array
                    List<Integer> preferredDpis = null;
                    JSArray preferredDpisArray = call.getArray("preferredDpis");
                    if (preferredDpisArray != null) {
                        try {
                            preferredDpis = new ArrayList<>();
                            for (Object o : preferredDpisArray.toList()) {
                                if (o instanceof Integer) {
                                    preferredDpis.add((Integer) o);
                                }
                            }
                        } catch (JSONException e) {
                            PluginLogger.w(TAG + ".executeInstallAppFile", "Could not parse preferredDpis array");
                        }
                    }

                    List<String> preferredFeatureSplits = null;
                    JSArray preferredFeatureSplitsArray = call.getArray("preferredFeatureSplits");
                    if (preferredFeatureSplitsArray != null) {
                        try {
                            preferredFeatureSplits = preferredFeatureSplitsArray.toList();
                        } catch (JSONException e) {
                            PluginLogger.w(TAG + ".executeInstallAppFile", "Could not parse preferredFeatureSplits array");
                        }
                    }

                    // From here the installer owns the call and is expected to resolve or reject
                    // it; this method does not settle it on success.
                    this.appInstaller.installSplitApks(call, fileUri, cacheEntry, preferredAbi, preferredLanguages, preferredDpis, preferredFeatureSplits);
                } else {
                    PluginLogger.d(TAG + ".executeInstallAppFile", "File identified as a single APK, proceeding with standard installation");
                    this.appInstaller.installSingleApk(call, fileUri, cacheEntry);
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".executeInstallAppFile", "Failed to initiate installation", e);
                if (fileUri != null) {
                    this.fileCacheManager.clearFileCache(fileUri);
                }
                call.reject("Installation failed during initial setup. Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Uninstalls an application by its package name.
     *
     * @param call The plugin call containing the following parameters:
     *             <ul>
     *               <li>{@code appCode} (String): The package name of the application to uninstall (e.g., "com.example.app").</li>
     *             </ul>
     */
    @PluginMethod
    public void uninstallApp(PluginCall call) {
        final var appCode = call.getString("appCode");
        if (appCode == null || appCode.isEmpty()) {
            call.reject("UNINSTALL FAILED: THE 'APPCODE' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }
        // The installer settles the call; this method only checks the argument.
        this.appInstaller.uninstallApp(call, appCode);
    }

    // =================================================================================================
    //
    // APP DATA MANAGEMENT
    //
    // =================================================================================================

    /**
     * Opens an installed application by its package name.
     * <p>
     * If the app is already running, this method will bring its main activity to the foreground.
     *
     * @param call The plugin call containing the following parameters:
     *             <ul>
     *               <li>{@code appCode} (String): The package name of the application to open (e.g., "com.example.app").</li>
     *             </ul>
     */
    @PluginMethod
    public void openApp(PluginCall call) {
        // The launch intent is started from this activity and the activity's task is later moved
        // back, so a live activity is required.
        final var currentActivity = getActivity();
        if (currentActivity == null) {
            call.reject("FAILED TO OPEN APP: THE APPLICATION'S MAIN ACTIVITY IS NOT AVAILABLE.");
            return;
        }

        final var appCode = call.getString("appCode");
        if (appCode == null || appCode.isEmpty()) {
            call.reject("FAILED TO OPEN APP: THE 'APPCODE' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        // Resolution order: settings apps first, then the device-specific chain (TV or mobile),
        // then the shared fallbacks. Each step runs only while no intent has been found yet.
        try {
            PackageManager packageManager = currentActivity.getPackageManager();
            
            // Determine whether the device is a TV
            boolean isTV = false;
            // Counts as TV when the leanback or television feature is declared, or, failing both,
            // when the current UI mode is television.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || 
                packageManager.hasSystemFeature("android.hardware.type.television")) {
                isTV = true;
            }
            if (!isTV) {
                android.app.UiModeManager uiModeManager =
                    (android.app.UiModeManager) currentActivity.getSystemService(Context.UI_MODE_SERVICE);
                if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                    isTV = true;
                }
            }
            
            PluginLogger.d(TAG + ".openApp", "Device type: " + (isTV ? "TV" : "Mobile/Tablet"));

            Intent launchIntent = null;
            
            // Check if this is a settings app for specialized handling
            boolean isSettingsApp = appCode.equals("com.android.tv.settings") || 
                                   appCode.equals("com.android.settings") ||
                                   appCode.endsWith(".settings") ||
                                   appCode.contains("settings");

            // Handle settings apps specially
            if (isSettingsApp) {
                PluginLogger.d(TAG + ".openApp", "Detected settings app, using settings intent");
                
                // Try to open settings directly
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                settingsIntent.setPackage(appCode);
                // If the given package does not itself handle the system Settings action, the
                // code falls through to the normal search with that package.
                if (settingsIntent.resolveActivity(packageManager) != null) {
                    launchIntent = settingsIntent;
                }
            }

            // For TV devices - prioritize leanback launcher
            if (launchIntent == null && isTV) {
                PluginLogger.d(TAG + ".openApp", "Trying leanback launcher for TV");
                try {
                    Intent tvLauncherIntent = new Intent(Intent.ACTION_MAIN);
                    tvLauncherIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                    // Limiting the query to the package means only this app's activities are
                    // matched; the first match is used.
                    tvLauncherIntent.setPackage(appCode); // Pre-filter by package
                    
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(tvLauncherIntent, 0);
                    if (resolveInfos != null && !resolveInfos.isEmpty()) {
                        ResolveInfo resolveInfo = resolveInfos.get(0);
                        launchIntent = new Intent(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                        launchIntent.setComponent(new ComponentName(
                            resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name
                        ));
                        // setFlags here replaces any flags on the intent; the same two flags are
                        // added again before launch in any case.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".openApp", "Error querying leanback intent", e);
                }
                
                // If leanback launcher fails, try standard launcher for TV
                if (launchIntent == null) {
                    PluginLogger.d(TAG + ".openApp", "Trying standard launcher on TV");
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // entry, which moves on to the next fallback.
                    launchIntent = packageManager.getLaunchIntentForPackage(appCode);
                }
                
                // If still no intent, try home category for TV
                if (launchIntent == null) {
                    PluginLogger.d(TAG + ".openApp", "Trying home category on TV");
                    try {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setPackage(appCode);
                        
                        List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(homeIntent, 0);
                        if (homeActivities != null && !homeActivities.isEmpty()) {
                            ResolveInfo homeActivity = homeActivities.get(0);
                            launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_HOME);
                            launchIntent.setComponent(new ComponentName(
                                homeActivity.activityInfo.packageName,
                                homeActivity.activityInfo.name
                            ));
                        }
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".openApp", "Error querying home intent", e);
                    }
                }
            }

            // For mobile/tablet devices
            if (launchIntent == null && !isTV) {
                PluginLogger.d(TAG + ".openApp", "Trying standard launcher for mobile/tablet");
                // On phones and tablets the system's own launch intent is tried first and the
                // explicit queries come after.
                launchIntent = packageManager.getLaunchIntentForPackage(appCode);
                
                // If launch intent fails, try with explicit category queries
                if (launchIntent == null) {
                    PluginLogger.d(TAG + ".openApp", "Trying explicit launcher category");
                    try {
                        Intent queryIntent = new Intent(Intent.ACTION_MAIN);
                        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        queryIntent.setPackage(appCode);
                        
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(queryIntent, 0);
                        if (activities != null && !activities.isEmpty()) {
                            ResolveInfo activity = activities.get(0);
                            launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            launchIntent.setComponent(new ComponentName(
                                activity.activityInfo.packageName,
                                activity.activityInfo.name
                            ));
                        }
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".openApp", "Error querying launcher intent", e);
                    }
                }
                
                // If still no intent, try home category
                if (launchIntent == null) {
                    PluginLogger.d(TAG + ".openApp", "Trying home category");
                    try {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setPackage(appCode);
                        
                        List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(homeIntent, 0);
                        if (homeActivities != null && !homeActivities.isEmpty()) {
                            ResolveInfo homeActivity = homeActivities.get(0);
                            launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_HOME);
                            launchIntent.setComponent(new ComponentName(
                                homeActivity.activityInfo.packageName,
                                homeActivity.activityInfo.name
                            ));
                        }
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".openApp", "Error querying home intent", e);
                    }
                }
            }

            // Universal fallbacks for all devices
            if (launchIntent == null) {
                // On TV the leanback query already ran in the chain above and is not repeated; on
                // mobile, getLaunchIntentForPackage already ran and is not repeated.
                PluginLogger.d(TAG + ".openApp", "Device-specific methods failed, trying universal fallbacks");
                
                // Try leanback launcher as last resort for mobile devices
                if (!isTV) {
                    try {
                        Intent lbIntent = new Intent(Intent.ACTION_MAIN);
                        lbIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                        lbIntent.setPackage(appCode);
                        
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(lbIntent, 0);
                        if (activities != null && !activities.isEmpty()) {
                            ResolveInfo activity = activities.get(0);
                            launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                            launchIntent.setComponent(new ComponentName(
                                activity.activityInfo.packageName,
                                activity.activityInfo.name
                            ));
                        }
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".openApp", "Error in fallback leanback intent", e);
                    }
                }
                
                // Try standard launcher again if on TV
                if (launchIntent == null && isTV) {
                    // Repeats the TV chain's second step and returns the same result, so on TV the
                    // chain goes on to the main-activity query.
                    launchIntent = packageManager.getLaunchIntentForPackage(appCode);
                }
                
                // Last resort: try to find any main activity
                if (launchIntent == null) {
                    PluginLogger.d(TAG + ".openApp", "Trying any main activity as last resort");
                    try {
                        // The last attempt has no category: the first activity of the package that
                        // takes ACTION_MAIN is used.
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        mainIntent.setPackage(appCode);
                        
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(mainIntent, 0);
                        if (activities != null && !activities.isEmpty()) {
                            ResolveInfo activity = activities.get(0);
                            launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.setComponent(new ComponentName(
                                activity.activityInfo.packageName,
                                activity.activityInfo.name
                            ));
                        }
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".openApp", "Error querying main intent", e);
                    }
                }
            }

            if (launchIntent != null) {
                // Ensure the intent has the proper flags to bring the app to front
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                
                // startActivity can throw ActivityNotFoundException or SecurityException; both are
                // caught below and reject the call with their own message.
                currentActivity.startActivity(launchIntent);
                
                // For settings apps, don't move our app to background to avoid conflicts
                if (!isSettingsApp) {
                    try {
                        currentActivity.moveTaskToBack(true);
                    } catch (Exception e) {
                        PluginLogger.w(TAG + ".openApp", "Failed to move task to back: " + e.getMessage());
                    }
                }
                
                PluginLogger.d(TAG + ".openApp", "Successfully launched app: " + appCode);
                call.resolve();
            } else {
                // Enhanced error reporting with fallback information
                StringBuilder error = new StringBuilder("Failed to launch app '" + appCode + "'. ");
                
                // Check if app exists
                try {
                    // Used only to tell an installed package with no launchable activity apart
                    // from one that is not installed; NameNotFoundException means not installed.
                    packageManager.getPackageInfo(appCode, 0);
                    error.append("The app is installed but has no launchable activity. ");
                    error.append("Device type: ").append(isTV ? "TV" : "Mobile/Tablet").append(". ");
                    error.append("Attempted: ");
                    // The listed attempts follow the device type seen above: TV skips the mobile
                    // launcher-category query, and mobile adds the leanback fallback.
                    if (isTV) {
                        error.append("Leanback, Standard launcher, Home category, and Main activities.");
                    } else {
                        error.append("Standard launcher, Launcher category, Home category, Leanback, and Main activities.");
                    }
                } catch (PackageManager.NameNotFoundException nfe) {
                    error.append("The app is not installed on this device.");
                }
                
                PluginLogger.e(TAG + ".openApp", error.toString());
                call.reject(error.toString());
            }
        } catch (ActivityNotFoundException anfe) {
            String errorMsg = "App '" + appCode + "' cannot be launched. The activity was not found.";
            PluginLogger.e(TAG + ".openApp", errorMsg, anfe);
            call.reject(errorMsg + " Details: " + anfe.getMessage(), anfe);
        } catch (SecurityException se) {
            String errorMsg = "Security exception while launching '" + appCode + "'. Permission denied.";
            PluginLogger.e(TAG + ".openApp", errorMsg, se);
            call.reject(errorMsg + " Details: " + se.getMessage(), se);
        } catch (Exception e) {
            String errorMsg = "Unexpected error while launching '" + appCode + "'.";
            PluginLogger.e(TAG + ".openApp", errorMsg, e);
            call.reject(errorMsg + " Details: " + e.getMessage(), e);
        }
    }

    /**
     * Retrieves a list of installed applications on the device.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        // Esegui sul thread in background per evitare block UI
        executor.execute(() -> {
            // The scan runs on the worker thread and is queued behind any install or scan already
            // waiting.
            try {
                var ret = new JSObject();
                ret.put("installedApps", this.appScanner.getInstalledApps());
                call.resolve(ret);
            } catch (Exception e) {
                String errorMsg = "Error getting the list of installed applications";
                PluginLogger.e(TAG + ".getInstalledApps", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Retrieves the icons of a list of applications.
     *
     * @param call The plugin call containing the following parameters:
     *             <ul>
     *               <li>{@code appCodes} (JSArray of Strings): An array of package names to get the icons for. This is a mandatory parameter.</li>
     *               <li>{@code isHighQuality} (Boolean, optional): Returns high quality PNGs for icons and banners.</li>
     *               <li>{@code requestTvBanner} (Boolean, optional): Requests the TV banner of each app.</li>
     *             </ul>
     */
    @PluginMethod
    public void getAppIcons(PluginCall call) {
        final var appCodes = call.getArray("appCodes");
        if (appCodes == null) {
            call.reject("FAILED TO GET APP ICONS: THE 'APPCODES' PARAMETER CANNOT BE NULL.");
            return;
        }
        // Both flags are read on the calling thread before the task is queued; only an explicit
        // true turns them on.
        final var isHighQuality = Boolean.TRUE.equals(call.getBoolean("isHighQuality"));
        final var requestTvBanner = Boolean.TRUE.equals(call.getBoolean("requestTvBanner"));

        executor.execute(() -> {
            try {
                // Converting the array happens inside the try, so a malformed array rejects the
                // call instead of being lost on the worker thread.
                final List<String> appCodesList = appCodes.toList();
                final var result = this.appScanner.getAppIcons(appCodesList, isHighQuality, requestTvBanner);
                var ret = new JSObject();
                ret.put("appIcons", result);
                call.resolve(ret);
            } catch (Exception e) {
                String errorMsg = "Error getting the app icons";
                PluginLogger.e(TAG + ".getAppIcons", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    // =================================================================================================
    //
    // FILE AND METADATA HANDLING
    //
    // =================================================================================================

    /**
     * Opens a file picker for the user to select an APK or AAB/APKM file.
     * <p>
     * This method returns a URI for the selected file, which can then be used for installation or other operations.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void pickAppFile(PluginCall call) {
        executePickAppFile(call);
    }

    private void executePickAppFile(PluginCall call) {
        try {
            // With no types given the picker accepts any file.
            JSArray typesArray = call.getArray("types", null);
            String[] mimeTypes = (typesArray != null) ? typesArray.toList().toArray(new String[0]) : new String[]{"*/*"};

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            if (mimeTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            // The result arrives in pickAppFileResult, matched by that method name.
            startActivityForResult(call, intent, "pickAppFileResult");
        } catch (Exception e) {
            PluginLogger.e(TAG + ".executePickAppFile", "Failed to start file picker", e);
            call.reject("The system file picker could not be opened. Reason: " + e.getMessage(), e);
        }
    }

    // Reads name, extension and metadata of the chosen file on the worker thread. A cancelled or
    // empty pick resolves with a null uri and never rejects.
    @ActivityCallback
    private void pickAppFileResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            PluginLogger.e(TAG + ".pickAppFileResult", "PluginCall is null, cannot process result");
            return;
        }
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
            Uri fileUri = result.getData().getData();
            executor.execute(() -> {
                try {
                    var fileName = this.systemUtils.getFileNameFromUri(fileUri);
                    String extension = "";
                    if (fileName != null) {
                        int lastDot = fileName.lastIndexOf('.');
                        // The dot must exist and must not be the last character: "app.apk" gives
                        // "apk", while "app." and "app" give an empty extension.
                        if (lastDot > -1 && lastDot < fileName.length() - 1) {
                            extension = fileName.substring(lastDot + 1);
                        }
                    } else {
                        // The name is set only after the extension is worked out, so "unknown"
                        // never yields an extension.
                        fileName = "unknown";
                    }
                    // Metadata is read before resolving, so a file whose metadata cannot be read
                    // rejects the pick as a whole and its uri is not returned.
                    var metadata = this.appAnalyzer.getAppMetadataFromUri(fileUri);
                    var ret = new JSObject();
                    ret.put("uri", fileUri.toString());
                    ret.put("name", fileName);
                    ret.put("extension", extension);
                    ret.put("metadata", metadata);
                    call.resolve(ret);
                } catch (Exception e) {
                    String errorMsg = "Error processing file picker result";
                    PluginLogger.e(TAG + ".pickAppFileResult", errorMsg, e);
                    call.reject("Error processing the selected file. Reason: " + e.getMessage(), e);
                }
            });
        } else {
            // Cancel and success without data both end here; callers tell them apart from a real
            // pick only by the null uri.
            call.resolve(new JSObject().put("uri", null));
        }
    }

    /**
     * Extracts and returns metadata from an APK or APKM file specified by its URI.
     *
     * @param call The plugin call containing the `uri` parameter (String). This is a mandatory parameter.
     */
    @PluginMethod
    public void getAppMetadataFromUri(PluginCall call) {
        final var uriString = call.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("FAILED TO GET APP METADATA: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        PluginLogger.d(TAG + ".executeGetAppMetadataFromUri", "Received request for metadata for URI: " + uriString);

        executor.execute(() -> {
            PluginLogger.d(TAG + ".executeGetAppMetadataFromUri", "Executing on background thread...");
            try {
                // The URI string is parsed twice, into two equal Uri objects, for the size lookup
                // and the metadata read.
                JSObject fileInfo = this.systemUtils.getQuickFileInfo(Uri.parse(uriString));
                var result = this.appAnalyzer.getAppMetadataFromUri(Uri.parse(uriString));

                // Size and creation time are added to the metadata only when quick info is
                // available; otherwise the metadata is returned without them.
                if (fileInfo != null) {
                    result.put("fileSize", fileInfo.getLong("fileSize"));
                    result.put("fileCreationTime", fileInfo.getLong("fileCreationTime"));
                }

                var ret = new JSObject();
                ret.put("appMetadata", result);
                PluginLogger.d(TAG + ".executeGetAppMetadataFromUri", "Successfully retrieved metadata, resolving call");
                call.resolve(ret);
            } catch (Exception e) {
                String errorMsg = "Error reading the app metadata from the provided URI";
                PluginLogger.e(TAG + ".executeGetAppMetadataFromUri", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Calculates and returns the hashes of an APK or APKM file specified by its URI.
     * <p>
     * This method is useful for verifying file integrity.
     *
     * @param call The plugin call containing the `uri` parameter (String). This is a mandatory parameter.
     */
    @PluginMethod
    public void getAppHashes(PluginCall call) {
        final var uriString = call.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("FAILED TO GET APP HASHES: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        PluginLogger.d(TAG + ".getAppHashes", "Received request for hashes for URI: " + uriString);
        executor.execute(() -> {
            PluginLogger.d(TAG + ".getAppHashes", "Executing on background thread...");
            try {
                // The analyzer's result object is resolved as is, not wrapped under a key as the
                // other methods do.
                JSObject result = this.appAnalyzer.getAppHashes(Uri.parse(uriString));
                PluginLogger.d(TAG + ".getAppHashes", "Successfully calculated hashes, resolving call");
                call.resolve(result);
            } catch (Exception e) {
                String errorMsg = "Error calculating the app hashes from the provided URI";
                PluginLogger.e(TAG + ".getAppHashes", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Retrieves quick file information from a given content URI.
     * This method runs the potentially long-running file I/O operations on a background thread.
     *
     * @param call The plugin call containing the `uri` parameter (String), which is mandatory.
     */
    @PluginMethod
    public void getQuickFileInfo(PluginCall call) {
        final var uriString = call.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("FAILED TO GET FILE INFO: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        PluginLogger.d(TAG + ".getQuickFileInfo", "Received request for quick file info for URI: " + uriString);

        executor.execute(() -> {
            PluginLogger.d(TAG + ".getQuickFileInfo", "Executing on background thread...");
            try {
                var result = this.systemUtils.getQuickFileInfo(Uri.parse(uriString));
                PluginLogger.d(TAG + ".getQuickFileInfo", "Successfully retrieved quick file info, resolving call");
                call.resolve(result);
            } catch (Exception e) {
                String errorMsg = "Error getting the file info from the provided URI";
                PluginLogger.e(TAG + ".getQuickFileInfo", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Scans the device for APK or APKM files.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void findAppFiles(PluginCall call) {
        executor.execute(() -> {
            try {
                final var foundFiles = this.appScanner.findAppFiles();
                var ret = new JSObject();
                ret.put("files", foundFiles);
                PluginLogger.d(TAG + ".executeFindAppFiles", "Resolving call with " + foundFiles.length() + " files");
                call.resolve(ret);
            } catch (Exception e) {
                String errorMsg = "Failed to find app files";
                PluginLogger.e(TAG + ".executeFindAppFiles", errorMsg, e);
                call.reject("Error searching for app files on the device. Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Extracts the filename from a `content://` or `file://` URI.
     * <p>
     * This is particularly useful for getting the name of a file selected via the file picker, where the filename is not immediately available.
     *
     * @param call The plugin call containing the `uri` parameter (String). This is a mandatory parameter.
     */
    @PluginMethod
    public void getFileNameFromContentUri(PluginCall call) {
        final var uriString = call.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("FAILED TO GET FILE NAME: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        executor.execute(() -> {
            try {
                Uri fileUri = Uri.parse(uriString);
                var fileName = this.systemUtils.getFileNameFromUri(fileUri);

                // A null name rejects the call and does not resolve with an empty name.
                if (fileName != null) {
                    var ret = new JSObject();
                    ret.put("fileName", fileName);
                    PluginLogger.d(TAG + ".getFileNameFromContentUri", "Successfully resolved file name '" + fileName + "' for URI: " + uriString);
                    call.resolve(ret);
                } else {
                    PluginLogger.w(TAG + ".getFileNameFromContentUri", "Could not determine file name for URI: " + uriString);
                    call.reject("COULD NOT DETERMINE THE FILE NAME FOR THE PROVIDED URI. IT MAY BE MALFORMED OR INACCESSIBLE.");
                }
            } catch (Exception e) {
                String errorMsg = "Error getting the filename from the URI";
                PluginLogger.e(TAG + ".getFileNameFromContentUri", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Clears the cached copy of a specific file.
     *
     * @param call The plugin call containing the `uri` parameter (String) of the file to clear. This is a mandatory parameter.
     */
    @PluginMethod
    public void clearFileCache(PluginCall call) {
        final var uriString = call.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("FAILED TO CLEAR FILE CACHE: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.");
            return;
        }

        executor.execute(() -> {
            try {
                // Queued like the other tasks, so clearing a URI waits until any install queued
                // earlier has finished with its temp copy.
                this.fileCacheManager.clearFileCache(Uri.parse(uriString));
                call.resolve();
            } catch (Exception e) {
                String errorMsg = "Error clearing the file cache";
                PluginLogger.e(TAG + ".clearFileCache", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Clears all files from the plugin's file cache.
     *
     * @param call The plugin call, which does not require any parameters.
     */
    @PluginMethod
    public void clearAllFileCache(PluginCall call) {
        executor.execute(() -> {
            try {
                // Removes every cached copy, including ones that installs queued before this call
                // have already finished using.
                this.fileCacheManager.clearAllFileCache();
                call.resolve();
            } catch (Exception e) {
                String errorMsg = "Error clearing all file caches";
                PluginLogger.e(TAG + ".clearAllFileCache", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Retrieves a list of the most-used applications over a given number of days.
     * <p>
     * This method requires the `PACKAGE_USAGE_STATS` permission, which must be granted manually by the user in settings.
     *
     * @param call The plugin call containing the following parameters:
     *             <ul>
     *               <li>{@code days} (Integer, optional): The number of days to look back for usage statistics. Defaults to 10.</li>
     *             </ul>
     */
    @PluginMethod
    public void getMostUsedApps(PluginCall call) {
        executor.execute(() -> {
            try {
                // A missing "days" falls back to 10; the value is passed on without any range
                // check.
                Integer daysParam = call.getInt("days");
                final var days = (daysParam != null) ? daysParam : 10;

                // Checked on each call, because the user can withdraw usage access in settings at
                // any time.
                if (!this.appUsageScanner.hasUsageStatsPermission()) {
                    call.reject("PERMISSION PACKAGE_USAGE_STATS IS NOT GRANTED. PLEASE ENABLE IT IN SETTINGS.");
                    return;
                }

                final var appCodes = this.appUsageScanner.getMostUsedApps(days);
                var ret = new JSObject();
                ret.put("appCodes", appCodes);
                PluginLogger.d(TAG + ".getMostUsedApps", "Returning " + appCodes.length() + " most used apps for " + days + " days");
                call.resolve(ret);
            } catch (Exception e) {
                String errorMsg = "Error retrieving usage stats";
                PluginLogger.e(TAG + ".getMostUsedApps", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Creates and installs a companion shortcut app for a given regular application.
     * The shortcut app appears on the Android TV launcher and launches the target app.
     *
     * @param call The plugin call containing:
     *             <ul>
     *               <li>{@code appCode} (String): The package name of the app to create a shortcut for.</li>
     *               <li>{@code name} (String, optional): Custom name for the shortcut.</li>
     *             </ul>
     */
    @PluginMethod
    public void createLeanbackShortcut(final PluginCall call) {
        // Builds a shortcut APK for the target app with its icon, an optional banner and a label,
        // then installs it through the normal single-APK path.
        final var appCode = call.getString("appCode");
        final var customName = call.getString("name");

        if (appCode == null || appCode.isEmpty()) {
            call.reject("FAILED TO CREATE SHORTCUT: 'APPCODE' IS REQUIRED.");
            return;
        }

        executor.execute(() -> {
            try {
                PluginLogger.d(TAG + ".createLeanbackShortcut", "Starting shortcut generation for: " + appCode);
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which rejects the call through the catch below.
                final var pm = getContext().getPackageManager();

                // 1. Get source app info
                final var appInfo = pm.getApplicationInfo(appCode, 0);
                final var iconDrawable = pm.getApplicationIcon(appInfo);
                final var appIcon = Utils.drawableToBitmap(iconDrawable);

                if (appIcon == null) {
                    throw new Exception("COULD NOT RETRIEVE ICON FOR APP: " + appCode);
                }

                // 2. Get an existing TV banner, if available.
                Bitmap appBanner = null;
                // A banner resource id of 0 means the app declares no banner; the generator then
                // receives null.
                if (appInfo.banner != 0) {
                    final var bannerDrawable = appInfo.loadBanner(pm);
                    if (bannerDrawable != null) {
                        appBanner = Utils.drawableToBitmap(bannerDrawable);
                        PluginLogger.d(TAG + ".createLeanbackShortcut", "Found existing banner for app: " + appCode);
                    }
                }

                // 3. Get app name for shortcut label
                var shortcutAppName = customName;
                // The label falls back from the custom name to the app label, then to the package
                // name, so it is never empty.
                if (shortcutAppName == null || shortcutAppName.isEmpty()) {
                    final var label = pm.getApplicationLabel(appInfo);
                    shortcutAppName = (label != null) ? label.toString() : appCode;
                }


                // 4. Generate the shortcut APK
                File shortcutApk;
                // The bitmaps are recycled in finally even when generation throws, so the
                // generator must not keep them after it returns.
                try {
                    shortcutApk = this.shortcutGenerator.generateShortcutApk(appCode, shortcutAppName, appIcon, appBanner);
                } finally {
                    // Recycle the bitmaps once the generator has used them.
                    appIcon.recycle();
                    if (appBanner != null) {
                        appBanner.recycle();
                    }
                }

                // A missing file is treated as a failed build before anything is handed to the
                // installer.
                if (shortcutApk == null || !shortcutApk.exists()) {
                    throw new Exception("FAILED TO GENERATE SIGNED APK. FILE DOES NOT EXIST.");
                }

                // 5. Get URI using the helper and prepare the cache entry
                var apkUri = this.shortcutGenerator.getUriForFile(shortcutApk);
                // The cache entry wraps the generated file directly, so no temp copy is made for
                // the shortcut APK.
                var cacheEntry = new FileCacheManager.CacheEntry(shortcutApk, null);

                // 6. Install the newly created shortcut APK
                this.appInstaller.installSingleApk(call, apkUri, cacheEntry);

            } catch (Exception e) {
                var errorMsg = "Failed to create leanback shortcut";
                PluginLogger.e(TAG + ".createLeanbackShortcut", errorMsg, e);
                call.reject(errorMsg + ". Reason: " + e.getMessage(), e);
            }
        });
    }
}
