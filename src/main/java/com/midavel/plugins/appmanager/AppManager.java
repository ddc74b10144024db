package com.midavel.plugins.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles core functionalities related to APKs installed on the device,
 * including retrieving installed app information, extracting metadata from
 * APK/APK Split files/OBB, including OBB files, and managing file operations (copy, delete, backup).
 */
public class AppManager {

    private static final String TAG = "AppManager";
    private final Context context;
    private final Activity activity;

    /**
     * Constructs an AppManager instance.
     *
     * @param context  The application context, used for accessing system services and resources.
     * @param activity The activity, used to access the package manager.
     * @throws IllegalArgumentException if either context or activity is null.
     */
    public AppManager(Context context, Activity activity) {
        // Both are kept and used separately: the activity's package manager for listing installed
        // apps, and the context for content resolution, cache and storage paths.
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
     * Retrieves a list of all installed applications on the device, including system apps.
     * This method uses a fixed thread pool and a thread-safe list to collect data
     * concurrently.
     *
     * @return A {@link JSONArray} containing JSON objects for each installed app.
     * Includes detailed information like title, package code, version, etc.
     */
    public JSONArray getInstalledApps() {
        Log.d(TAG, "getInstalledApps: Fetching installed apps...");
        final long startTime = System.currentTimeMillis();

        JSONArray resultJson = new JSONArray();
        PackageManager pm = activity.getPackageManager();

        // 1. Get the initial list of all package info objects
        List<PackageInfo> packageList = pm.getInstalledPackages(0); // Use 0 to get all packages
        Log.d(TAG, "getInstalledApps: Total packages found: " + packageList.size());

        // 2. Use a thread-safe list to collect results from multiple threads
        final List<JSONObject> resultList = Collections.synchronizedList(new ArrayList<>());

        // 3. Use a fixed-size thread pool for efficient CPU-bound work
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // 4. Submit a task for each package in the list to the executor
        for (final PackageInfo packageInfo : packageList) {
            // Each task catches its own exceptions, so one unreadable package is logged and left
            // out instead of cancelling the others.
            executorService.submit(() -> {
                try {
                    ApplicationInfo ai = packageInfo.applicationInfo;
                    JSONObject obj = new JSONObject();

                    // --- Populate JSON object with app details ---
                    obj.put("appTitle", pm.getApplicationLabel(ai).toString());
                    obj.put("appCode", packageInfo.packageName);
                    obj.put("versionName", packageInfo.versionName);
                    // From API 28 the long version code also holds versionCodeMajor in its upper
                    // 32 bits. Older devices report only the int versionCode.
                    obj.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
                    obj.put("firstInstallTime", packageInfo.firstInstallTime);
                    obj.put("lastUpdateTime", packageInfo.lastUpdateTime);
                    obj.put("isEnabled", ai.enabled);
                    obj.put("dataDir", ai.dataDir);
                    obj.put("sourceDir", ai.sourceDir);
                    obj.put("targetSdkVersion", ai.targetSdkVersion);
                    obj.put("minSdkVersion", ai.minSdkVersion);

                    String installerPackageName = pm.getInstallerPackageName(packageInfo.packageName);
                    obj.put("installer", installerPackageName != null ? installerPackageName : "unknown");

                    boolean isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    obj.put("isSystemApp", isSystemApp);

                    File apkFile = new File(ai.sourceDir);
                    // File.length() returns 0 when the file cannot be read, so 0 here may mean
                    // unreadable rather than empty.
                    obj.put("apkSize", apkFile.length());

                    // Only process icon for user-installed apps to save time and memory
                    if (!isSystemApp) {
                        Drawable appIconDrawable = pm.getApplicationIcon(ai);
                        Bitmap appIcon = Utils.drawableToBitmap(appIconDrawable);
                        String appIconSrc = Utils.bitmapToBase64(appIcon);
                        obj.put("icon", "data:image/png;base64," + appIconSrc);
                    }

                    // --- Add the completed JSON object to the thread-safe list ---
                    resultList.add(obj);

                } catch (Exception e) {
                    Log.e(TAG, "getInstalledApps: Error processing package: " + packageInfo.packageName, e);
                }
            });
        }

        // 5. Shutdown the executor and wait for all threads to complete
        executorService.shutdown();
        try {
            // After 30 seconds the remaining tasks are interrupted and the result contains only
            // the packages that finished. A package that is still in progress may not be included
            // at all.
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                Log.w(TAG, "getInstalledApps: Executor timed out. Forcing shutdown.");
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "getInstalledApps: Executor was interrupted.", e);
            executorService.shutdownNow();
        }

        // 6. Populate the final JSONArray from the thread-safe list, holding its lock against tasks
        // still adding after a timeout
        synchronized (resultList) {
            for (JSONObject obj : resultList) {
                resultJson.put(obj);
            }
        }

        final long endTime = System.currentTimeMillis();
        Log.d(TAG, "getInstalledApps: Finished. Total apps: " + resultJson.length() + ". Took " + (endTime - startTime) + " ms.");

        return resultJson;
    }

    /**
     * Copies the given OBB files into the package's OBB directory on external storage.
     *
     * @param packageName The package whose OBB directory receives the files.
     * @param obbUris     The URIs of the OBB files to copy.
     * @throws IOException If the package name is missing or a file cannot be copied.
     */
    public void includeObbFiles(String packageName, List<Uri> obbUris) throws IOException {
        if (packageName == null || packageName.isEmpty()) {
            throw new IOException("Package name cannot be null or empty.");
        }

        // No URIs is not an error, and the OBB directory is not created in that case.
        if (obbUris == null || obbUris.isEmpty()) {
            Log.d(TAG, "includeObbFiles: No OBB URIs provided.");
            return;
        }

        Log.d(TAG, "includeObbFiles: Including " + obbUris.size() + " OBB files for package: " + packageName);

        // The destination depends only on the package name. An existing file with the same name is
        // overwritten by the FileOutputStream below.
        File obbDestDirFile = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        if (!obbDestDirFile.exists()) {
            if (!obbDestDirFile.mkdirs()) {
                throw new IOException("Failed to create OBB directory: " + obbDestDirFile.getAbsolutePath());
            }
        }

        for (Uri obbUri : obbUris) {
            // Null entries are skipped, as are entries whose name cannot be resolved, without
            // failing the whole call.
            if (obbUri == null) continue;

            String fileName = Utils.getFileNameFromUri(context, obbUri);
            if (fileName == null) {
                Log.w(TAG, "includeObbFiles: Could not get file name from OBB URI: " + obbUri);
                continue;
            }
            // Stripping directories keeps the copy inside the OBB directory; a name such as
            // "../x.obb" becomes "x.obb". Only "." and ".." need rejecting after that.
            fileName = new File(fileName).getName();
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                Log.w(TAG, "includeObbFiles: Invalid file name from OBB URI: " + obbUri);
                continue;
            }

            File obbDestFile = new File(obbDestDirFile, fileName);
            try (InputStream in = context.getContentResolver().openInputStream(obbUri);
                 OutputStream out = new FileOutputStream(obbDestFile)) {

                if (in == null) {
                    throw new IOException("Failed to open input stream for OBB URI: " + obbUri);
                }

                byte[] buffer = new byte[8192]; // Standard buffer size
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                Log.d(TAG, "includeObbFiles: Copied OBB: " + obbDestFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "includeObbFiles: Failed to copy OBB: " + obbUri, e);
                // The first failure stops the loop; OBBs copied before it remain in place.
                throw e; // Re-throw to signal failure
            }
        }
    }


    /**
     * Extracts the contents of a ZIP archive (given by URI) into a temporary directory,
     * then categorizes files into the base APK, split APKs, and OBB files.
     *
     * @param archiveUri The URI of the ZIP archive to extract.
     * @return A map containing Uris for "baseApk", a List<Uri> for "splitApks",
     * a List<Uri> for "obb", and a Uri for the "extractedDir".
     * @throws IOException If an I/O error occurs during extraction or file handling.
     */
    public Map<String, Object> extractSplitsFromUri(Uri archiveUri) throws IOException {
        if (archiveUri == null) {
            throw new IOException("Archive URI cannot be null.");
        }
        Log.d(TAG, "extractSplitsFromUri: Received archive URI: " + archiveUri);

        Map<String, Object> result = new HashMap<>();
        List<Uri> splitApkUris = new ArrayList<>();
        List<Uri> obbUris = new ArrayList<>();
        Uri resolvedBaseApkUri = null;

        // The timestamp gives each call its own extraction directory. The directory is handed back
        // as "extractedDir" and is deleted here only when extraction fails, so the caller owns its
        // cleanup.
        File tempExtractDir = new File(context.getCacheDir(), "splits_extract_" + System.currentTimeMillis());
        File tempArchiveFile = new File(context.getCacheDir(), "temp_archive.zip");

        // mkdirs also returns false if the directory already exists, so a name clash is
        // reported as a failure instead of mixing files from two runs.
        if (!tempExtractDir.mkdirs()) {
            throw new IOException("Failed to create extraction directory: " + tempExtractDir.getAbsolutePath());
        }

        try {
            // Copy the archive from URI to a temporary file for ZipFile to access it reliably
            try (InputStream inputStream = context.getContentResolver().openInputStream(archiveUri);
                 OutputStream outputStream = new FileOutputStream(tempArchiveFile)) {
                if (inputStream == null) {
                    throw new IOException("Failed to open input stream for archive URI: " + archiveUri);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }

            // ZipFile needs a real file with random access, which is why the content stream is
            // first copied to disk above.
            try (ZipFile zipFile = new ZipFile(tempArchiveFile)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    if (zipEntry.isDirectory()) continue;

                    // Lower-casing only affects the extension test; the file written to disk keeps
                    // the entry's original spelling.
                    String entryName = zipEntry.getName().toLowerCase(Locale.ROOT);
                    if (!entryName.endsWith(".apk") && !entryName.endsWith(".obb")) {
                        Log.d(TAG, "extractSplitsFromUri: Skipping non-APK/OBB file: " + entryName);
                        continue;
                    }

                    // Only the last path component of the entry is kept, so every file lands
                    // directly in the extraction directory. Entries with the same final name in
                    // different folders write to the same file, and the later one wins.
                    File destFile = new File(tempExtractDir, new File(zipEntry.getName()).getName());
                    try (InputStream in = zipFile.getInputStream(zipEntry);
                         OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }

                    // The authority must match a FileProvider declared for this package, and the
                    // cache subdirectory must be among its configured paths. Otherwise
                    // getUriForFile throws IllegalArgumentException.
                    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", destFile);
                    if (entryName.endsWith(".obb")) {
                        obbUris.add(fileUri);
                    } else if (entryName.endsWith(".apk")) {
                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(destFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        // The first APK that declares at least one activity becomes the base; any
                        // later APK with activities, and every APK without them, is treated as a
                        // split. Which one wins therefore depends on the archive's entry order.
                        if (packageInfo != null && packageInfo.activities != null && packageInfo.activities.length > 0 && resolvedBaseApkUri == null) {
                            resolvedBaseApkUri = fileUri;
                        } else {
                            splitApkUris.add(fileUri);
                        }
                    }
                }
            }

            // If no APK declared activities, the first APK in archive order is promoted to base
            // and removed from the split list, so the two never overlap.
            if (resolvedBaseApkUri == null && !splitApkUris.isEmpty()) {
                resolvedBaseApkUri = splitApkUris.remove(0);
                Log.w(TAG, "extractSplitsFromUri: Fallback: Using first APK as base: " + resolvedBaseApkUri);
            }

            result.put("baseApk", resolvedBaseApkUri);
            result.put("splitApks", splitApkUris);
            result.put("obb", obbUris);
            result.put("extractedDir", Uri.fromFile(tempExtractDir));
            return result;

        } catch (IOException | RuntimeException e) {
            // The caller never receives a failed extraction's directory, so it is removed here.
            Utils.deleteRecursive(tempExtractDir);
            throw e;
        } finally {
            // Clean up the temporary archive file
            if (!tempArchiveFile.delete()) {
                Log.w(TAG, "extractSplitsFromUri: Failed to delete temporary archive file: " + tempArchiveFile.getAbsolutePath());
            }
        }
    }

    /**
     * Gets the size of a file from its URI.
     *
     * @param uri The URI of the file.
     * @return The size of the file in bytes.
     * @throws IOException If the URI is null or the size cannot be determined.
     */
    public long getFileSizeByURI(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("URI cannot be null.");
        }

        // Only content and file schemes are handled; any other scheme goes straight to the
        // exception at the end.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Try querying for the file size from the content provider first
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // Providers may omit the SIZE column, in which case the stream fallback below
                    // is used.
                    if (sizeIndex != -1) {
                        return cursor.getLong(sizeIndex);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "getFileSizeByURI: Could not get size from cursor, falling back to stream.", e);
            }

            // Fallback to reading the stream if the cursor method fails
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                if (stream != null) {
                    return stream.available(); // Note: Not always accurate for all stream types
                }
            } catch (IOException e) {
                throw new IOException("Error getting file size from content URI stream: " + uri, e);
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    return file.length();
                }
            }
        }
        throw new IOException("Unable to determine file size for URI: " + uri);
    }

    /**
     * Backs up an existing file from a given URI to the app's external files directory (e.g., /sdcard/Android/data/com.exported.app/files/backup/)
     * with a timestamped filename to prevent overwriting.
     *
     * @param srcUri The source URI of the file to be backed up.
     * @throws IOException If the source URI is null, or if there's an error during the backup process.
     */
    public void backupAppFile(Uri srcUri) throws IOException {
        if (srcUri == null) {
            throw new IOException("File URI provided for backup cannot be null.");
        }

        String fileName = Utils.getFileNameFromUri(context, srcUri);
        if (fileName == null) {
            throw new IOException("Unable to resolve file name from URI: " + srcUri);
        }
        // Any directory part the provider returns is dropped, so the backup stays inside the
        // backup directory.
        fileName = new File(fileName).getName();

        // Construct a unique filename for the backup
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = (dotIndex != -1) ? fileName.substring(0, dotIndex) : fileName;
        String extension = (dotIndex != -1) ? fileName.substring(dotIndex) : "";
        // Second resolution means two backups of the same file within one second share a name, and
        // the later one overwrites the earlier.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // For example, "base.apk" becomes "base_yyyyMMdd_HHmmss.apk" with the current local time
        // filled in. A name without a dot gets no extension, and a name like ".cfg" gets an empty
        // base name, so it becomes "_yyyyMMdd_HHmmss.cfg".
        String backupFileName = baseName + "_" + timestamp + extension;

        // getExternalFilesDir(null) can return null when shared storage is unavailable. File then
        // resolves "backup" as a relative path.
        File backupDestDirFile = new File(context.getExternalFilesDir(null), "backup");
        if (!backupDestDirFile.exists()) {
            if (!backupDestDirFile.mkdirs()) {
                throw new IOException("Failed to create backup directory: " + backupDestDirFile.getAbsolutePath());
            }
        }

        File backupDestFile = new File(backupDestDirFile, backupFileName);
        Log.d(TAG, "backupAppFile: Backing up file to: " + backupDestFile.getAbsolutePath());

        try (InputStream in = context.getContentResolver().openInputStream(srcUri);
             OutputStream out = new FileOutputStream(backupDestFile)) {

            if (in == null) {
                throw new IOException("Failed to open input stream for backup URI: " + srcUri);
            }

            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            Log.d(TAG, "backupAppFile: Backup completed successfully.");
        }
    }


    /**
     * Generates a SHA-256 hash from a byte array.
     *
     * @param input The byte array to hash.
     * @return The hex-encoded string of the SHA-256 hash, or an empty string if input is null.
     * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
     */
    public String hashBytes(byte[] input) throws NoSuchAlgorithmException {
        // A null input yields an empty string instead of an exception, so callers cannot tell it
        // apart from "no signature found".
        if (input == null) {
            return "";
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input);
        final StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest of 32 bytes gives 64
            // characters.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    /**
     * Computes the SHA-256 hash of a file from its URI.
     *
     * @param fileUri The URI of the file to hash.
     * @return The hex-encoded string of the file's SHA-256 hash.
     * @throws IOException              If the URI is null or an I/O error occurs.
     * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
     */
    public String computeSHA256FromUri(Uri fileUri) throws IOException, NoSuchAlgorithmException {
        if (fileUri == null) {
            throw new IOException("URI cannot be null.");
        }

        // The file is hashed in 8 KB chunks, so memory use does not grow with file size.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
            if (in == null) {
                throw new IOException("Could not open InputStream for URI: " + fileUri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }

        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Copies the content from a source URI to a temporary file in the app's cache directory.
     * This is useful for operations that require a file path, like `PackageManager.getPackageArchiveInfo`.
     *
     * @param srcUri The source URI of the file to copy.
     * @return A File object pointing to the newly created temporary file.
     * @throws IOException If an error occurs during the copy process.
     */
    public File copyToTempFile(Uri srcUri) throws IOException {
        if (srcUri == null) {
            throw new IOException("URI cannot be null.");
        }

        // Create a temporary .apk file in the cache directory
        File tempFile = File.createTempFile("apk_", ".apk", context.getCacheDir());

        try (InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
             OutputStream outputStream = new FileOutputStream(tempFile)) {

            if (inputStream == null) {
                // The temp file already exists at this point and is not removed when opening
                // fails.
                throw new FileNotFoundException("Cannot open input stream from URI: " + srcUri);
            }

            byte[] buffer = new byte[8192]; // Use 8KB buffer
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        return tempFile;
    }

    /**
     * Retrieves the display name of a file from its URI.
     * For content URIs, it queries the content provider. Otherwise, it uses the last path segment.
     *
     * @param uri The URI of the file.
     * @return The file name as a string, or an empty string if it cannot be determined.
     */
    public String getNameFromUri(Uri uri) {
        if (uri == null) {
            return "";
        }

        String name = "";
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getNameFromUri: Error getting display name from URI", e);
            }
        }

        // Covers providers that return null or an empty display name, as well as all non-content
        // schemes.
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }

        // getLastPathSegment is null for URIs without a path, so the empty string stands for an
        // unknown name.
        return (name != null) ? name : "";
    }

    /**
     * Retrieves metadata from an APK file, potentially included within a split APK archive.
     * This method can process a single APK file or a split APK file by inferring the base APK
     * from split APKs.
     *
     * @param uri          The URI of the APK or split APK archive.
     * @param isSplitAPKs  True if the URI points to a split APK archive (e.g., a ZIP file containing multiple APKs and OBBs).
     * @return A JSObject containing the parsed APK details.
     * @throws Exception If an error occurs during APK extraction or parsing.
     */
    public JSObject getAppMetadataFromUri(Uri uri, boolean isSplitAPKs) throws Exception {
        if (uri == null) {
            throw new Exception("Input URI cannot be null.");
        }
        Log.d(TAG, "getAppMetadataFromUri: Request for URI: " + uri + " | isSplitAPKs: " + isSplitAPKs);

        Uri receivedApkUri = uri;
        File extractedDirFile = null;
        File tempApkFile = null;

        try {
            if (isSplitAPKs) {
                Map<String, Object> zipExtracted = extractSplitsFromUri(uri);
                receivedApkUri = (Uri) zipExtracted.get("baseApk");
                Uri extractedDirUri = (Uri) zipExtracted.get("extractedDir");
                if (extractedDirUri != null && extractedDirUri.getPath() != null) {
                    extractedDirFile = new File(extractedDirUri.getPath());
                }

                if (receivedApkUri == null) {
                    throw new Exception("Base APK not found after extraction.");
                }
            }

            Log.d(TAG, "getAppMetadataFromUri: Base APK URI to parse: " + receivedApkUri);

            // Get the local file path for the APK
            if ("file".equalsIgnoreCase(receivedApkUri.getScheme()) && receivedApkUri.getPath() != null) {
                // A file URI is read in place with no copy. The base APK from extraction is a
                // FileProvider content URI, so it takes the copy branch instead.
                tempApkFile = new File(receivedApkUri.getPath());
            } else {
                // Otherwise copy it to a temporary file
                tempApkFile = copyToTempFile(receivedApkUri);
            }

            Log.d(TAG, "getAppMetadataFromUri: Using APK file: " + tempApkFile.getAbsolutePath());

            PackageManager pm = context.getPackageManager();
            // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES, which fills
            // signingInfo instead of signatures. The hash branch below reads whichever field
            // matches this flag.
            int flags = PackageManager.GET_PERMISSIONS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags |= PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags |= PackageManager.GET_SIGNATURES;
            }

            PackageInfo packageInfo = pm.getPackageArchiveInfo(tempApkFile.getAbsolutePath(), flags);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                throw new Exception("Failed to parse APK file.");
            }

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Both paths point at the parsed file because getApplicationIcon and
            // getApplicationLabel load resources from sourceDir and publicSourceDir. An archive
            // parsed this way is not installed, so there is no other location to read from.
            appInfo.sourceDir = tempApkFile.getAbsolutePath();
            appInfo.publicSourceDir = tempApkFile.getAbsolutePath();

            // Extract icon and convert to Base64
            Drawable appIcon = pm.getApplicationIcon(appInfo);
            Bitmap appIconBitmap = Utils.drawableToBitmap(appIcon);
            String iconBase64 = Utils.bitmapToBase64(appIconBitmap);

            // Get the total file size
            long fileSize = getFileSizeByURI(uri);

            // Compute signature hash.
            String signatureHash = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (packageInfo.signingInfo != null) {
                    // With several current signers the first content signer is used. Otherwise the
                    // certificate history is used, whose first entry is the oldest signer, so a
                    // rotated key still hashes to the original certificate.
                    Signature[] signatures = packageInfo.signingInfo.hasMultipleSigners() ?
                            packageInfo.signingInfo.getApkContentsSigners() :
                            packageInfo.signingInfo.getSigningCertificateHistory();
                    if (signatures != null && signatures.length > 0) {
                        signatureHash = hashBytes(signatures[0].toByteArray());
                    }
                }
            } else {
                if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                    signatureHash = hashBytes(packageInfo.signatures[0].toByteArray());
                }
            }

            // Compute SHA-256 hash of the input file
            String sha256 = computeSHA256FromUri(uri);

            // Get the list of requested permissions
            JSONArray permArray = new JSONArray();
            if (packageInfo.requestedPermissions != null) {
                for (String perm : packageInfo.requestedPermissions) {
                    permArray.put(perm);
                }
            }

            JSObject obj = new JSObject();
            obj.put("icon", "data:image/png;base64," + iconBase64);
            obj.put("title", pm.getApplicationLabel(appInfo).toString());
            obj.put("packageName", packageInfo.packageName);
            obj.put("versionName", packageInfo.versionName);
            obj.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            obj.put("targetSdkVersion", appInfo.targetSdkVersion);
            obj.put("minSdkVersion", appInfo.minSdkVersion);
            obj.put("fileSize", fileSize);
            obj.put("signatureHash", signatureHash);
            obj.put("fileHash", sha256);
            obj.put("permissions", permArray);

            Log.d(TAG, "getAppMetadataFromUri: Completed successfully.");
            return obj;

        } catch (Exception e) {
            Log.e(TAG, "getAppMetadataFromUri: Error extracting APK metadata.", e);
            // Every failure, including the null-base case above, is rethrown as a plain Exception,
            // with the original kept as its cause.
            throw new Exception("Error getting APK metadata: " + e.getMessage(), e);
        } finally {
            // Clean up temporary files and directories
            // A file URI's own file was read in place and is not a temporary copy, so it stays.
            if (tempApkFile != null && !"file".equalsIgnoreCase(receivedApkUri.getScheme()) && tempApkFile.getPath().contains(context.getCacheDir().getPath()) && tempApkFile.exists()) {
                if (!tempApkFile.delete()) {
                    Log.w(TAG, "getAppMetadataFromUri: Failed to delete temporary APK file: " + tempApkFile.getAbsolutePath());
                }
            }
            // Deleting the extracted directory also removes the split and OBB files returned by
            // extractSplitsFromUri, because this method needs only the base APK.
            if (extractedDirFile != null && extractedDirFile.exists()) {
                Utils.deleteRecursive(extractedDirFile);
            }
        }
    }
}
