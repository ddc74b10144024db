package com.sytebex.plugins.appmanager;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;

import com.getcapacitor.JSArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A utility class for retrieving application usage statistics from the Android system.
 * It provides capabilities to check for the necessary permissions and to query the
 * `UsageStatsManager` to find the most frequently used applications over a specified period.
 */
public class AppUsageScanner {
    private static final String TAG = "CustomLog.AppUsageScanner";
    private final Context context;

    private static final int DEFAULT_DAYS = 10;
    private static final int MIN_DAYS = 1;
    private static final int MAX_DAYS = 90;

    /**
     * A comparator that sorts UsageStats objects in descending order based on foreground usage time.
     */
    private static final Comparator<UsageStats> USAGE_STATS_COMPARATOR =
            (us1, us2) -> {
                // Null entries sort as zero usage instead of throwing.
                long time1 = us1 != null ? us1.getTotalTimeInForeground() : 0;
                long time2 = us2 != null ? us2.getTotalTimeInForeground() : 0;
                // Arguments are swapped to sort from most to least foreground time.
                return Long.compare(time2, time1);
            };

    /**
     * Initializes a new instance of the {@link AppUsageScanner} class.
     *
     * @param context The application context. Must not be null.
     * @throws IllegalArgumentException if the provided context is null.
     */
    public AppUsageScanner(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        this.context = context;
    }

    /**
     * Checks if the application has been granted the {@code PACKAGE_USAGE_STATS} special permission.
     * This permission is required to query app usage data.
     *
     * @return {@code true} if the permission is granted, {@code false} otherwise.
     */
    public boolean hasUsageStatsPermission() {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                PluginLogger.e(TAG + ".hasUsageStatsPermission", "AppOpsManager is null");
                return false;
            }
            int mode;
            try {
                // checkOpNoThrow returns a mode instead of throwing on a denied op; only
                // MODE_ALLOWED counts as granted, so MODE_DEFAULT reads as denied.
                mode = appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(),
                        context.getPackageName());
            } catch (SecurityException e) {
                PluginLogger.e(TAG + ".hasUsageStatsPermission", "Security exception checking OPSTR_GET_USAGE_STATS", e);
                return false;
            }
            boolean accessGranted = (mode == AppOpsManager.MODE_ALLOWED);
            PluginLogger.d(TAG + ".hasUsageStatsPermission", "Usage access permission status: " +
                    (accessGranted ? "GRANTED" : "DENIED"));
            return accessGranted;

        } catch (Throwable e) {
            PluginLogger.e(TAG + ".hasUsageStatsPermission", "Error checking usage stats permission", new Exception(e));
            return false;
        }
    }

    /**
     * Retrieves a list of the most used applications over the last 10 days (default behavior).
     * The list is sorted by the total time spent in the foreground.
     *
     * @return A {@link JSArray} containing the package names of the most used apps, ordered from most to least used.
     */
    public JSArray getMostUsedApps() {
        return getMostUsedApps(DEFAULT_DAYS);
    }

    /**
     * Retrieves a list of the most used applications over a specified number of days.
     * The list is sorted by the total time spent in the foreground.
     *
     * @param days A positive integer number of days to query usage stats for. The value will be
     * clamped between 1 and 90 days if it is out of range.
     * @return A {@link JSArray} containing the package names of the most used apps, ordered from most to least used.
     * Returns an empty array if permission is not granted, an error occurs, or no usage data is found.
     */
    public JSArray getMostUsedApps(int days) {
        // This only logs; the query still runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PluginLogger.w(TAG + ".getMostUsedApps", "getMostUsedApps called on main thread, potential ANR risk");
        }

        if (days < MIN_DAYS || days > MAX_DAYS) {
            PluginLogger.w(TAG + ".getMostUsedApps", "Days value " + days + " out of range [" + MIN_DAYS + "," + MAX_DAYS + "], clamping");
            // Out-of-range values are clamped rather than rejected, e.g. 0 becomes 1 and 365
            // becomes 90.
            days = Math.max(MIN_DAYS, Math.min(MAX_DAYS, days));
        }

        PluginLogger.d(TAG + ".getMostUsedApps", "Retrieving usage stats for the past " + days + " days...");

        try {
            if (!hasUsageStatsPermission()) {
                PluginLogger.e(TAG + ".getMostUsedApps", "Permission PACKAGE_USAGE_STATS is not granted");
                return new JSArray();
            }

            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                PluginLogger.e(TAG + ".getMostUsedApps", "UsageStatsManager is null");
                return new JSArray();
            }

            Calendar calendar = Calendar.getInstance();
            long endTime = calendar.getTimeInMillis();
            // Calendar arithmetic goes back whole days in local time, so a daylight saving change
            // can make the window an hour longer or shorter.
            calendar.add(Calendar.DAY_OF_YEAR, -days);
            long startTime = calendar.getTimeInMillis();

            if (startTime >= endTime) {
                PluginLogger.e(TAG + ".getMostUsedApps", "Invalid time range calculated");
                return new JSArray();
            }

            // Aggregation merges the stats buckets per package, giving one entry per package name.
            Map<String, UsageStats> usageStatsMap = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime);

            if (usageStatsMap == null || usageStatsMap.isEmpty()) {
                PluginLogger.d(TAG + ".getMostUsedApps", "No usage stats found");
                return new JSArray();
            }

            List<UsageStats> usageStatsList = new ArrayList<>(usageStatsMap.size());
            for (UsageStats stat : usageStatsMap.values()) {
                // Packages with zero foreground time are dropped before sorting, so they never
                // appear in the result.
                if (stat != null && stat.getTotalTimeInForeground() > 0) {
                    usageStatsList.add(stat);
                }
            }

            Collections.sort(usageStatsList, USAGE_STATS_COMPARATOR);

            JSArray mostUsedApps = new JSArray();
            int count = 0;
            // At most 100 package names are returned, taken from the top of the sorted list.
            int maxApps = 100;

            for (UsageStats stat : usageStatsList) {
                if (count >= maxApps) break;
                mostUsedApps.put(stat.getPackageName());
                count++;
            }

            PluginLogger.d(TAG + ".getMostUsedApps", "Found " + mostUsedApps.length() + " apps with usage data");

            return mostUsedApps;

        } catch (Exception e) {
            PluginLogger.e(TAG + ".getMostUsedApps", "Error retrieving usage stats", e);
            return new JSArray();
        }
    }
}
