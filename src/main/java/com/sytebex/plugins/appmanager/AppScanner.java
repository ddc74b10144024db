/*
 * AppScanner collects three kinds of device data for the plugin: metadata of launchable installed
 * packages, Base64 icons and banners for chosen packages, and a list of APK-like files in shared
 * storage. getInstalledApps first builds a set of home-launcher packages, then walks every
 * installed package and keeps those reachable from a launcher. getAppIcons hands each package to a
 * per-call thread pool, gathers results in a synchronized list and waits a bounded time for them.
 * findAppFiles chooses a MediaStore query or a recursive file walk based on API level and
 * all-files access, then orders everything newest-first and keeps 200. The only shared state is
 * the context and activity fixed at construction.
 */
package com.sytebex.plugins.appmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A utility class responsible for scanning the device to find information about installed applications,
 * app icons, and application packages (APK) stored in the device's public storage.
 */
public class AppScanner {

    /**
     * Each log call appends the method name to this prefix, giving tags such as
     * "CustomLog.AppScanner.getInstalledApps".
     */
    private static final String TAG = "CustomLog.AppScanner";
    /**
     * Used for the content resolver in the MediaStore path and for locating per-volume external
     * directories.
     */
    private final Context context;
    /**
     * Used only to obtain the PackageManager.
     */
    private final Activity activity;

    /**
     * Initializes a new instance of the {@link AppScanner} class.
     *
     * @param context  The application context. Required for storage and file system interaction.
     * @param activity The current activity. Required for accessing the {@link PackageManager}.
     * @throws IllegalArgumentException if context or activity is null.
     */
    public AppScanner(Context context, Activity activity) {
        // Rejecting nulls here lets every method dereference both fields without further checks.
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (activity == null) throw new IllegalArgumentException("Activity cannot be null.");
        this.context = context;
        this.activity = activity;
    }

    /**
     * Gathers details for all installed applications on the device.
     * The method iterates through all installed packages and skips those that have no launch intent,
     * no leanback launcher activity and are not home launchers.
     *
     * @return A {@link JSONArray} where each object contains details of an installed application.
     */
    public JSONArray getInstalledApps() {
        PluginLogger.d(TAG + ".getInstalledApps", "Fetching installed apps...");
        long startTime = System.currentTimeMillis();
        JSONArray installedApps = new JSONArray();

        final PackageManager pm = activity.getPackageManager();
        // Flags 0 requests no optional sections such as activity lists; applicationInfo is still
        // read from each entry below.
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        PluginLogger.d(TAG + ".getInstalledApps", "Total packages found: " + packages.size());

        // Holds packages that answer the home intent, both to report isHomeLauncher and to keep
        // launchers that lack a regular launch intent.
        Set<String> homePackageNames = new HashSet<>();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, 0);

        for (ResolveInfo info : homeApps) {
            if (info.activityInfo != null) {
                String packageName = info.activityInfo.packageName;
                // The two settings packages are kept out of the home set, so they are listed only
                // if they have a launch intent or a leanback activity.
                if (!"com.android.settings".equals(packageName) && !"com.android.tv.settings".equals(packageName)) {
                    homePackageNames.add(packageName);
                }
            }
        }

        for (final PackageInfo packageInfo : packages) {
            // A try per package means a failure drops only that package and the loop carries on.
            try {
                final boolean isHomeLauncher = homePackageNames.contains(packageInfo.packageName);
                final boolean hasLaunchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName) != null;

                final Intent leanbackIntent = new Intent(Intent.ACTION_MAIN);
                leanbackIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                // Restricting the query to this package means a non-empty result proves this
                // package itself has a TV launcher activity.
                leanbackIntent.setPackage(packageInfo.packageName);
                final List<ResolveInfo> leanbackActivities = pm.queryIntentActivities(leanbackIntent, 0);
                final boolean hasLeanbackLauncher = leanbackActivities != null && !leanbackActivities.isEmpty();

                // A package is kept if any one of the three holds; a TV-only app with a leanback
                // activity but no launch intent is still listed.
                if (!hasLaunchIntent && !hasLeanbackLauncher && !isHomeLauncher) {
                    continue;
                }

                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                final JSONObject appDetails = new JSONObject();

                appDetails.put("appTitle", pm.getApplicationLabel(appInfo).toString());
                appDetails.put("appCode", packageInfo.packageName);
                appDetails.put("versionName", packageInfo.versionName);
                // API 28+ reports the full long version code; older levels fall back to the int
                // field.
                appDetails.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
                appDetails.put("firstInstallTime", packageInfo.firstInstallTime);
                appDetails.put("lastUpdateTime", packageInfo.lastUpdateTime);
                appDetails.put("isEnabled", appInfo.enabled);
                appDetails.put("dataDir", appInfo.dataDir);
                appDetails.put("sourceDir", appInfo.sourceDir);
                appDetails.put("targetSdkVersion", appInfo.targetSdkVersion);
                // banner is a resource id, and 0 means the app declares no TV banner.
                appDetails.put("hasTvBanner", appInfo.banner != 0);
                appDetails.put("minSdkVersion", appInfo.minSdkVersion);
                String installer = pm.getInstallerPackageName(packageInfo.packageName);
                // A null installer name is reported as the string "unknown" rather than omitted.
                appDetails.put("installer", installer != null ? installer : "unknown");
                appDetails.put("isSystemApp", (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                appDetails.put("isHomeLauncher", isHomeLauncher);
                appDetails.put("hasLeanbackLauncher", hasLeanbackLauncher);

                // Calculate APK size
                File apkFile = new File(appInfo.sourceDir);
                // File.length() returns 0 when the file is missing or unreadable, so apkSize can
                // be 0 without an error.
                appDetails.put("apkSize", apkFile.length());

                installedApps.put(appDetails);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".getInstalledApps", "An error occurred while processing the application '" + packageInfo.packageName + "'. This app will be skipped.", e);
            }
        }
        long endTime = System.currentTimeMillis();
        PluginLogger.d(TAG + ".getInstalledApps", "Finished. Total apps: " + installedApps.length() + ". Took " + (endTime - startTime) + " ms.");
        return installedApps;
    }

    /**
     * Extracts icons (and optional banners) for specified installed applications.
     * This method uses a thread pool to process icons and convert them to Base64 strings.
     *
     * @param appCodes     A list of package names for which to fetch icons.
     * @param usePng       True to save icons in PNG format, otherwise WebP.
     * @param includeBanner True to also extract and include the TV banner.
     * @return A {@link JSONArray} containing Base64 encoded icon data for each requested app.
     */
    public JSONArray getAppIcons(List<String> appCodes, boolean usePng, boolean includeBanner) {
        // appCodes must be non-null; an empty list yields an empty array after the pool shuts
        // down.
        PluginLogger.d(TAG + ".getAppIcons", "Fetching icons for " + appCodes.size() + " apps...");
        JSONArray resultArray = new JSONArray();
        final PackageManager pm = activity.getPackageManager();
        // Worker threads add to this list concurrently, so it must be synchronized.
        final List<JSONObject> pendingResults = Collections.synchronizedList(new ArrayList<>());
        // A new pool sized to the core count is created per call and shut down before returning.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (String packageName : appCodes) {
            // Results are added as tasks finish, so output order can differ from the order of
            // appCodes.
            executor.submit(() -> {
                try {
                    final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    final ApplicationInfo appInfo = packageInfo.applicationInfo; // Get appInfo from packageInfo
                    final JSONObject appObject = new JSONObject();

                    Bitmap iconBitmap = Utils.drawableToBitmap(pm.getApplicationIcon(appInfo));
                    // The squarish check and encoding both need the bitmap, so it is recycled only
                    // after both.
                    boolean isSquarish = Utils.isIconSquarish(iconBitmap);
                    String iconBase64 = Utils.bitmapToBase64(iconBitmap, usePng);
                    if (iconBitmap != null) iconBitmap.recycle();

                    appObject.put("appCode", packageName);
                    appObject.put("versionName", packageInfo.versionName);
                    appObject.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                            packageInfo.getLongVersionCode() : packageInfo.versionCode);
                    // Produces a data URL such as "data:image/png;base64,..." that a web view can
                    // show directly.
                    appObject.put("icon", "data:image/" + (usePng ? "png" : "webp") + ";base64," + iconBase64);
                    appObject.put("isIconSquarish", isSquarish);

                    // The banner is loaded only when requested and declared; if loadBanner gives
                    // null, the object simply has no tvBanner key.
                    if (includeBanner && appInfo.banner != 0) {
                        final Drawable bannerDrawable = appInfo.loadBanner(pm);
                        if (bannerDrawable != null) {
                            Bitmap bannerBitmap = Utils.drawableToBitmap(bannerDrawable);
                            String bannerBase64 = Utils.bitmapToBase64(bannerBitmap, usePng);
                            if (bannerBitmap != null) bannerBitmap.recycle();
                            appObject.put("tvBanner", "data:image/" + (usePng ? "png" : "webp") + ";base64," + bannerBase64);
                        }
                    }
                    pendingResults.add(appObject);
                } catch (PackageManager.NameNotFoundException e) {
                    // An uninstalled or unknown package is logged as a warning and left out of the
                    // result.
                    PluginLogger.w(TAG + ".getAppIcons", "App not found, cannot get icon for: " + packageName);
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".getAppIcons", "An error occurred while getting icon for '" + packageName + "'.", e);
                }
            });
        }

        // shutdown blocks new submissions but lets queued and running tasks finish.
        executor.shutdown();
        try {
            // The 30-second wait covers all tasks together; on timeout shutdownNow interrupts the
            // rest, and only objects already added are returned.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait also cancels outstanding tasks instead of waiting
            // further.
            executor.shutdownNow();
        }

        // The list's lock keeps out tasks still adding after a timeout.
        synchronized (pendingResults) {
            for (JSONObject obj : pendingResults) {
                resultArray.put(obj);
            }
        }
        PluginLogger.d(TAG + ".getAppIcons", "Finished fetching icons.");
        return resultArray;
    }

    /**
     * Scans the device for APK files in public storage and returns the 200 most recently modified ones.
     * On Android 11+, it uses MediaStore if MANAGE_EXTERNAL_STORAGE is not granted.
     * Otherwise, it performs a manual file system scan.
     *
     * @return A {@link JSArray} containing information about the found APK files.
     */
    public JSArray findAppFiles() {
        JSArray appFiles = new JSArray();
        List<JSObject> foundFiles = new ArrayList<>();

        // API 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With all-files access, direct File reads work, so the same walk as older versions is
            // used.
            if (Environment.isExternalStorageManager()) {
                PluginLogger.d(TAG + ".findAppFiles", "Using manual file scan on Android 11+ due to MANAGE_EXTERNAL_STORAGE permission.");
                Set<File> storageRoots = getStorageRoots();
                // If no root was found, primary external storage is scanned as a last resort.
                if (storageRoots.isEmpty()) {
                    File fallbackRoot = Environment.getExternalStorageDirectory();
                    if (fallbackRoot != null) searchForApkFilesRecursively(fallbackRoot, foundFiles);
                } else {
                    for (File root : storageRoots) {
                        PluginLogger.d(TAG + ".findAppFiles", "Scanning root: " + root.getAbsolutePath());
                        searchForApkFilesRecursively(root, foundFiles);
                    }
                }
            } else {
                PluginLogger.d(TAG + ".findAppFiles", "Using MediaStore query on Android 11+ as MANAGE_EXTERNAL_STORAGE is not granted.");
                ContentResolver resolver = context.getContentResolver();
                // Queries the "external" volume's files table, which covers non-media files such
                // as packages.
                Uri contentUri = MediaStore.Files.getContentUri("external");
                // The MIME test plus five case-insensitive name patterns are ORed, so "Game.APK"
                // matches "%.apk"; unlike the file walk, .zip files are not matched here.
                String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? OR LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ?";
                // Arguments bind in order to the placeholders: the MIME type first, then the five
                // name patterns.
                String[] selectionArgs = {"application/vnd.android.package-archive", "%.apk", "%.xapk", "%.apks", "%.apkm", "%.gapk"};
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                // Sorting and the limit run in the provider, so at most the 200 newest rows come
                // back.
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Files.FileColumns.DATE_MODIFIED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 200);

                // try-with-resources closes the cursor; a null cursor leaves foundFiles empty.
                try (Cursor cursor = resolver.query(contentUri, null, queryArgs, null)) {
                    if (cursor != null) {
                        int idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                        int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                        int modCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
                        while (cursor.moveToNext()) {
                            JSObject fileObj = new JSObject();
                            fileObj.put("name", cursor.getString(nameCol));
                            // The URI is the collection URI with the row id appended, pointing at
                            // the MediaStore entry, not a file path.
                            fileObj.put("uri", Uri.withAppendedPath(contentUri, cursor.getString(idCol)).toString());
                            fileObj.put("size", cursor.getLong(sizeCol));
                            // DATE_MODIFIED is in seconds; multiplying by 1000 matches the
                            // milliseconds from File.lastModified so both paths sort in one unit.
                            fileObj.put("modifiedAt", cursor.getLong(modCol) * 1000L);
                            foundFiles.add(fileObj);
                        }
                    }
                }
            }
        } else {
            PluginLogger.d(TAG + ".findAppFiles", "Using manual file scan for older Android.");
            Set<File> storageRoots = getStorageRoots();
            if (storageRoots.isEmpty()) {
                File fallbackRoot = Environment.getExternalStorageDirectory();
                if (fallbackRoot != null) searchForApkFilesRecursively(fallbackRoot, foundFiles);
            } else {
                for (File root : storageRoots) {
                    PluginLogger.d(TAG + ".findAppFiles", "Scanning root: " + root.getAbsolutePath());
                    searchForApkFilesRecursively(root, foundFiles);
                }
            }
        }
        // Sorts newest-first for every path; entries without modifiedAt count as 0 and fall to the
        // end.
        foundFiles.sort((o1, o2) -> Long.compare(o2.optLong("modifiedAt", 0), o1.optLong("modifiedAt", 0)));
        // Keeps at most 200; for example 350 found files give the 200 most recent.
        for (int i = 0; i < Math.min(foundFiles.size(), 200); i++) {
            appFiles.put(foundFiles.get(i));
        }
        return appFiles;
    }

    /**
     * Discovers all available storage root directories, including internal and external (e.g., SD card) storage.
     *
     * @return A {@link Set} of {@link File} objects, each representing a storage root directory.
     */
    private Set<File> getStorageRoots() {
        // A HashSet drops duplicate roots, since File equality compares paths.
        Set<File> roots = new HashSet<>();
        File primaryStorage = Environment.getExternalStorageDirectory();
        if (primaryStorage != null) roots.add(primaryStorage);
        // Returns one app-specific directory per mounted volume; null entries stand for volumes
        // that are unavailable.
        File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (externalDirs != null) {
            for (File dir : externalDirs) {
                if (dir != null) {
                    String path = dir.getAbsolutePath();
                    if (path.contains("/Android")) {
                        // Cutting at the first "/Android" turns a path like
                        // "/storage/sdcard1/Android/data/pkg/files" into the volume root
                        // "/storage/sdcard1".
                        File root = new File(path.substring(0, path.indexOf("/Android")));
                        // Roots that do not exist or cannot be read are dropped so the walk never
                        // starts from them.
                        if (root.exists() && root.canRead()) roots.add(root);
                    }
                }
            }
        }
        return roots;
    }

    /**
     * Recursively scans a directory and its subdirectories for files with APK-related extensions (.apk, .xapk, etc.).
     * Directories that cannot be read are skipped.
     *
     * @param directory  The directory to start the scan from.
     * @param foundFiles The list to which discovered APK files will be added.
     */
    private void searchForApkFilesRecursively(File directory, List<JSObject> foundFiles) {
        // An unreadable or null directory ends this branch silently rather than failing the whole
        // scan.
        if (directory == null || !directory.canRead()) return;
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error or when the path is not a directory.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // Hidden directories and any directory named "Android", at any depth, are skipped,
                // which keeps app data trees out of the walk.
                if (!file.getName().startsWith(".") && !file.getName().equals("Android")) {
                    searchForApkFilesRecursively(file, foundFiles);
                }
            } else {
                // Lower-casing makes the extension check case-insensitive, so "Game.APK" matches.
                String nameLower = file.getName().toLowerCase();
                // The file walk also accepts .zip, which the MediaStore path does not.
                if (nameLower.endsWith(".apk") || nameLower.endsWith(".xapk") || nameLower.endsWith(".apks") || nameLower.endsWith(".apkm") || nameLower.endsWith(".gapk") || nameLower.endsWith(".zip")) {
                    JSObject fileObj = new JSObject();
                    fileObj.put("name", file.getName());
                    fileObj.put("uri", Uri.fromFile(file).toString());
                    fileObj.put("size", file.length());
                    // lastModified is in milliseconds and is 0 when the time cannot be read.
                    fileObj.put("modifiedAt", file.lastModified());
                    foundFiles.add(fileObj);
                }
            }
        }
    }
}
