package com.midavel.plugins.appmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility methods that are used by other classes.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Converts a Drawable into a Bitmap. It's a robust conversion that handles various
     * Drawable types. Returns null if the drawable is null.
     * @param drawable The Drawable to convert.
     * @return The converted Bitmap, or null if the drawable was null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            Log.w(TAG, "drawableToBitmap: Drawable was null.");
            return null;
        }
        // Drawables with no intrinsic size report -1 (for example a plain ColorDrawable), so each
        // side is clamped to at least 1 pixel; a 0 or negative size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its old or empty bounds and
        // the bitmap stays blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Converts a Bitmap to a Base64 encoded String.
     * Returns null if the bitmap is null or if an IOException occurs during compression.
     * @param bitmap The Bitmap to convert.
     * @return A Base64 string representation of the bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            Log.w(TAG, "bitmapToBase64: Bitmap was null.");
            return null;
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // PNG is lossless, so the quality value of 100 is ignored; transparency is kept
            // because the bitmap is ARGB_8888.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // NO_WRAP keeps the result on one line, with no newline every 76 characters, so it can
            // be embedded directly in a data URI or JSON string.
            return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "bitmapToBase64: Failed to convert bitmap.", e);
            return null;
        }
    }

    /**
     * Copies a file from a source to a destination. This method is safe against null
     * parameters and ensures resources are closed properly.
     * @param source The source file.
     * @param destination The destination file.
     * @throws IOException if a file I/O error occurs.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (source == null || destination == null) {
            throw new IOException("Source and destination files cannot be null.");
        }
        // An existing destination is truncated and overwritten; both streams are closed even when
        // a read or write throws.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream; the loop also stops on a 0 return, which a
            // blocking file stream does not give for a non-empty buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Recursively deletes a file or directory. If the file is a directory,
     * all of its contents are deleted first. This method is safe against null inputs
     * and logs a warning if a file fails to be deleted.
     * @param fileOrDirectory The file or directory to delete.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;
        // Children must be deleted first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles returns null on an I/O error or missing permission, in which case only the
            // directory itself is tried and that delete will fail and be logged.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Failure is only logged, never thrown, so callers cannot tell whether the whole tree was
        // removed.
        if (!fileOrDirectory.delete()) {
            Log.w(TAG, "deleteRecursive: Failed to delete file: " + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * Recursively deletes a file or directory from a file:// URI.
     * This method is safe against null inputs.
     * @param uri The file:// URI of the file or directory to delete.
     */
    public static void deleteRecursiveFromUri(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            Log.w(TAG, "deleteRecursiveFromUri: URI or its path is null.");
            return;
        }
        deleteRecursive(new File(uri.getPath()));
    }

    /**
     * Gets the package name from an APK file given its absolute path.
     * This method is safe against null parameters.
     * @param context The application context.
     * @param apkPath The absolute path to the .apk file.
     * @return The package name of the app, or null if it cannot be determined.
     */
    public static String getPackageNameFromApk(Context context, String apkPath) {
        if (context == null || apkPath == null) {
            Log.w(TAG, "getPackageNameFromApk: Context or apkPath is null.");
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 parse only the manifest basics; a file that is not a valid APK returns null
        // rather than throwing.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        return packageInfo != null ? packageInfo.packageName : null;
    }

    /**
     * Extracts the package name from an APK file given its content URI.
     * This method is safe against null parameters and ensures resources are closed properly.
     * @param context The application context.
     * @param apkUri The content URI of the .apk file.
     * @return The package name of the app, or null if it cannot be determined.
     */
    public static String getPackageNameFromApkContentUri(Context context, Uri apkUri) {
        if (context == null || apkUri == null) {
            Log.w(TAG, "getPackageNameFromApkContentUri: Context or apkUri is null.");
            return null;
        }
        File temporaryApkFile = null;
        try {
            // getPackageArchiveInfo needs a filesystem path, so the content URI is copied into a
            // cache file first.
            temporaryApkFile = File.createTempFile("temp_apk", ".apk", context.getCacheDir());
            try (
                InputStream inputStream = context.getContentResolver().openInputStream(apkUri);
                OutputStream outputStream = new FileOutputStream(temporaryApkFile)) {
                // The return here still runs the finally block, so the empty temporary file is
                // deleted.
                if (inputStream == null) {
                    Log.e(TAG, "getPackageNameFromApkContentUri: Failed to open input stream from URI: " + apkUri);
                    return null;
                }
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            // The copy streams are closed before parsing so the whole file is flushed to disk.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(temporaryApkFile.getAbsolutePath(), 0);
            return (packageInfo != null) ? packageInfo.packageName : null;
        } catch (IOException e) {
            Log.e(TAG, "getPackageNameFromApkContentUri: Failed to process APK from URI: " + apkUri, e);
            return null;
        } finally {
            // Ensure the temporary file is always deleted.
            if (temporaryApkFile != null && temporaryApkFile.exists()) {
                if (!temporaryApkFile.delete()) {
                    Log.w(TAG, "getPackageNameFromApkContentUri: Failed to delete temporary file: " + temporaryApkFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Gets the file name from a content:// or file:// URI.
     * This method is safe against null parameters and handles different URI schemes.
     * It ensures any cursor used is properly closed.
     * @param context The application context.
     * @param uri The URI to get the file name from.
     * @return The file name as a String, or null if it cannot be determined.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            Log.w(TAG, "getFileNameFromUri: Context or URI is null.");
            return null;
        }
        String fileName = null;
        // First, try to get the file name from the content resolver query.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Use try-with-resources to ensure the cursor is closed.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex returns -1 when the provider has no display name column.
                    if (displayNameIndex != -1) {
                        fileName = cursor.getString(displayNameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getFileNameFromUri: Failed to query content resolver for file name.", e);
            }
        }
        // If content resolver fails, fall back to getting the name from the URI path.
        if (fileName == null) {
            String path = uri.getPath();
            if (path != null) {
                // For example a path of /storage/docs/app.apk yields app.apk; a path ending in a
                // slash yields an empty string.
                int cut = path.lastIndexOf('/');
                if (cut != -1) {
                    fileName = path.substring(cut + 1);
                }
            }
        }
        return fileName;
    }

    /**
     * Safely retrieves a list of URIs from a Map.
     * @param hashMap The map to retrieve the list from.
     * @param key The key for the list.
     * @return A List of Uris, or a new empty ArrayList if the key is not found or the type is incorrect.
     */
    @SuppressWarnings("unchecked")
    public static List<Uri> getUriListFromMap(Map<String, Object> hashMap, String key) {
        // A null map throws NullPointerException here; a missing key or a non-list value returns a
        // new empty list.
        Object value = hashMap.get(key);
        if (value instanceof List) {
            try {
                // Generic types are erased, so this cast never checks elements and never throws; a
                // non-Uri element surfaces later as a ClassCastException where it is read.
                return (List<Uri>) value;
            } catch (ClassCastException e) {
                Log.w(TAG, "getUriListFromMap: List for key '" + key + "' contained an invalid type.", e);
            }
        }
        return new ArrayList<>();
    }
}
