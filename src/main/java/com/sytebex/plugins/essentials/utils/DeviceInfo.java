package com.sytebex.plugins.essentials.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.sytebex.plugins.essentials.PluginLogger;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to collect and format device information
 * Static fields are cached on first load. Specific categories can be refreshed individually
 * via the [categories] parameter if data might have changed.
 */
public class DeviceInfo {

    /**
     * Category keys are matched with List.contains, so a caller's strings must equal these values
     * exactly, including case.
     */
    public static final String CAT_DISPLAY = "display";
    public static final String CAT_STORAGE = "storage";
    public static final String CAT_NETWORK = "network";
    public static final String CAT_APPS = "apps";
    public static final String CAT_SETTINGS = "settings";

    // Logger tag
    private static final String TAG = "CustomLog.EssentialsPlugin.DeviceInfo";
    /**
     * Guards the one-time initialization and wraps each category's batch of writes, so the fields
     * of one group are stored together after the slower probes have finished outside the lock.
     */
    private static final Object sLock = new Object();

    // --- Static Cached Fields ---
    private static boolean sInitialized = false;
    /**
     * Filled only once by ensureStaticInitialization and never refreshed for the rest of the
     * process.
     */
    private static String sBrand, sModel, sDevice, sManufacturer, sProduct, sHardware, sBoard, sCpuArch;
    private static int sTotalCpuCores;
    /**
     * Sizes in bytes; -1 when the read failed during initialization, and that value is kept
     * because initialization does not run again.
     */
    private static long sTotalMemory, sTotalStorage;

    // --- Dynamic Recyclable Fields ---
    private static int sScreenWidthPx, sScreenHeightPx, sScreenDpi, sScreenRefreshRate;
    /**
     * sScreenWidthPx doubles as the display group's marker: while it is 0 the constructor reloads
     * display data even when the display category was not requested.
     */
    private static float sScreenDensity;
    private static boolean sIsFullHD, sIs4k;

    /**
     * sAvailableMemory is the storage group's marker: 0 forces a reload, but -1 from a failed read
     * does not, so a failure is kept until the storage category is asked for.
     */
    private static long sAvailableMemory, sAvailableStorage;

    private static boolean sHasGooglePlayStore, sHasBrowser, sHasFileManager;
    private static boolean sIsGmsInstalled, sIsGmsEnabled, sIsGsfInstalled, sIsGsfEnabled;
    private static boolean sIsBluetoothEnabled, sIsWifiEnabled;

    /**
     * sInstallerPackageName marks the apps group; getInstallerPackageName maps a missing installer
     * to "", so after one load this group reloads only on request.
     */
    private static String sDefaultHomeAppPackageName, sDefaultHomeAppName, sInstallerPackageName;
    private static boolean sIsDefaultHomeApp, sIsInstalledFromGooglePlay, sIsVendingEnabled;

    private static boolean sIsSystemDateTimeSetAutomatically, sIsManageAllFilesSettingsOpenable;
    private static boolean sIsDisplayOverOtherAppsEnabled, sIsDeveloperModeEnabled;
    private static boolean sIsUsbDebuggingEnabled, sIsWirelessDebuggingEnabled;
    private static boolean sIsAccessibilityPermissionGranted, sIsPackageUsageStatsGranted;
    private static boolean sIsInstallPackagesGranted, sIsDefaultDreamsApp;

    /**
     * Null until the network block has run once, which makes it the network group's marker.
     */
    private static String sIpAddress;

    /**
     * Marker for the settings group: while it is null, including when the id lookup itself yields
     * null, the settings block runs on every construction.
     */
    private static String sAndroidId;

    // Manifest Permission Cache
    private static final Set<String> sDeclaredPermissions = new HashSet<>();

    // Instance fields
    public final String brand, model, device, manufacturer, product, hardware, board;
    /**
     * Read straight from Build on every construction rather than from the static cache.
     */
    public final String androidVersion;
    public final int sdkVersion;
    /**
     * Not cached; getDeviceType runs on every construction.
     */
    public final String deviceType;
    public final String cpuArch;
    public final int totalCpuCores;
    /**
     * Bytes, or -1 when the total could not be read.
     */
    public final long totalMemory;
    public final long availableMemory;
    public final long totalStorage;
    /**
     * Bytes usable by the app on the data partition, or -1 on failure.
     */
    public final long availableStorage;
    public final boolean hasGooglePlayStore;
    public final boolean hasBrowser;
    public final boolean hasFileManager;
    public final boolean isSystemDateTimeSetAutomatically;
    public final boolean isManageAllFilesSettingsOpenable;
    public final boolean isGmsInstalled;
    public final boolean isGmsEnabled;
    public final boolean isGsfInstalled;
    public final boolean isGsfEnabled;
    public final boolean isVendingEnabled;
    public final boolean isBluetoothEnabled;
    public final boolean isWifiEnabled;
    public final boolean isDefaultHomeApp;
    public final String defaultHomeAppPackageName;
    public final String defaultHomeAppName;
    /**
     * True only when the installer package string equals "com.android.vending"; "" or any other
     * installer gives false.
     */
    public final boolean isInstalledFromGooglePlay;
    public final String installerPackageName;
    public final boolean isDisplayOverOtherAppsEnabled;
    public final boolean isDeveloperModeEnabled;
    public final boolean isUsbDebuggingEnabled;
    public final boolean isWirelessDebuggingEnabled;
    public final boolean isAccessibilityPermissionGranted;
    public final boolean isPackageUsageStatsGranted;
    public final boolean isInstallPackagesGranted;
    public final boolean isDefaultDreamsApp;
    public final String ipAddress;
    public final String androidId;
    public final int screenWidthPx, screenHeightPx, screenDpi, screenRefreshRate;
    public final float screenDensity;
    /**
     * Exact pixel matches in either orientation; any other size, even one close to these, leaves
     * both false.
     */
    public final boolean isFullHD, is4k;

    /**
     * constructor
     * Pass null or an empty list to refresh everything.
     * Pass specific CAT_ constants to limit refresh to only those categories.
     */
    public DeviceInfo(Context context, List<String> categories) {
        // Rejected before any static state is touched, since every probe below reads services or
        // resources through the context.
        if (context == null) {
            PluginLogger.e(TAG, "Context cannot be null in DeviceInfo constructor");
            throw new IllegalArgumentException("CONTEXT CANNOT BE NULL.");
        }

        // Has to run first: it fills the Build and total fields and the declared-permission set
        // that the network and install checks consult through isPermissionDeclaredCached; without
        // it those checks would see an empty set and report false.
        ensureStaticInitialization(context);

        brand = sBrand;
        model = sModel;
        device = sDevice;
        manufacturer = sManufacturer;
        product = sProduct;
        hardware = sHardware;
        board = sBoard;
        cpuArch = sCpuArch;
        totalCpuCores = sTotalCpuCores;
        totalMemory = sTotalMemory;
        totalStorage = sTotalStorage;
        androidVersion = Build.VERSION.RELEASE;
        sdkVersion = Build.VERSION.SDK_INT;
        deviceType = getDeviceType(context);

        // Determine refresh needs
        boolean refreshAll = categories == null || categories.isEmpty();
        // Example: categories = ["storage"] makes refreshAll false and only updateStorage true;
        // display, network, apps and settings are still reloaded if their marker fields show they
        // were never filled, otherwise their cached values are copied.
        boolean updateDisplay = refreshAll || categories.contains(CAT_DISPLAY);
        boolean updateStorage = refreshAll || categories.contains(CAT_STORAGE);
        boolean updateNetwork = refreshAll || categories.contains(CAT_NETWORK);
        boolean updateApps = refreshAll || categories.contains(CAT_APPS);
        boolean updateSettings = refreshAll || categories.contains(CAT_SETTINGS);

        // DISPLAY
        if (updateDisplay || sScreenWidthPx == 0) {
            // Metrics and the refresh rate are read before taking sLock, so no service call is
            // made while the lock is held.
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // 60 is kept when no WindowManager or display is available; a reported rate such as
            // 59.94 becomes 59 through the int cast.
            int refreshRate = 60;
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null) refreshRate = (int) display.getRefreshRate();
            }

            synchronized (sLock) {
                sScreenWidthPx = dm.widthPixels;
                sScreenHeightPx = dm.heightPixels;
                sScreenDpi = dm.densityDpi;
                sScreenDensity = dm.density;
                sScreenRefreshRate = refreshRate;
                // Example: 1080 wide by 1920 high matches the second pair and sets sIsFullHD; 1080
                // by 2400 matches neither pair, so both flags stay false.
                sIsFullHD = (sScreenWidthPx == 1920 && sScreenHeightPx == 1080) || (sScreenWidthPx == 1080 && sScreenHeightPx == 1920);
                sIs4k = (sScreenWidthPx == 3840 && sScreenHeightPx == 2160) || (sScreenWidthPx == 2160 && sScreenHeightPx == 3840);
            }
        }

        // Always assign from static cache which is guaranteed to be populated
        screenWidthPx = sScreenWidthPx;
        screenHeightPx = sScreenHeightPx;
        screenDpi = sScreenDpi;
        screenDensity = sScreenDensity;
        screenRefreshRate = sScreenRefreshRate;
        isFullHD = sIsFullHD;
        is4k = sIs4k;

        // STORAGE (dynamic / recyclable)
        if (updateStorage || sAvailableMemory == 0) {
            // Both values are probed outside the lock and then stored together, so the two fields
            // always come from the same refresh.
            long mem = getAvailableMemory(context);
            long storage = getAvailableStorage();
            synchronized (sLock) {
                sAvailableMemory = mem;
                sAvailableStorage = storage;
            }
        }
        availableMemory = sAvailableMemory;
        availableStorage = sAvailableStorage;

        // NETWORK
        if (updateNetwork || sIpAddress == null) {
            String ip = getIpAddress(context);
            // Each radio flag is reported false without probing when its permission is absent from
            // the manifest; the Wi-Fi check depends on ACCESS_NETWORK_STATE, the same permission
            // getIpAddress looks for.
            boolean bt = isPermissionDeclaredCached(Manifest.permission.BLUETOOTH) && isBluetoothEnabled(context);
            boolean wifi = isPermissionDeclaredCached(Manifest.permission.ACCESS_NETWORK_STATE) && isWifiEnabled(context);
            synchronized (sLock) {
                sIpAddress = ip;
                sIsBluetoothEnabled = bt;
                sIsWifiEnabled = wifi;
            }
        }
        ipAddress = sIpAddress;
        isBluetoothEnabled = sIsBluetoothEnabled;
        isWifiEnabled = sIsWifiEnabled;

        // APPS / PACKAGES
        if (updateApps || sInstallerPackageName == null) {
            // Presence uses getPackageInfo through isPackageInstalled, while the enabled flags
            // come from getApplicationInfo through getPackageStatus, so each of the three packages
            // is looked up twice.
            boolean vending = isPackageInstalled(context, "com.android.vending");
            boolean browser = isBrowserInstalled(context);
            boolean fileMgr = isFileManagerInstalled(context);
            boolean gms = isPackageInstalled(context, "com.google.android.gms");
            boolean gsf = isPackageInstalled(context, "com.google.android.gsf");
            PackageStatus vendingStatus = getPackageStatus(context, "com.android.vending");
            PackageStatus gmsStatus = getPackageStatus(context, "com.google.android.gms");
            PackageStatus gsfStatus = getPackageStatus(context, "com.google.android.gsf");

            boolean isHome = isDefaultHomeApp(context);
            // Both stay "" when no home activity resolves or it carries no activityInfo.
            String homePkg = "", homeName = "";
            ResolveInfo homeRI = getDefaultHomeLauncherInfo(context);
            if (homeRI != null && homeRI.activityInfo != null) {
                homePkg = homeRI.activityInfo.packageName;
                PackageManager pm = context.getPackageManager();
                // The label is read from the application's info; if that lookup throws, the
                // resolved activity's own label is used instead.
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(homeRI.activityInfo.packageName, 0);
                    CharSequence lbl = pm.getApplicationLabel(ai);
                    homeName = lbl != null ? lbl.toString() : "";
                } catch (Exception e) {
                    CharSequence lbl = homeRI.loadLabel(pm);
                    homeName = lbl != null ? lbl.toString() : "";
                }
            }
            String installer = getInstallerPackageName(context);
            // Constant-first equals keeps this from throwing; the installer is never null here
            // anyway, because getInstallerPackageName maps null to "".
            boolean fromPlay = "com.android.vending".equals(installer);

            synchronized (sLock) {
                sHasGooglePlayStore = vending;
                sHasBrowser = browser;
                sHasFileManager = fileMgr;
                sIsGmsInstalled = gms;
                sIsGsfInstalled = gsf;
                sIsVendingEnabled = vendingStatus.isEnabled;
                sIsGmsEnabled = gmsStatus.isEnabled;
                sIsGsfEnabled = gsfStatus.isEnabled;

                sIsDefaultHomeApp = isHome;
                sDefaultHomeAppPackageName = homePkg;
                sDefaultHomeAppName = homeName;
                sInstallerPackageName = installer;
                sIsInstalledFromGooglePlay = fromPlay;
            }
        }
        hasGooglePlayStore = sHasGooglePlayStore;
        hasBrowser = sHasBrowser;
        hasFileManager = sHasFileManager;
        isGmsInstalled = sIsGmsInstalled;
        isGmsEnabled = sIsGmsEnabled;
        isGsfInstalled = sIsGsfInstalled;
        isGsfEnabled = sIsGsfEnabled;
        isVendingEnabled = sIsVendingEnabled;
        isDefaultHomeApp = sIsDefaultHomeApp;
        defaultHomeAppPackageName = sDefaultHomeAppPackageName;
        defaultHomeAppName = sDefaultHomeAppName;
        isInstalledFromGooglePlay = sIsInstalledFromGooglePlay;
        installerPackageName = sInstallerPackageName;

        // SETTINGS
        if (updateSettings || sAndroidId == null) {
            // All settings probes run before the lock is taken; only their results are written
            // under sLock.
            boolean autoTime = isSystemDateTimeSetAutomatically(context);
            boolean manageFiles = isManageAllFilesSettingsOpenable(context);
            boolean overlay = isDisplayOverOtherAppsEnabled(context);
            boolean devMode = isDeveloperModeEnabled(context);
            boolean usb = isUsbDebuggingEnabled(context);
            boolean wifiAdb = isWirelessDebuggingEnabled(context);
            boolean accessibility = isAccessibilityPermissionGranted(context);
            boolean usage = isPackageUsageStatsGranted(context);
            boolean install = isInstallPackagesGranted(context);
            boolean screensaver = Misc.isDefaultDreamsApp(context);
            // Read last; when this lookup yields null, sAndroidId stays null and the whole
            // settings group is probed again on the next construction.
            String id = getAndroidId(context);

            synchronized (sLock) {
                sIsSystemDateTimeSetAutomatically = autoTime;
                sIsManageAllFilesSettingsOpenable = manageFiles;
                sIsDisplayOverOtherAppsEnabled = overlay;
                sIsDeveloperModeEnabled = devMode;
                sIsUsbDebuggingEnabled = usb;
                sIsWirelessDebuggingEnabled = wifiAdb;
                sIsAccessibilityPermissionGranted = accessibility;
                sIsPackageUsageStatsGranted = usage;
                sIsInstallPackagesGranted = install;
                sIsDefaultDreamsApp = screensaver;
                sAndroidId = id;
            }
        }
        isSystemDateTimeSetAutomatically = sIsSystemDateTimeSetAutomatically;
        isManageAllFilesSettingsOpenable = sIsManageAllFilesSettingsOpenable;
        isDisplayOverOtherAppsEnabled = sIsDisplayOverOtherAppsEnabled;
        isDeveloperModeEnabled = sIsDeveloperModeEnabled;
        isUsbDebuggingEnabled = sIsUsbDebuggingEnabled;
        isWirelessDebuggingEnabled = sIsWirelessDebuggingEnabled;
        isAccessibilityPermissionGranted = sIsAccessibilityPermissionGranted;
        isPackageUsageStatsGranted = sIsPackageUsageStatsGranted;
        isInstallPackagesGranted = sIsInstallPackagesGranted;
        isDefaultDreamsApp = sIsDefaultDreamsApp;
        androidId = sAndroidId;
    }

    // Run once per app/session entirely in static context
    private static void ensureStaticInitialization(Context context) {
        // The check and the assignments share one lock, so concurrent first constructions
        // initialize exactly once; later calls take the lock, see sInitialized and return.
        synchronized (sLock) {
            if (!sInitialized) {
                sBrand = Build.BRAND;
                sModel = Build.MODEL;
                sDevice = Build.DEVICE;
                sManufacturer = Build.MANUFACTURER;
                sProduct = Build.PRODUCT;
                sHardware = Build.HARDWARE;
                sBoard = Build.BOARD;
                sCpuArch = getCpuArch();
                // Processor count seen by the runtime at first construction, kept for the rest of
                // the process.
                sTotalCpuCores = Runtime.getRuntime().availableProcessors();

                // Total memory becomes -1 when the ActivityManager is missing or getMemoryInfo
                // throws.
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                if (am != null) {
                    try {
                        am.getMemoryInfo(mi);
                        sTotalMemory = mi.totalMem;
                    } catch (Exception ignored) {
                        sTotalMemory = -1;
                    }
                } else {
                    sTotalMemory = -1;
                }

                try {
                    File dir = Environment.getDataDirectory();
                    if (dir != null) {
                        StatFs stat = new StatFs(dir.getPath());
                        // Total bytes are block size times block count; for example, 4096-byte
                        // blocks times 30,000,000 blocks gives 122,880,000,000 bytes.
                        sTotalStorage = stat.getBlockSizeLong() * stat.getBlockCountLong();
                    } else {
                        sTotalStorage = -1;
                    }
                } catch (Exception ignored) {
                    sTotalStorage = -1;
                }

                try {
                    PackageManager pm = context.getPackageManager();
                    // Collects the permissions this app requests in its manifest; if the read
                    // fails the set stays empty, so every isPermissionDeclaredCached call returns
                    // false for the rest of the process.
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    if (pi.requestedPermissions != null) {
                        Collections.addAll(sDeclaredPermissions, pi.requestedPermissions);
                    }
                } catch (Exception e) {
                    PluginLogger.e(TAG, "Failed to cache manifest permissions", e);
                }

                // Set even when a step above failed, so -1 totals or an empty permission set are
                // never retried.
                sInitialized = true;
            }
        }
    }

    // Fast, low overhead check for Manifest permissions declared
    private static boolean isPermissionDeclaredCached(String permission) {
        // Plain set lookup with no lock and no service call; false for any permission the app does
        // not request.
        return sDeclaredPermissions.contains(permission);
    }

    // --- Inner private class for caching package status check ---
    private static class PackageStatus {

        final boolean isInstalled, isEnabled;

        /**
         * getPackageStatus builds this with both flags false whenever the package is missing or
         * the lookup fails.
         */
        PackageStatus(boolean isInstalled, boolean isEnabled) {
            this.isInstalled = isInstalled;
            this.isEnabled = isEnabled;
        }
    }
    // -------------------------------------------------------------------------

    // --- Helper Methods ---
    private static long getAvailableMemory(Context context) {
        // Returns MemoryInfo.availMem in bytes, or -1 when the service is missing or the call
        // throws.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            try {
                am.getMemoryInfo(mi);
                return mi.availMem;
            } catch (Exception ignored) {}
        }
        return -1;
    }

    private static long getAvailableStorage() {
        try {
            File dir = Environment.getDataDirectory();
            if (dir == null) return -1;
            StatFs stat = new StatFs(dir.getPath());
            // Uses blocks available to apps, not the raw free count; for example, 4096 bytes times
            // 2,500,000 blocks gives 10,240,000,000 bytes.
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean isSystemDateTimeSetAutomatically(Context context) {
        try {
            // A missing setting reads as the default 0 and so reports false; only the value 1
            // counts as automatic.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking AUTO_TIME setting", e);
            return false;
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Categorize device type using UiModeManager first, falls back to screenLayout
     */
    private static String getDeviceType(Context context) {
        // The UI mode type decides first: television, watch, car and desk map to fixed names, and
        // any other mode falls through to the screen-size check.
        UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiManager != null) {
            try {
                int mode = uiManager.getCurrentModeType();
                switch (mode) {
                    case Configuration.UI_MODE_TYPE_TELEVISION:
                        return "TV";
                    case Configuration.UI_MODE_TYPE_WATCH:
                        return "Watch";
                    case Configuration.UI_MODE_TYPE_CAR:
                        return "Car";
                    case Configuration.UI_MODE_TYPE_DESK:
                        return "Desktop";
                    default:
                        break;
                }
            } catch (Exception e) {
                PluginLogger.e(TAG, "Error getting device type", e);
            }
        }

        // Fallback to screen size
        try {
            // Masks out the size bits of screenLayout; LARGE and XLARGE give "Tablet", while
            // SMALL, NORMAL and UNDEFINED give "Mobile".
            int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Mobile";
        } catch (Exception ignored) {}

        return "Mobile"; // default fallback
    }

    /**
     * Returns the primary ABI name with underscores, or "unknown" on failure.
     */
    private static String getCpuArch() {
        try {
            // Only the first entry of SUPPORTED_ABIS is examined.
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis == null || abis.length == 0) {
                return "unknown";
            }

            String primaryAbi = abis[0].toLowerCase();

            // Example: "arm64-v8a" becomes "arm64_v8a" and "armeabi-v7a" becomes "armeabi_v7a",
            // while "x86_64" is returned as is, underscore and all; any ABI containing "armeabi"
            // maps to the v7a name.
            if (primaryAbi.contains("arm64")) {
                return "arm64_v8a";
            } else if (primaryAbi.contains("armeabi")) {
                return "armeabi_v7a";
            }

            return primaryAbi;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Checks both installation status and enabled status in a single call.
     */
    private static PackageStatus getPackageStatus(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // NameNotFoundException and any other exception both give installed false and enabled
            // false; only the second case is logged.
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0); 
            return new PackageStatus(true, ai.enabled);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageStatus(false, false);
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking package status: " + packageName, e);
            return new PackageStatus(false, false);
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any exception, not only a missing package, is reported as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // True if any app handling the intent also has a launch intent
    private static boolean isLaunchableAppAvailableForIntent(Context context, Intent baseIntent) {
        try {
            final PackageManager pm = context.getPackageManager();
            
            // Check if any activity exists, then check if any of those packages are launchable
            List<ResolveInfo> infos = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : infos) {
                // A handler counts only if its package also has a launcher entry, so the loop
                // stops at the first handling package that getLaunchIntentForPackage can start.
                if (pm.getLaunchIntentForPackage(info.activityInfo.packageName) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking launchable intent", e);
        }
        return false;
    }

    private static boolean isBrowserInstalled(Context context) {
        try {
            Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
            browsable.addCategory(Intent.CATEGORY_BROWSABLE);
            return isLaunchableAppAvailableForIntent(context, browsable);
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking browser", e);
            return false;
        }
    }

    private static boolean isFileManagerInstalled(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type combined with CATEGORY_OPENABLE matches apps that can return openable
            // content for a picker request.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            return isLaunchableAppAvailableForIntent(context, intent);
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking file manager", e);
            return false;
        }
    }

    private static boolean isManageAllFilesSettingsOpenable(Context context) {
        // The all-files-access settings action exists from API 30 (R); older versions always
        // report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // Non-null means some activity accepts this action with this app's package URI.
                return intent.resolveActivity(context.getPackageManager()) != null;
            } catch (Exception e) {
                PluginLogger.e(TAG, "Error checking MANAGE_ALL_FILES", e);
            }
        }
        return false;
    }

    private static boolean isBluetoothEnabled(Context context) {
        // A device without a Bluetooth adapter reports false without probing.
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) return false;
        try {
            return ba.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isWifiEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        try {
            // Reports false when there is no active network or its capabilities cannot be read.
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking network connectivity", e);
            return false;
        }
    }

    private static boolean isDefaultHomeApp(Context context) {
        // From API 29 (Q) the home role is asked first when it is available; if it is unavailable
        // or the call throws, the code falls back to resolving the HOME intent and comparing its
        // package with this app's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager rm = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return rm.isRoleHeld(RoleManager.ROLE_HOME);
                }
            } catch (Exception e) {
                PluginLogger.e(TAG, "Error checking RoleManager", e);
            }
        }
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = context.getPackageManager().resolveActivity(home, 0);
            if (ri != null && ri.activityInfo != null) {
                return context.getPackageName().equals(ri.activityInfo.packageName);
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking default home app", e);
        }
        return false;
    }

    private static ResolveInfo getDefaultHomeLauncherInfo(Context context) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // May return null when nothing resolves; the constructor checks both the result and
            // its activityInfo.
            return context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error getting default home launcher info", e);
            return null;
        }
    }

    private static boolean isDisplayOverOtherAppsEnabled(Context context) {
        try {
            // Returns early when the platform check already allows overlays; otherwise the app-op
            // for system alert windows is consulted.
            if (Settings.canDrawOverlays(context)) return true;
            AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (aom != null) {
                int mode = aom.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    android.os.Process.myUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            }
            return true;
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking overlay permission", e);
        }
        return false;
    }

    private static String getInstallerPackageName(Context context) {
        try {
            // A null installer is mapped to "", which also keeps the apps-group marker non-null
            // after the first load.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null ? installer : "";
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking installer package name", e);
            return "";
        }
    }

    private static boolean isDeveloperModeEnabled(Context context) {
        try {
            // The value 1 means developer options are on; a missing entry defaults to 0.
            return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking developer mode setting", e);
            return false;
        }
    }

    private static boolean isUsbDebuggingEnabled(Context context) {
        try {
            // ADB_ENABLED is 1 while USB debugging is on; a missing entry defaults to 0.
            return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking USB debugging setting", e);
            return false;
        }
    }

    private static boolean isWirelessDebuggingEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Read by its raw key only from API 30 (R); older versions always report false.
                return Settings.Global.getInt(context.getContentResolver(),
                    "adb_wifi_enabled", 0) == 1;
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking wireless debugging setting", e);
        }
        return false;
    }

    private static boolean isAccessibilityPermissionGranted(Context context) {
        try {
            String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServices != null) {
                // The setting holds flattened component names joined by ':'; for example
                // "com.example.app/.MyService:other.pkg/.Svc" is split into two entries, and the
                // result is true if either entry's package equals this app's package.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(enabledServices);
                while (splitter.hasNext()) {
                    String next = splitter.next();
                    ComponentName cn = ComponentName.unflattenFromString(next);
                    if (cn != null && cn.getPackageName().equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking accessibility permission", e);
        }
        return false;
    }

    private static boolean isPackageUsageStatsGranted(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and errors all
            // report false.
            int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.getPackageName()
            );
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR CHECKING USAGE STATS PERMISSION.", e);
            return false;
        }
    }

    private static boolean isInstallPackagesGranted(Context context) {
        // Reports false without any system call unless REQUEST_INSTALL_PACKAGES is declared; API
        // 26 (O) and later ask PackageManager, older versions read INSTALL_NON_MARKET_APPS.
        if (!isPermissionDeclaredCached(Manifest.permission.REQUEST_INSTALL_PACKAGES)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            return pm.canRequestPackageInstalls();
        } else {
            try {
                return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
            } catch (Exception e) {
                PluginLogger.e(TAG, "ERROR CHECKING INSTALL PACKAGES SETTING.", e);
            }
        }
        return false;
    }

    private static String getIpAddress(Context context) {
        // Use the cached version which is cheap
        if (!isPermissionDeclaredCached(Manifest.permission.ACCESS_NETWORK_STATE)) {
            PluginLogger.w(TAG, "ANDROID.PERMISSION.ACCESS_NETWORK_STATE NOT DECLARED. SKIPPING CONNECTIVITYMANAGER IP CHECK.");
            return getIpFromNetworkInterfaces();
        }
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager returns the placeholder address at once, without
            // trying the interface scan.
            if (cm == null) return "0.0.0.0";

            Network network = cm.getActiveNetwork();
            if (network == null) return getIpFromNetworkInterfaces();

            LinkProperties props = cm.getLinkProperties(network);
            if (props == null) return getIpFromNetworkInterfaces();

            for (LinkAddress la : props.getLinkAddresses()) {
                InetAddress address = la.getAddress();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {}

        return getIpFromNetworkInterfaces();
    }

    private static String getIpFromNetworkInterfaces() {
        try {
            java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                // Loopback and down interfaces are skipped; interfaces are visited in enumeration
                // order, so the first one holding a non-loopback IPv4 address wins.
                if (intf.isLoopback() || !intf.isUp()) continue;
                java.util.Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR GETTING IP FROM NETWORK INTERFACES.", e);
        }
        return "0.0.0.0";
    }

    private static String getAndroidId(Context context) {
        try {
            // Any exception is logged and mapped to "".
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR GETTING ANDROID ID.", e);
            return "";
        }
    }

    /**
     * Converts all device info to a JSObject
     */
    public JSObject toJSObject() {
        // Keys mostly repeat the field names; numbers go in as int, long or float, and all values
        // come from this instance's fields, not the static cache.
        JSObject info = new JSObject();

        info.put("brand", brand);
        info.put("model", model);
        info.put("device", device);
        info.put("manufacturer", manufacturer);
        info.put("product", product);
        info.put("hardware", hardware);
        info.put("board", board);

        info.put("androidVersion", androidVersion);
        info.put("sdkVersion", sdkVersion);
        info.put("deviceType", deviceType);

        info.put("cpuArch", cpuArch);
        info.put("totalCpuCores", totalCpuCores);

        info.put("totalMemory", totalMemory);
        info.put("availableMemory", availableMemory);
        info.put("totalStorage", totalStorage);
        info.put("availableStorage", availableStorage);

        info.put("hasBrowser", hasBrowser);
        info.put("hasFileManager", hasFileManager);
        info.put("isSystemDateTimeSetAutomatically", isSystemDateTimeSetAutomatically);
        info.put("isManageAllFilesSettingsOpenable", isManageAllFilesSettingsOpenable);

        // hasGooglePlayStore is exposed under the key "isVendingInstalled", next to the enabled
        // flag of the same package.
        info.put("isVendingInstalled", hasGooglePlayStore);
        info.put("isVendingEnabled", isVendingEnabled);

        info.put("isGmsInstalled", isGmsInstalled);
        info.put("isGmsEnabled", isGmsEnabled);

        info.put("isGsfInstalled", isGsfInstalled);
        info.put("isGsfEnabled", isGsfEnabled);

        info.put("isBluetoothEnabled", isBluetoothEnabled);
        info.put("isWifiEnabled", isWifiEnabled);

        info.put("isDefaultHomeApp", isDefaultHomeApp);
        info.put("defaultHomeAppPackageName", defaultHomeAppPackageName);
        info.put("defaultHomeAppName", defaultHomeAppName);

        info.put("isDisplayOverOtherAppsEnabled", isDisplayOverOtherAppsEnabled);
        info.put("isInstalledFromGooglePlay", isInstalledFromGooglePlay);
        info.put("installerPackageName", installerPackageName);

        info.put("isDeveloperModeEnabled", isDeveloperModeEnabled);
        info.put("isUsbDebuggingEnabled", isUsbDebuggingEnabled);
        info.put("isWirelessDebuggingEnabled", isWirelessDebuggingEnabled);

        info.put("isAccessibilityPermissionGranted", isAccessibilityPermissionGranted);
        info.put("isPackageUsageStatsGranted", isPackageUsageStatsGranted);
        info.put("isInstallPackagesGranted", isInstallPackagesGranted);
        
        info.put("isDefaultDreamsApp", isDefaultDreamsApp);

        info.put("ipAddress", ipAddress);

        info.put("androidId", androidId);

        // Screen values are the ones copied at construction, even if the static cache was
        // refreshed by a later instance.
        info.put("screenWidthPx", screenWidthPx);
        info.put("screenHeightPx", screenHeightPx);
        info.put("screenDpi", screenDpi);
        info.put("screenDensity", screenDensity);
        info.put("isFullHD", isFullHD);
        info.put("is4k", is4k);
        info.put("screenRefreshRate", screenRefreshRate);

        return info;
    }
}
