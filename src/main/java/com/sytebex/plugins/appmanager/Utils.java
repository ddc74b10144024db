package com.sytebex.plugins.appmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A collection of utility methods used by the AppManager plugin.
 */
public class Utils {
    private static final String TAG = "CustomLog.Utils";

    /**
     * Converts a drawable (like an app icon) into a bitmap image.
     * Handles cases where the drawable is null or empty.
     *
     * @param drawable The drawable to convert.
     * @return A {@link Bitmap} object, or null if the conversion fails.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            PluginLogger.w(TAG + ".drawableToBitmap", "Drawable was null. Cannot create a bitmap.");
            return null;
        }
        try {
            // Ensure width and height are at least 1 to avoid crashing on zero-sized bitmaps.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds match the canvas so drawables with no intrinsic size (-1) still draw into the
            // 1x1 fallback.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            PluginLogger.e(TAG + ".drawableToBitmap", "An unexpected error occurred while converting a drawable to a bitmap.", e);
            return null;
        }
    }

    /**
     * Converts a bitmap into a Base64 encoded WEBP string.
     *
     * @param bitmap The bitmap to convert.
     * @return A Base64 string, or null if the conversion fails.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return bitmapToBase64(bitmap, false);
    }

    /**
     * Converts a bitmap into a Base64 encoded WEBP or PNG string.
     *
     * @param bitmap The bitmap to convert.
     * @param transparent Whether to preserve transparency.
     * @return A Base64 string, or null if the conversion fails.
     */
    public static String bitmapToBase64(Bitmap bitmap, boolean transparent) {
        if (bitmap == null) {
            PluginLogger.w(TAG + ".bitmapToBase64", "Bitmap was null. Cannot convert to base64.");
            return null;
        }
        try {
            if (transparent) {
                // Transparent output keeps full size and uses lossless PNG at quality 100, so it
                // can be much larger than the scaled WEBP path.
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // NO_WRAP keeps the string on one line with no inserted newlines.
                    return Base64.encodeToString(byteArray, Base64.NO_WRAP);
                }
            }

            // Scale the bitmap down to 96x96 to reduce memory and data transfer size.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                // Use lossy WEBP where available, plain WEBP on older Android versions.
                Bitmap.CompressFormat format = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
                // Quality 50 trades fidelity for size; on API 30+ this is explicitly lossy, on
                // older versions plain WEBP is used.
                scaledBitmap.compress(format, 50, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                return Base64.encodeToString(byteArray, Base64.NO_WRAP);
            } finally {
                // Recycle the scaled bitmap if it's not the original one to free up memory.
                if (scaledBitmap != bitmap) {
                    scaledBitmap.recycle();
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG + ".bitmapToBase64", "An unexpected error occurred during the bitmap to base64 conversion process.", e);
            return null;
        }
    }

    /**
     * Heuristic to determine if an app's icon is square-ish (vs. round or adaptive).
     * It does this by sampling pixels in the corners of the bitmap and checking if a significant
     * portion are transparent, which is common for round or shaped icons.
     *
     * @param source The icon bitmap to sample.
     * @return true if the icon is likely to be square, false otherwise.
     */
    public static boolean isIconSquarish(Bitmap source) {
        if (source == null) return false;

        final int sampleSize = 64; // Downscale for performance.
        // Filtering is off so corner pixels keep their own alpha instead of being blended with the
        // opaque interior, which would weaken the transparency count.
        Bitmap scaled = Bitmap.createScaledBitmap(source, sampleSize, sampleSize, false);
        int[] pixels = new int[sampleSize * sampleSize];
        scaled.getPixels(pixels, 0, sampleSize, 0, 0, sampleSize, sampleSize);

        int transparentPixels = 0;
        int totalSampledPixels = 0;
        final int alphaThreshold = 128;
        final int testRegionSize = 10; // Check 10x10 regions in each corner.
        final double square_threshold = 0.30; // If 30% or more of corners are transparent, it's likely not square.

        for (int y = 0; y < testRegionSize; y++) {
            for (int x = 0; x < testRegionSize; x++) {
                // Check top-left corner
                if ((pixels[(y * sampleSize) + x] >>> 24) < alphaThreshold) transparentPixels++;
                // Check top-right corner
                if ((pixels[(y * sampleSize) + (sampleSize - 1 - x)] >>> 24) < alphaThreshold) transparentPixels++;
                // Check bottom-left corner
                if ((pixels[((sampleSize - 1 - y) * sampleSize) + x] >>> 24) < alphaThreshold) transparentPixels++;
                // Check bottom-right corner
                if ((pixels[((sampleSize - 1 - y) * sampleSize) + (sampleSize - 1 - x)] >>> 24) < alphaThreshold) transparentPixels++;
                totalSampledPixels += 4;
            }
        }

        // createScaledBitmap may hand back the source itself when it is already 64x64; recycling
        // it then would destroy the caller's bitmap.
        if (scaled != source) scaled.recycle();

        // With 64x64 sampling and 10x10 corners, 400 pixels are checked; 120 or more transparent
        // (30%) makes this return false, 119 or fewer returns true.
        return ((double) transparentPixels / totalSampledPixels) < square_threshold;
    }

    /**
     * Recursively deletes a directory and all of its contents.
     *
     * @param fileOrDirectory The file or directory to delete.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O error or missing permission; the directory delete
            // then simply fails and is logged.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Children are deleted first because a directory must be empty to delete; a failure is
        // only logged, so the method never throws for it.
        if (!fileOrDirectory.delete()) {
            PluginLogger.w(TAG, "Failed to delete a temporary file or directory: " + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * Reads an entire input stream into a byte array.
     *
     * @param stream The input stream to read from.
     * @return A byte array containing the stream's content.
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] readStreamToBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 16384;
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        // Reads until end of stream; the caller still owns the stream and must close it.
        while ((bytesRead = stream.read(buffer, 0, bufferSize)) != -1) {
            byteBuffer.write(buffer, 0, bytesRead);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Retrieves the package name from an APK content URI.
     * This method implements an optimized path for content URIs originating from the app's own FileProvider.
     *
     * @param context The application context.
     * @param apkContentUri The content URI of the APK file.
     * @return The package name of the APK, or null if it cannot be determined.
     */
    public static String getPackageNameFromApkContentUri(Context context, Uri apkContentUri) {
        if (context == null || apkContentUri == null) {
            PluginLogger.w(TAG + ".getPackageNameFromApkContentUri", "Cannot get package name: the context or APK URI is null.");
            return null;
        }
        PluginLogger.d(TAG + ".getPackageNameFromApkContentUri", "Attempting to get package name from URI: " + apkContentUri);
        PackageManager pm = context.getPackageManager();
        String filePath = null;

        // Step 1: Try to resolve a direct, usable file path, avoiding a copy of the file.
        String scheme = apkContentUri.getScheme();
        String authority = apkContentUri.getAuthority();
        // Only this exact authority takes the shortcut; other content URIs go through the
        // MediaStore query.
        String requiredAuthority = context.getPackageName() + ".fileprovider";

        // Optimization for content URIs from our own app's FileProvider. Build the path directly without queries.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme) && requiredAuthority.equals(authority)) {
            File cachePath = context.getCacheDir();
            // The URI path is appended under the cache directory, so this relies on the provider
            // mapping its paths onto the cache root; if it maps elsewhere, the built path won't
            // exist, parsing yields null, and the copy fallback runs.
            File targetFile = new File(cachePath, apkContentUri.getPath());
            filePath = targetFile.getAbsolutePath();
            PluginLogger.d(TAG + ".getPackageNameFromApkContentUri", "Optimized path for FileProvider URI resolved to: " + filePath);
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            // For other content URIs, try to query the MediaStore for the real file path.
            filePath = getFilePathFromContentUri(context, apkContentUri);
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            // If the URI is already a file: scheme, we can use its path directly.
            filePath = apkContentUri.getPath();
        }

        // Step 2: If a usable path was found, try to parse it directly with PackageManager.
        if (filePath != null) {
            try {
                // getPackageArchiveInfo returns null for a missing or unparseable file, which also
                // falls through to the copy below.
                PackageInfo pi = pm.getPackageArchiveInfo(filePath, 0);
                if (pi != null) {
                    PluginLogger.d(TAG + ".getPackageNameFromApkContentUri", "Successfully parsed package name from file path: " + pi.packageName);
                    return pi.packageName;
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".getPackageNameFromApkContentUri", "Failed to get package info from resolved path '" + filePath + "'. Will try fallback.", e);
                // Fall through to the slow path.
            }
        }

        // Step 3: (Slow Path) If no direct file path could be used, copy the file to a temporary location to parse it. This should be a last resort.
        PluginLogger.w(TAG + ".getPackageNameFromApkContentUri", "Could not resolve a direct file path. Using slow fallback (copying file to a temporary location).");
        File tempApkFile = null;
        try {
            // The copy lives in the cache directory and is removed in the finally block on every
            // exit, including the early return for a null stream.
            tempApkFile = File.createTempFile("temp_apk", ".apk", context.getCacheDir());
            // Both streams close before parsing, so the archive is fully flushed to disk when
            // PackageManager reads it.
            try (InputStream is = context.getContentResolver().openInputStream(apkContentUri); OutputStream os = new FileOutputStream(tempApkFile)) {
                if (is == null) {
                    PluginLogger.e(TAG + ".getPackageNameFromApkContentUri", "Failed to open input stream from URI: " + apkContentUri);
                    return null;
                }
                byte[] buffer = new byte[16384];
                int length;
                // Stops at the first read returning 0 or -1; a stream that returns 0 before its
                // end would leave a truncated copy.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }

            PackageInfo packageInfo = pm.getPackageArchiveInfo(tempApkFile.getAbsolutePath(), 0);
            return (packageInfo != null) ? packageInfo.packageName : null;

        } catch (IOException e) {
            PluginLogger.e(TAG + ".getPackageNameFromApkContentUri", "An I/O error occurred during the fallback process for URI: " + apkContentUri, e);
            return null;
        } catch (Exception e) {
            PluginLogger.e(TAG + ".getPackageNameFromApkContentUri", "An unexpected error occurred while parsing the temporary APK file.", e);
            return null;
        } finally {
            // Ensure the temporary file is always deleted.
            if (tempApkFile != null && tempApkFile.exists()) {
                if (!tempApkFile.delete()) {
                    PluginLogger.w(TAG + ".getPackageNameFromApkContentUri", "Failed to delete temporary file: " + tempApkFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Tries to resolve a content URI to a direct file system path by querying the MediaStore.
     */
    public static String getFilePathFromContentUri(Context context, Uri uri) {
        String filePath = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The DATA column may be absent or null for many providers, in which case null is returned
        // and callers fall back.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Throws if the provider omits DATA from the result; the catch below turns that
                // into a null result.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                filePath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            PluginLogger.w(TAG + ".getFilePathFromContentUri", "Could not resolve a direct file path from the content URI: " + uri + ". Reason: " + e.getMessage());
        }
        return filePath;
    }

    /**
     * Resolves a content URI to its original file name.
     * This method combines multiple strategies.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            PluginLogger.w(TAG + ".getFileNameFromUri", "Context or URI is null. Cannot determine file name.");
            return null;
        }

        String fileName = null;

        // Strategy 1: For content URIs, query for MediaStore.Files.FileColumns.DATA first.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // First, try to get the full path via MediaStore.Files.FileColumns.DATA and extract the name from it.
            String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Try to get the name from the full path column first.
                    int dataColIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    // getColumnIndex returns -1 when the provider doesn't supply the column, so
                    // each column is checked before reading.
                    if (dataColIndex > -1) {
                        String filePath = cursor.getString(dataColIndex);
                        if (filePath != null) {
                            fileName = new File(filePath).getName();
                        }
                    }
                    // If that fails, fall back to the DISPLAY_NAME column.
                    if (fileName == null) {
                        int displayNameColIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        if (displayNameColIndex > -1) {
                            fileName = cursor.getString(displayNameColIndex);
                        }
                    }
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".getFileNameFromUri", "Consolidated query failed. Will try final fallback.", e);
            }
        }
        // Strategy 2: Final fallback to the last path segment of the URI.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = uri.getLastPathSegment();
        }

        if (fileName != null) {
            // Decode the URL-encoded file name from the URI (e.g., %20 for space).
            String decodedFileName = Uri.decode(fileName);

            // Remove duplicate copy markers like " (1)" or " (2)".
            // This regex finds optional whitespace, followed by a number in parentheses, before a file extension.
            String cleanedName = decodedFileName.replaceAll("\\s*\\(\\d+\\)(?=\\.[^.]+$)", "");

            // Strip a trailing numeric suffix (e.g., "myapp.apk.12345"), but only for known package/bundle extensions.
            if (cleanedName.matches(".*\\.(apk|xapk|apks|apkm|gapk)\\.\\d+$")) {
                int lastDotIndex = cleanedName.lastIndexOf('.');
                return cleanedName.substring(0, lastDotIndex);
            } else {
                return cleanedName;
            }
        }

        // Only reached when the URI has no last path segment and no query produced a name.
        PluginLogger.e(TAG + ".getFileNameFromUri", "All strategies failed to determine a filename for the URI: " + uri);
        return null;
    }
}
