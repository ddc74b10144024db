package com.sytebex.plugins.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * Manages permissions for user interactions, such as enabling the installation
 * of apps from unknown sources.
 */
public class PermissionManager {

    /**
     * Tag for logging purposes.
     */
    private static final String TAG = "CustomLog.PermissionManager";

    /**
     * The application context used for checking permissions.
     */
    private final Context context;
    /**
     * The activity context used for initiating user interactions with system settings.
     */
    private final Activity activity;

    /**
     * Constructs a new PermissionManager.
     *
     * @param context The Android context, used for all permission checks.
     * @param activity The Android activity, used for launching interactive settings screens.
     */
    public PermissionManager(final Context context, final Activity activity) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        this.context = context;
        this.activity = activity;
    }

    /**
     * Checks if the app has the capability to install packages from unknown sources.
     * This check is only performed on Android O (API 26) and above.
     *
     * @return {@code true} if the app can install from unknown sources, {@code false} otherwise.
     */
    public boolean checkManageUnknownAppSourcesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the activity's package manager, while the other checks in this class go through
            // context.
            return activity.getPackageManager().canRequestPackageInstalls();
        } else {
            // Before API 26 the install permission was a global setting rather than per app, so
            // true is returned without checking.
            return true; // Not required on older versions.
        }
    }

    /**
     * Opens the system settings screen where the user can enable installing from unknown sources for this app.
     *
     * @throws Exception if the settings screen cannot be started.
     */
    public void openManageUnknownAppSourcesSettings() throws Exception {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Checking resolveActivity first avoids ActivityNotFoundException on devices whose
            // settings app lacks this screen.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivity(intent);
                PluginLogger.d(TAG + ".openManageUnknownAppSourcesSettings", "Settings activity started successfully");
                return;
            }

            // Fallback Logic
            PluginLogger.w(TAG + ".openManageUnknownAppSourcesSettings", "Unknown app sources settings not available, falling back to app settings");

            Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallbackIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (activity.getPackageManager().resolveActivity(fallbackIntent, 0) != null) {
                activity.startActivity(fallbackIntent);
                PluginLogger.d(TAG + ".openManageUnknownAppSourcesSettings", "Fallback app details settings activity started successfully");
            } else {
                throw new Exception("FAILED TO OPEN SETTINGS: NEITHER 'UNKNOWN APP SOURCES' NOR THE APP'S SPECIFIC SETTINGS PAGE COULD BE OPENED ON THIS DEVICE.");
            }
        } catch (Exception e) {
            // Every failure, including the "neither screen" exception above, is wrapped again
            // here, so callers see the message nested under this prefix.
            throw new Exception("AN UNEXPECTED ERROR OCCURRED WHILE TRYING TO OPEN THE SYSTEM SETTINGS. REASON: " + e.getMessage(), e);
        }
    }

    /**
     * Checks if the app has the MANAGE_EXTERNAL_STORAGE permission.
     * This check is only performed on Android R (API 30) and above.
     *
     * @return {@code true} if the app has permission, {@code false} otherwise.
     */
    public boolean checkManageAllFilesAccessPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            // Below API 30 there is no all-files access permission, so it is reported as granted.
            return true;
        }
    }

    /**
     * Checks if the system "MANAGE_ALL_FILES_ACCESS" settings page can be opened.
     *
     * @return {@code true} if the settings activity is resolvable, {@code false} otherwise.
     */
    public boolean isManageAllFilesSettingsOpenable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            return context.getPackageManager().resolveActivity(intent, 0) != null;
        }
        // Returns false below API 30, even though the check method reports the permission as
        // granted there.
        return false;
    }

    /**
     * Opens the system settings screen for "All files access".
     *
     * @throws Exception if the intent cannot be resolved or started.
     */
    public void openManageAllFilesAccessPermission() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                    PluginLogger.d(TAG + ".openManageAllFilesAccessPermission", "Settings activity started successfully");
                } else {
                    throw new Exception("FAILED TO OPEN 'ALL FILES ACCESS' SETTINGS: THIS OPTION IS NOT AVAILABLE ON YOUR DEVICE.");
                }
            } catch (Exception e) {
                throw new Exception("AN UNEXPECTED ERROR OCCURRED WHILE TRYING TO OPEN 'ALL FILES ACCESS' SETTINGS. REASON: " + e.getMessage(), e);
            }
        } else {
            PluginLogger.d(TAG + ".openManageAllFilesAccessPermission", "Not required on this Android version, resolving as successful");
        }
    }

    /**
     * Opens the app's settings screen within the device's settings.
     */
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the other openers, this neither checks resolution nor catches errors, so a
        // missing settings screen throws to the caller.
        context.startActivity(intent);
    }
}
