package com.sytebex.plugins.essentials.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;

/**
 * Utility class for miscellaneous Android system operations.
 * 
 * This class provides various helper methods for common system-level operations
 * such as opening settings screens, retrieving device information, keeping the screen on
 * and handling screensaver preferences.
 */
public class Misc {
    /** Logger tag for filtering log messages related to this class */
    private static final String TAG = "CustomLog.EssentialsPlugin.Misc";
    private static final int WEBVIEW_RERENDER_DELAY_MS = 100; // Configurable delay in milliseconds

    /**
     * Every settings method checks this for null inside its executor task and rejects the call
     * there, so a null context never fails at construction.
     */
    private final Context context;
    private final Activity activity;
    /**
     * Runs the settings launchers and device-info gathering off the calling thread. The
     * screen-flag and WebView methods use the activity's UI thread instead.
     */
    private final ExecutorService executor;

    /**
     * Constructor for Misc class.
     *
     * @param context The application context.
     * @param activity The main activity instance.
     * @param executor The executor service for background tasks.
     */
    public Misc(Context context, Activity activity, ExecutorService executor) {
        this.context = context;
        this.activity = activity;
        this.executor = executor;
    }

    /**
     * Opens system settings for this application.
     * 
     * <p>This method launches the Android system settings screen for the current application,
     * allowing users to view and modify application-specific settings such as permissions,
     * storage usage, and more.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openSettings", "openSettings called");
        // Work runs on the executor, so the call is settled asynchronously. Each path calls
        // resolve or reject exactly once.
        executor.execute(() -> {
            try {
                if (context == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                    return;
                }
                
                // The "package" URI from this app's own package name targets this app's detail
                // page rather than a list of all apps.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // Without this flag, starting an activity from a non-Activity context throws
                // instead of opening the screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Required to start activity from a non-Activity context
                context.startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openSettings", "Error opening application settings", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_app_settings", e);
            }
        });
    }

    /**
     * Opens the general Android settings app.
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openAndroidSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openAndroidSettings", "openAndroidSettings called");
        executor.execute(() -> {
            try {
                if (context == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                    return;
                }

                // This is the same general settings screen that the other methods use as their
                // last fallback.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openAndroidSettings", "Error opening Android settings", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_android_settings", e);
            }
        });
    }

    /**
     * Opens the system's accessibility settings.
     * 
     * <p>This method checks the Android OS version and attempts to open
     * the general accessibility/settings screen according to the Android version.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openAccessibilitySettings(PluginCall call) {
        PluginLogger.d(TAG + ".openAccessibilitySettings", "openAccessibilitySettings called");
        executor.execute(() -> {
            // This check sits outside any try block. Any exception before the first try would
            // escape the task without settling the call.
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }

            JSObject result = new JSObject();
            PackageManager packageManager = context.getPackageManager();

            // On API 30 and below this skips the accessibility screen entirely and opens general
            // settings. The "opened" value then reports "general_settings_android_11_below" so the
            // caller can tell the paths apart.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { // Android 11 or lower
                PluginLogger.d(TAG + ".openAccessibilitySettings", "Android 11 or below detected. " +
                        "Opening general settings directly.");
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    result.put("opened", "general_settings_android_11_below");
                    call.resolve(result);
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".openAccessibilitySettings", 
                        "Failed to open general settings on Android 11 or below.", e);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_accessibility_settings_fallback", e);
                }
                // Without this return, a successful launch here would fall through into the
                // Android 12+ path and resolve the call a second time.
                return;
            } 
            // Android 12 or above
            PluginLogger.d(TAG + ".openAccessibilitySettings", "Android 12 or above detected. " +
                "Attempting to open accessibility settings.");

            try {
                Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This resolves the target before starting it, so a missing screen is detected
                // without relying on startActivity throwing.
                ResolveInfo resolveInfo = packageManager.resolveActivity(accessibilityIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Check if the resolved activity is exported and not the resolver activity
                boolean isExported = resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported;
                // A match counts as the system disambiguation dialog only when it comes from the
                // "android" package and its class name contains ResolverActivity or
                // ChooserActivity. A picker shown instead of the screen is treated as unavailable.
                boolean isResolverPresent = isExported && "android".equals(resolveInfo.activityInfo.packageName) && 
                        (resolveInfo.activityInfo.name.contains("ResolverActivity") || resolveInfo.activityInfo.name.contains("ChooserActivity"));
                // The target must be exported and not the picker. Any other outcome, including a
                // null resolve result, drops to the general settings fallback below.
                if (isExported && !isResolverPresent) {
                    context.startActivity(accessibilityIntent);
                    result.put("opened", "accessibility_settings");
                    call.resolve(result);
                    return;
                } else {
                    PluginLogger.w(TAG + ".openAccessibilitySettings", 
                        "Accessibility settings not available. Falling back to general settings.");
                }
            } catch (Exception e) {
                // An exception here is only logged as a warning. The method still tries general
                // settings and resolves with "general_settings_fallback" if that opens.
                PluginLogger.w(TAG + ".openAccessibilitySettings", 
                    "Failed to open accessibility settings: " + e.getMessage() + ". Falling back to general settings.");
            }

            // Fallback to general settings if we reach here
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result.put("opened", "general_settings_fallback");
                call.resolve(result);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openAccessibilitySettings",
                    "Failed to open general settings as fallback.", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_accessibility_settings_fallback", e);
            }
        });
    }

 
    /**
    * Opens the system's date and time settings screen.
    *
    * <p>This method attempts to launch the Android system settings screen
    * where users can view and modify date and time preferences, including
    * time zone, automatic time synchronization, and 24-hour format settings.
    * If that fails, it falls back to the general settings screen.</p>
    *
    * @param call The Capacitor plugin call that initiated this request
    */
    public void openDateTimeSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openDateTimeSettings", "openDateTimeSettings called");
        executor.execute(() -> {
            // This null check also sits outside the try. The same single-settlement rule holds:
            // one resolve or one reject per call.
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }
            
            try {
                // Primary intent using Settings.ACTION_DATE_SETTINGS
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                // Only the primary launch failing leads here. Both outcomes resolve with no
                // payload, so the caller cannot tell which screen opened.
                PluginLogger.w(TAG + ".openDateTimeSettings", 
                    "Error opening date settings: " + e.getMessage() + ", attempting fallback");
                    
                try {
                    // Fallback to general settings
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    call.resolve();
                } catch (Exception ex) {
                    PluginLogger.e(TAG + ".openDateTimeSettings", 
                        "Error opening main settings as fallback", ex);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_datetime_settings_fallback", ex);
                }
            }
        });
    }

    /**
     * Opens the system's network settings.
     * 
     * <p>This method attempts to launch the wireless settings screen, then the Wi-Fi screen,
     * and finally the general settings screen, stopping at the first one that opens.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openNetworkSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openNetworkSettings", "openNetworkSettings called");

        // Each intent below is tried in order. The first one that starts resolves the call and
        // stops the loop.
        executor.execute(() -> {
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }

            // Prioritized list of intent actions for accessing network/device settings
            Intent[] intentsToTry = {
                // WIRELESS_SETTINGS: broad access to network/device radio controls.
                new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                
                // WIFI_SETTINGS: the Wi-Fi page.
                new Intent(Settings.ACTION_WIFI_SETTINGS),
                
                // SETTINGS (General): Ultimate fallback. Ensures the user gets to a generic settings hub screen.
                new Intent(Settings.ACTION_SETTINGS)
            };

            // Iterate through and try to start each activity in order of preference
            for (Intent intent : intentsToTry) {
                // The flag is added per attempt, just before each launch, so every intent in the
                // list carries it.
                try {
                    // Always add the NEW_TASK flag when starting an activity from outside an Activity context
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    call.resolve();
                    // Without this return, every remaining intent would also be launched and the
                    // call resolved more than once.
                    return; // Success! Exit the method and stop trying other intents.
                } catch (Exception e) {
                    // Log and continue to the next fallback intent
                    PluginLogger.w(TAG + ".openNetworkSettings", "Failed to launch intent action: " + intent.getAction());
                }
            }
            
            // Final failure: all attempts failed
            PluginLogger.e(TAG + ".openNetworkSettings", "Could not find an activity to open network settings (including fallbacks)");
            // This is reached only when all three launches threw.
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.network_settings_unopenable");
        });
    }

    /**
     * Opens the system's 'Display over other apps' settings screen.
     * 
     * <p>This method attempts to launch the Android settings screen where users can manage 
     * which apps are allowed to display content over other apps. The method includes 
     * fallbacks to the app details screen and the general settings screen if the specific
     * intent cannot be launched.</p>
     * 
     * <p>This functionality is crucial for apps that need to show floating windows or 
     * overlay content (like screensavers, chat bubbles, or floating controls).</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openDisplayOverOtherAppsSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openDisplayOverOtherAppsSettings", "openDisplayOverOtherAppsSettings called");
        executor.execute(() -> {
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }

            // The "opened" key names which of the five screens actually opened. Callers can use it
            // to tell the user what to do next.
            JSObject result = new JSObject();

            // First, try known variants of the overlay settings intent
            try {
                // Attempt 1 carries this app's package URI so the screen can open directly on this
                // app's toggle.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result.put("opened", "overlay_settings");
                call.resolve(result);
                return;
            } catch (Exception e1) {
                // Attempts 2 to 5 are nested in this catch, and each one returns on success. The
                // order is generic overlay screen, then overlay with the package forced to
                // com.android.settings, then app details, then general settings.
                try {
                    PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", 
                        "Specific overlay intent failed: " + e1.getMessage());

                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        result.put("opened", "overlay_settings_generic");
                        call.resolve(result);
                        return;
                    } catch (Exception e2) {
                        PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", 
                            "Generic overlay intent failed: " + e2.getMessage());
                    }

                    try {
                        // Forced attempt with com.android.settings (might help on some vendors)
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        // This pins the intent to that package. Devices where it does not handle
                        // the action throw and continue to app details.
                        intent.setPackage("com.android.settings");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        result.put("opened", "overlay_settings_forced");
                        call.resolve(result);
                        return;
                    } catch (Exception e3) {
                        PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", 
                            "Forced com.android.settings intent failed: " + e3.getMessage());
                    }

                    // Final fallback: open app's detail settings
                    PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", 
                        "All overlay intents failed, falling back to app details");

                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        result.put("opened", "app_details_settings");
                        call.resolve(result);
                        return;
                    } catch (Exception e4) {
                        PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", 
                            "App details fallback failed: " + e4.getMessage());
                    }

                    // Ultimate fallback: system settings
                    PluginLogger.d(TAG + ".openDisplayOverOtherAppsSettings", 
                        "Attempting ultimate fallback to system settings");
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        result.put("opened", "general_settings_fallback");
                        call.resolve(result);
                    } catch (Exception e5) {
                        PluginLogger.e(TAG + ".openDisplayOverOtherAppsSettings", 
                            "Could not find an activity to open any settings screen", e5);
                        call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.overlay_settings_unopenable", e5);
                    }
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".openDisplayOverOtherAppsSettings", "Error opening overlay settings", e);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_overlay_settings", e);
                }
            }
        });
    }

    /**
     * Opens the system's package usage stats settings screen.
     * 
     * <p>This method attempts to launch the Android system settings screen where users can view 
     * and manage app usage statistics. The method includes a fallback to the general settings
     * screen if the specific intent cannot be resolved.</p>
     * 
     * <p>This functionality is crucial for apps that need to display usage statistics for all apps.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openPackageUsageStatsSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openPackageUsageStatsSettings", "openPackageUsageStatsSettings called");
        executor.execute(() -> {
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }
            
            try {
                // This follows the same two-step pattern as the date and developer screens: the
                // specific screen, then general settings. Both resolve with no payload.
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openPackageUsageStatsSettings", 
                    "Error opening usage access settings: " + e.getMessage() + ", attempting fallback");
                    
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    call.resolve();
                } catch (Exception ex) {
                    PluginLogger.e(TAG + ".openPackageUsageStatsSettings", 
                        "Error opening main settings as fallback", ex);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_usage_access_settings_fallback", ex);
                }
            }
        });
    }

    /**
     * Opens the system's developer settings screen.
     * 
     * <p>This method attempts to launch the Android system settings screen where users can access
     * developer options and tools. The method includes a fallback to the general settings screen
     * if the specific intent cannot be resolved.</p>
     * 
     * <p>Developer options provide access to advanced settings and debugging tools that can be
     * useful for development and testing purposes.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openDeveloperSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openDeveloperSettings", "openDeveloperSettings called");
        executor.execute(() -> {
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }
            
            try {
                // Devices where developer options have not been enabled may not open this screen.
                // That case ends in the general settings fallback.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openDeveloperSettings", 
                    "Error opening developer settings: " + e.getMessage() + ", attempting fallback");
                    
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    call.resolve();
                } catch (Exception ex) {
                    PluginLogger.e(TAG + ".openDeveloperSettings", 
                        "Error opening main settings as fallback", ex);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_developer_settings_fallback", ex);
                }
            }
        });
    }

    /**
     * Opens the system's screensaver settings screen.
     * 
     * <p>This method attempts to launch the Android system settings screen where users can select 
     * and configure the screensaver (also known as 'Dreams'). The method falls back to the
     * display settings screen and then to the general settings screen if the specific intent
     * cannot be launched.</p>
     * 
     * <p>Screensavers are applications that activate after a period of device inactivity 
     * and can display content like photos, clocks, or custom animations.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openScreensaverSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openScreensaverSettings", "openScreensaverSettings called");
        executor.execute(() -> {
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }
            
            // There are three levels here: dream settings, then display settings, then general
            // settings. Only the last failure rejects the call.
            try {
                // Attempt to open the Dream (Screensaver) settings directly
                Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
            } catch (Exception e1) {
                PluginLogger.w(TAG + ".openScreensaverSettings", 
                    "Dream settings not found: " + e1.getMessage() + ", attempting fallback to display settings");
                
                try {
                    // Fallback to Display settings
                    Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    call.resolve();
                } catch (Exception e2) {
                    PluginLogger.w(TAG + ".openScreensaverSettings", 
                        "Display settings not found: " + e2.getMessage() + ", attempting fallback to main settings");
                    try {
                        // Inform the user to go manually
                        if (activity != null) {
                            // Toasts must be shown on the UI thread, and this code runs on the
                            // executor. The toast is skipped when there is no activity and is
                            // queued before the launch, so it can appear even if that launch then
                            // fails.
                            activity.runOnUiThread(() -> {
                                Toast.makeText(
                                    context,
                                    "Redirecting to Settings. Please select 'Device Preferences' > 'Screen saver' manually.",
                                    Toast.LENGTH_LONG
                                ).show();
                            });
                        }
                        // Fallback to Main settings
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        call.resolve();
                    } catch (Exception e3) {
                        PluginLogger.e(TAG + ".openScreensaverSettings", 
                            "Error opening main settings as fallback", e3);
                        call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_screensaver_settings_fallback", e3);
                    }
                }
            }
        });
    }

    /**
     * Opens the system's default home app settings screen.
     * 
     * <p>This method attempts to launch the Android settings screen where users can manage
     * which app is set as the default home app. The method uses multiple strategies per SDK version.</p>
     * 
     * <p>For Android P (API 28-): Attempts ACTION_HOME_SETTINGS first, then creates a manual chooser.
     * For Android Q+ (API 29+): Attempts ACTION_HOME_SETTINGS only.</p>
     * <p>Fallback for all versions: Opens application settings via ACTION_APPLICATION_DETAILS_SETTINGS,
     * then the general settings screen.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void openHomeSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openHomeSettings", "openHomeSettings called. SDK: " + Build.VERSION.SDK_INT);
        executor.execute(() -> {
            if (context == null) {
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                return;
            }

            // The "opened" values reported are home_settings, launcher_chooser,
            // app_details_fallback or general_settings_fallback.
            JSObject result = new JSObject();
            PackageManager packageManager = context.getPackageManager();

            // Strategy 1: Try ACTION_HOME_SETTINGS first
            try {
                Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result.put("opened", "home_settings");
                call.resolve(result);
                return;
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openHomeSettings", "ACTION_HOME_SETTINGS failed: " + e.getMessage());
            }

            // Strategy 2: Android P (API 28) and lower - Create manual launcher chooser
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                PluginLogger.d(TAG + ".openHomeSettings", "Android P or lower detected, attempting manual chooser strategy");
                try {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(homeIntent, 0);

                    // With one or zero home apps there is nothing to choose, so the chooser is
                    // skipped. This falls through to app details without an error.
                    if (resolvedActivities.size() > 1) {
                        List<Intent> launcherIntents = new ArrayList<>();
                        for (ResolveInfo info : resolvedActivities) {
                            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                            launcherIntent.addCategory(Intent.CATEGORY_HOME);
                            launcherIntent.setPackage(info.activityInfo.packageName);
                            // An explicit component makes each entry start that exact launcher
                            // activity. This prevents another resolve step.
                            launcherIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                            launcherIntents.add(launcherIntent);
                        }
                        if (!launcherIntents.isEmpty()) {
                            // The first launcher becomes the chooser's target and the rest go in
                            // EXTRA_INITIAL_INTENTS. For example, 3 launchers give 1 target plus 2
                            // extra entries, so all 3 are listed.
                            Intent chooser = Intent.createChooser(launcherIntents.remove(0), "Select Home Launcher");
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, launcherIntents.toArray(new Parcelable[0]));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(chooser);
                            PluginLogger.d(TAG + ".openHomeSettings", "Manual chooser opened successfully");
                            result.put("opened", "launcher_chooser");
                            call.resolve(result);
                            return;
                        }
                    }
                } catch (Exception e) {
                    PluginLogger.w(TAG + ".openHomeSettings", "Failed to create launcher chooser: " + e.getMessage());
                }
            }

            // Strategy 3: Fallback to application details settings
            PluginLogger.d(TAG + ".openHomeSettings", "Attempting ACTION_APPLICATION_DETAILS_SETTINGS");
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                PluginLogger.d(TAG + ".openHomeSettings", "ACTION_APPLICATION_DETAILS_SETTINGS opened");
                result.put("opened", "app_details_fallback");
                call.resolve(result);
                return;
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openHomeSettings", "App details failed: " + e.getMessage());
            }

            // Strategy 4: Ultimate fallback to generic ACTION_SETTINGS
            PluginLogger.d(TAG + ".openHomeSettings", "Attempting generic ACTION_SETTINGS");
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                PluginLogger.d(TAG + ".openHomeSettings", "Generic ACTION_SETTINGS opened");
                result.put("opened", "general_settings_fallback");
                call.resolve(result);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openHomeSettings", "Generic settings failed", e);
                PluginLogger.e(TAG + ".openHomeSettings", "All fallback strategies exhausted");
                // This rejects without attaching the exception, unlike most other final failures
                // in this class.
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.home_settings_unopenable");
            }
        });
    }

    /**
     * Gets comprehensive information about the device, OS, hardware, and system state.
     * 
     * <p>Optionally includes dynamic real-time data for the keys given in
     * <code>includeRealtime</code>.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request. Expected parameter:
     *             <ul>
     *               <li><code>includeRealtime</code> (optional): List of keys to include as real-time data.
     *                   Non-string entries are ignored.
     *               </li>
     *             </ul>
     */
    public void getDeviceInfo(PluginCall call) {
        PluginLogger.d(TAG + ".getDeviceInfo", "getDeviceInfo called");
        
        // Extract the keys to include from the plugin call
        JSArray includeKeysArray = call.getArray("includeRealtime");
        List<String> includeKeys = new ArrayList<>();
        if (includeKeysArray != null) {
            try {
                // If toList throws, the error is logged and the keys collected so far are kept.
                // getDeviceInfo then continues with that possibly empty list rather than
                // rejecting.
                List<Object> keysList = includeKeysArray.toList();
                for (Object key : keysList) {
                    // Entries that are not strings, including nulls, are skipped silently. For
                    // example, ["battery", 5, null] yields ["battery"].
                    if (key instanceof String) {
                        includeKeys.add((String) key);
                    }
                }
            } catch (JSONException e) {
                PluginLogger.e(TAG + ".getDeviceInfo", "Failed to parse includeRealtime array", e);
            }
        }
        
        // A missing or empty includeRealtime still gathers the device info, just with no real-time
        // keys.
        executor.execute(() -> {
            try {
                if (context == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.context_is_null");
                    return;
                }
                
                // Gather all device information
                DeviceInfo deviceInfo = new DeviceInfo(context, includeKeys);
                
                // Wrap in a result object for consistency
                JSObject result = new JSObject();
                // The info is nested under "deviceInfo" instead of being merged into the top level
                // of the result.
                result.put("deviceInfo", deviceInfo.toJSObject());

                call.resolve(result);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".getDeviceInfo", "Error gathering device information", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_get_device_info", e);
            }
        });
    }

    /**
     * Sends the application to the background by moving it to the Home screen.
     * 
     * <p>This method launches the Home screen activity, effectively minimizing the current app.
     * The app remains in memory and can be restored by the user at any time.</p>
     * 
     * <p>This is equivalent to the user pressing the Home button on their device.
     * On Android, this sends the app to the background while keeping its state intact.</p>
     * 
     * <p><b>Note:</b> The call is rejected if the main activity is not available.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void sendToBackground(PluginCall call) {
        PluginLogger.d(TAG + ".sendToBackground", "sendToBackground called");
        
        // This runs directly on the calling thread with no executor, and it needs the activity
        // rather than the context.
        try {
            if (activity != null) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // The home activity belongs to another app, so it is launched in its own task.
                // This app's task stays intact in the background.
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startMain);
                call.resolve();
            } else {
                PluginLogger.e(TAG + ".sendToBackground", "Main activity not available, cannot send app to background");
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available");
            }
        } catch (Exception e) {
            PluginLogger.e(TAG + ".sendToBackground", "Error sending app to background", e);
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_send_to_background", e);
        }
    }

    /**
     * Freezes the system screensaver by preventing it from activating.
     * 
     * <p>This method keeps the screen on while the current activity is visible,
     * which effectively prevents the system screensaver from taking over.</p>
     * 
     * <p>This is useful for ensuring the screen remains active during presentations, 
     * media playback, or any other scenario where the user doesn't want 
     * the screensaver to interrupt their experience.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void freezeSystemScreensaver(PluginCall call) {
        PluginLogger.d(TAG + ".freezeSystemScreensaver", "freezeSystemScreensaver called");
        
        // Window flags need an activity. Without one the call is rejected before anything is
        // scheduled.
        if (activity == null) {
            PluginLogger.e(TAG + ".freezeSystemScreensaver", "Activity is null");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available");
            return;
        }
        
        try {
            // Window flags are changed on the UI thread, so resolve happens later from that
            // thread. The outer catch only covers failure to post the task.
            activity.runOnUiThread(() -> {
                try {
                    // The flag only affects this activity's window while it is visible. It does
                    // not change any system setting.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    call.resolve();
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".freezeSystemScreensaver", "Error adding keep screen on flag", e);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_freeze_screensaver", e);
                }
            });
        } catch (Exception e) {
            PluginLogger.e(TAG + ".freezeSystemScreensaver", "Error scheduling freezeSystemScreensaver on UI thread", e);
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.error_in_freeze_screensaver", e);
        }
    }

    /**
     * Unfreezes the system screensaver, restoring normal behavior.
     * 
     * <p>This method removes the 'keep screen on' flag from the current activity,
     * allowing the system to manage screen timeout and screensaver activation
     * based on user preferences and power settings.</p>
     * 
     * <p>After calling this method, the screen will turn off according to
     * the user's sleep settings, and the screensaver may activate if configured.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void unfreezeSystemScreensaver(PluginCall call) {
        PluginLogger.d(TAG + ".unfreezeSystemScreensaver", "unfreezeSystemScreensaver called");
        
        if (activity == null) {
            PluginLogger.e(TAG + ".unfreezeSystemScreensaver", "Activity is null");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available");
            return;
        }
        
        try {
            activity.runOnUiThread(() -> {
                try {
                    // Clearing a flag that is not set is harmless, so calling this repeatedly or
                    // without a prior freeze still resolves.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    call.resolve();
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".unfreezeSystemScreensaver", "Error clearing keep screen on flag", e);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_unfreeze_screensaver", e);
                }
            });
        } catch (Exception e) {
            PluginLogger.e(TAG + ".unfreezeSystemScreensaver", "Error scheduling unfreezeSystemScreensaver on UI thread", e);
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.error_in_unfreeze_screensaver", e);
        }
    }

    /**
     * Returns whether the system screensaver is currently frozen (prevented from activating).
     * 
     * <p>This method checks if the 'keep screen on' flag is currently set on the activity
     * window, which indicates whether the screensaver is frozen or not.</p>
     * 
     * <p>This information is useful for debugging, state management, or conditional
     * logic based on screen behavior settings.</p>
     * 
     * @param call The Capacitor plugin call that initiated this request
     */
    public void isSystemScreensaverFrozen(PluginCall call) {
        PluginLogger.d(TAG + ".isSystemScreensaverFrozen", "isSystemScreensaverFrozen called");
        
        if (activity == null) {
            PluginLogger.e(TAG + ".isSystemScreensaverFrozen", "Activity is null");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available");
            return;
        }
        
        try {
            activity.runOnUiThread(() -> {
                try {
                    // This reads the same bit that the freeze and unfreeze methods set and clear.
                    // Flags added elsewhere to this window are reported too.
                    boolean isFrozen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                    JSObject result = new JSObject();
                    result.put("isFrozen", isFrozen);
                    call.resolve(result);
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".isSystemScreensaverFrozen", "Error checking screen on flag", e);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_check_screensaver", e);
                }
            });
        } catch (Exception e) {
            PluginLogger.e(TAG + ".isSystemScreensaverFrozen", "Error scheduling isSystemScreensaverFrozen on UI thread", e);
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.error_in_check_screensaver", e);
        }
    }

    /**
     * Checks if the application is currently set as the default dreams (screensaver) app.
     * 
     * <p>This method reads the "screensaver_components" secure setting (or "screensaver_component"
     * if the former is not set) to verify if the current package is the selected dream service
     * on the device.</p>
     * 
     * @param context The application context.
     * @return True if this app is the default dream service, false otherwise.
     */
    public static boolean isDefaultDreamsApp(Context context) {
        // The context must not be null. Any exception, including that one, is logged and returns
        // false, so this method never throws.
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent("android.service.dreams.DreamService");
            intent.setPackage(context.getPackageName());
            
            // Check if the app declares a DreamService at all
            List<ResolveInfo> list = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
            if (list == null || list.isEmpty()) {
                PluginLogger.d(TAG, "isDefaultDreamsApp: No DreamService declared in manifest.");
                return false;
            }

            // Query the system via Settings.Secure
            String currentComponent = Settings.Secure.getString(context.getContentResolver(), "screensaver_components");
            
            // Fallback to the singular key
            if (currentComponent == null) {
                 currentComponent = Settings.Secure.getString(context.getContentResolver(), "screensaver_component");
            }

            PluginLogger.d(TAG, "isDefaultDreamsApp: currentComponent=" + currentComponent);

            // When neither key is set, no dream is selected and this returns false.
            if (currentComponent == null) return false;

            // currentComponent is usually a flattened ComponentName string (e.g., "com.package/com.package.DreamService")
            ComponentName cn = ComponentName.unflattenFromString(currentComponent);
            // A null parse result means the string had no slash, and the substring check below
            // handles that case.
            if (cn != null) {
                return context.getPackageName().equals(cn.getPackageName());
            }
            
            // Fallback: Check if the package name is anywhere in the string
            return currentComponent.contains(context.getPackageName());
        } catch (Exception e) {
            PluginLogger.e(TAG, "Error checking default dreams app", e);
            return false;
        }
    }

    /**
     * Forces a visual refresh of the provided WebView by toggling its layer type.
     * 
     * <p>This is useful for resolving rendering issues. Switching layers can sometimes 
     * reset the graphics pipeline for the view.</p>
     * 
     * @param webView The WebView to refresh.
     * @param call The Capacitor plugin call.
     */
    public void forceWebViewRerender(View webView, PluginCall call) {
        PluginLogger.d(TAG + ".forceWebViewRerender", "forceWebViewRerender called");
        
        if (activity == null) {
            PluginLogger.e(TAG + ".forceWebViewRerender", "Activity is null");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available");
            return;
        }
        
        // The view comes from the caller. A null view is rejected before anything is posted to the
        // UI thread.
        if (webView == null) {
            PluginLogger.e(TAG + ".forceWebViewRerender", "WebView is null");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.webview_not_available");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // toggle to software (clears hardware cache/artifacts)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                
                // Small delay to ensure the software redraw has triggered before we toggle back
                webView.postDelayed(() -> {
                    // The toggle back is skipped if the activity is finishing or destroyed in the
                    // meantime. In that case the view stays on a software layer.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        PluginLogger.d(TAG + ".forceWebViewRerender", "WebView layer type toggled (SW -> HW) to clear visual glitches");
                    }
                }, WEBVIEW_RERENDER_DELAY_MS);
                // Resolve happens as soon as the delayed step is posted, before the switch back to
                // hardware. Callers get no signal when that switch completes.
                call.resolve();
            } catch (Exception e) {
                PluginLogger.e(TAG + ".forceWebViewRerender", "Error refreshing WebView", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_rerender_webview", e);
            }
        });
    }

}
