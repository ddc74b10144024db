/*
 * Takes a one-time snapshot of the device when constructed: build identifiers, OS release and SDK
 * level, a form-factor label, the primary ABI, RAM and data-partition sizes, and whether certain
 * apps are present. The constructor fills every public final field by calling the private static
 * helpers, so the object cannot change afterward. Memory and storage readings come back through
 * the small MemoryInfo and StorageInfo holders so that one helper can return two values.
 * toJSObject then copies each field into a Capacitor JSObject under a key equal to the field name.
 */
package com.sytebex.plugins.essentials;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.getcapacitor.JSObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.List;

/**
 * A class to gather and store device information.
 */
public class DeviceInfo {
    // Device Hardware
    public final String brand;
    public final String model;
    public final String device;
    public final String manufacturer;
    public final String product;
    public final String hardware;
    public final String board;

    // Android Information
    public final String androidVersion;
    public final int sdkVersion;
    /**
     * One of TV, Watch, Car, Desktop, Tablet or Mobile, as chosen by getDeviceType.
     */
    public final String deviceType;
    /**
     * First entry of Build.SUPPORTED_ABIS, or "unknown" when that array is null or empty.
     */
    public final String cpuArch;

    // Memory and Storage
    public final long totalMemory;
    /**
     * RAM values in bytes from ActivityManager, or -1 for both when that service is unavailable.
     */
    public final long availableMemory;
    /**
     * Data-partition values in bytes, computed as block count times block size, or -1 for both
     * when the data directory is null.
     */
    public final long totalStorage;
    public final long availableStorage;

    // Installed Components
    public final boolean hasGooglePlayStore;
    /**
     * True only when GoogleApiAvailability reports SUCCESS, not merely when the services package
     * exists.
     */
    public final boolean hasGooglePlayServices;
    /**
     * These two are true only if some app that handles the probe intent also has a launcher entry.
     */
    public final boolean hasBrowser;
    public final boolean hasFileManager;

    /**
     * Constructor for the DeviceInfo class.
     * Throws an IllegalArgumentException if the context is null.
     * @param context The application context.
     */
    public DeviceInfo(Context context) {
        // Checked first because every helper below dereferences the context.
        if (context == null) {
            throw new IllegalArgumentException("CONTEXT CANNOT BE NULL.");
        }

        // Initialize final fields. The compiler guarantees these will be assigned a value.
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.device = Build.DEVICE;
        this.manufacturer = Build.MANUFACTURER;
        this.product = Build.PRODUCT;
        this.hardware = Build.HARDWARE;
        this.board = Build.BOARD;
        this.androidVersion = Build.VERSION.RELEASE;
        this.sdkVersion = Build.VERSION.SDK_INT;

        // The helpers are static and independent, so the order of these calls does not change any
        // result.
        this.deviceType = getDeviceType(context);
        this.cpuArch = getCpuArch();

        // The holder is unpacked into two final fields and not kept.
        MemoryInfo memoryInfo = getMemoryInfo(context);
        this.totalMemory = memoryInfo.totalMemory;
        this.availableMemory = memoryInfo.availableMemory;

        StorageInfo storageInfo = getStorageInfo();
        this.totalStorage = storageInfo.totalStorage;
        this.availableStorage = storageInfo.availableStorage;

        this.hasGooglePlayStore = isGooglePlayStoreInstalled(context);
        this.hasGooglePlayServices = isGooglePlayServicesAvailable(context);
        this.hasBrowser = isBrowserInstalled(context);
        this.hasFileManager = isFileManagerInstalled(context);
    }

    // --- Static Helper Methods ---

    /**
     * Determines the device type (Mobile, Tablet, TV, Watch, Car, Desktop).
     */
    private static String getDeviceType(Context context) {
        // Explicit UI modes take priority over screen size; UI_MODE_TYPE_NORMAL, any unlisted mode
        // and a null manager all fall through to the size check.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null) {
            int uiMode = uiModeManager.getCurrentModeType();
            switch (uiMode) {
                case Configuration.UI_MODE_TYPE_TELEVISION:
                    return "TV";
                case Configuration.UI_MODE_TYPE_WATCH:
                    return "Watch";
                case Configuration.UI_MODE_TYPE_CAR:
                    return "Car";
                case Configuration.UI_MODE_TYPE_DESK:
                    return "Desktop";
            }
        }
        // If not a specific UI mode, determine by screen size.
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits, so SMALL, NORMAL or UNDEFINED give Mobile while LARGE
        // and XLARGE, numerically at least LARGE, give Tablet.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "Tablet" : "Mobile";
    }

    private static String getCpuArch() {
        // ABIs are listed in preference order, so index 0 is the primary one, for example
        // arm64-v8a.
        String[] abis = Build.SUPPORTED_ABIS;
        return (abis != null && abis.length > 0) ? abis[0] : "unknown";
    }

    private static MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            // getMemoryInfo fills mi in place with total RAM and the amount currently available.
            activityManager.getMemoryInfo(mi);
            return new MemoryInfo(mi.totalMem, mi.availMem);
        }
        // -1 marks both values as unknown, so callers can tell them apart from a real zero.
        return new MemoryInfo(-1, -1);
    }

    private static StorageInfo getStorageInfo() {
        File path = Environment.getDataDirectory();
        if (path == null) {
            return new StorageInfo(-1, -1);
        }
        StatFs stat = new StatFs(path.getPath());
        // The multiplication below is done in long; for example 4096-byte blocks times 15,000,000
        // blocks gives 61,440,000,000 bytes, far beyond the int range.
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // Available blocks are those usable by apps, which can be fewer than the total free
        // blocks.
        long availableBlocks = stat.getAvailableBlocksLong();
        return new StorageInfo(totalBlocks * blockSize, availableBlocks * blockSize);
    }

    private static boolean isGooglePlayStoreInstalled(Context context) {
        try {
            // Flags of 0 request no extra details; only whether the lookup throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any other code, such as missing, outdated or disabled services, yields false.
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * This helper method checks for a "launchable" app by resolving the provided intent
     * and then checking whether any of the matching packages has a launcher entry.
     */
    private static boolean isLaunchableAppAvailableForIntent(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        // First, find all app activities that can handle the given intent.
        List<ResolveInfo> matchingApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Next, iterate through the list to see if any of them have a launchable activity.
        for (ResolveInfo app : matchingApps) {
            String packageName = app.activityInfo.packageName;
            // A null launch intent means the package has no launcher activity, so the loop moves
            // on to the next match; an empty match list falls straight through to false.
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

            // If we find at least one app that has a main launch entry, we can return true.
            if (launchIntent != null) {
                return true;
            }
        }

        // If the loop completes without finding any launchable activities, return false.
        return false;
    }

    private static boolean isBrowserInstalled(Context context) {
        return isLaunchableAppAvailableForIntent(context, new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }

    private static boolean isFileManagerInstalled(Context context) {
        return isLaunchableAppAvailableForIntent(context, new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE));
    }

    /**
     * Converts all collected information to a JSObject.
     */
    public JSObject toJSObject() {
        // The -1 markers for memory or storage are passed through unchanged, so the caller must
        // treat negative sizes as unknown.
        JSObject ret = new JSObject();
        ret.put("brand", brand);
        ret.put("model", model);
        ret.put("device", device);
        ret.put("manufacturer", manufacturer);
        ret.put("product", product);
        ret.put("hardware", hardware);
        ret.put("board", board);
        ret.put("androidVersion", androidVersion);
        ret.put("sdkVersion", sdkVersion);
        ret.put("deviceType", deviceType);
        ret.put("cpuArch", cpuArch);
        ret.put("totalMemory", totalMemory);
        ret.put("availableMemory", availableMemory);
        ret.put("totalStorage", totalStorage);
        ret.put("availableStorage", availableStorage);
        ret.put("hasGooglePlayStore", hasGooglePlayStore);
        ret.put("hasGooglePlayServices", hasGooglePlayServices);
        ret.put("hasBrowser", hasBrowser);
        ret.put("hasFileManager", hasFileManager);
        return ret;
    }

    // --- Helper Classes (simple data holders) ---

    private static class MemoryInfo {
        final long totalMemory;
        final long availableMemory;
        MemoryInfo(long total, long available) {
            this.totalMemory = total;
            this.availableMemory = available;
        }
    }

    private static class StorageInfo {
        final long totalStorage;
        final long availableStorage;
        StorageInfo(long total, long available) {
            this.totalStorage = total;
            this.availableStorage = available;
        }
    }
}
