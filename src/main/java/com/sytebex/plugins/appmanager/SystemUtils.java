package com.sytebex.plugins.appmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for interacting with Android system APIs and resources.
 * Provides methods for checking deep link availability, file operations, and backups.
 */
public class SystemUtils {

    /** Application context used for accessing system services and resources */
    private final Context context;

    /** Custom log tag for system utility operations */
    private static final String TAG = "CustomLog.SystemUtils";

    /**
     * Constructor for SystemUtils
     *
     * @param context Application context required for system operations.
     * @throws IllegalArgumentException If context is null.
     */
    public SystemUtils(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        this.context = context;

    }

    // --------------------------------------- HEADER: DEEP LINKS ---------------------------------------

    /**
     * Checks whether any activity can handle a VIEW intent for the given URI.
     *
     * @param uri The deep link URI to check.
     * @return True if an activity resolves the URI, false otherwise (or if the URI is null).
     */
    public boolean isDeepLinkAvailable(Uri uri) {

        // The constructor already rejects a null context, so only a null URI can make this true.
        if (context == null || uri == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, which is
        // what startActivity with this implicit intent would consider. Package visibility rules on
        // newer Android versions can make this return null even if a handler is installed.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;

    }

    // --------------------------------------- HEADER: FILE UTILITIES ---------------------------------------

    /**
     * Retrieves multiple file-related information from a given URI.
     * This method consolidates file size and modification time retrieval.
     *
     * @param fileURI The URI of the file.
     * @return A {@link JSObject} containing "fileSize" (long, bytes) and "fileCreationTime" (long, modification
     *         time in milliseconds since epoch). Both values will be -1 if the URI is null.
     */
    public JSObject getQuickFileInfo(Uri fileURI) {

        // The object holding the file details
        JSObject fileDetails = new JSObject();

        // The URI of the file is null
        if (fileURI == null) {
            PluginLogger.w(TAG + ".getQuickFileInfo", "Input URI is null, cannot get file info");

            // Both keys are always present so callers can read them without null checks; -1 marks
            // "unknown".
            fileDetails.put("fileSize", -1L);
            fileDetails.put("fileCreationTime", -1L);
            return fileDetails;
        }

        // -----> Get Size
        long fileSize;
        try {
            // Failures here mean -1, while the timestamp helper reports failure as 0 without
            // throwing, so callers can see either -1 or 0 for an unknown modification time.
            fileSize = getFileSizeByURI(fileURI); // This method already handles content/file URIs
        } catch (Exception e) {
            PluginLogger.e(TAG + ".getQuickFileInfo", "Failed to get file size for URI: " + fileURI, e);
            fileSize = -1; // Indicate failure
        }

        // -----> Get Modification Time
        long fileCreationTime = -1;
        try {
            fileCreationTime = getFileModifiedTimestampByURI(fileURI);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".getQuickFileInfo", "Failed to get file modified time for URI: " + fileURI, e);
        }

        fileDetails.put("fileSize", fileSize);
        fileDetails.put("fileCreationTime", fileCreationTime);

        return fileDetails;

    }

    /**
     * Gets the file modification date of a file, from the specified URI.
     * Simple wrapper for file/ content URIs.
     *
     * @param fileURI A URI representing a file.
     * @return The modified timestamp of the file, in milliseconds, or 0 if it cannot be determined.
     */
    public long getFileModifiedTimestampByURI(Uri fileURI) {

        // Verify the provided URI
        if (fileURI == null) {
            PluginLogger.w(TAG + ".getFileModifiedTimestampByURI", "Cannot get file timestamp, the provided URI was null");
            return 0;
        }

        // CASE 1: URI has "content" scheme, getting the modification date using the cursor
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(fileURI.getScheme())) {

            final String DATE_MODIFIED_COLUMN = "date_modified"; // Constant for the column name
            String[] projection = { DATE_MODIFIED_COLUMN };

            // Getting a cursor for the content resolver as per the fileURI
            try (Cursor cursor = context.getContentResolver().query(fileURI, projection, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(DATE_MODIFIED_COLUMN);
                    // The provider stores date_modified in seconds since epoch, so multiply by
                    // 1000 to match File.lastModified(); e.g. 1700000000 s becomes 1700000000000
                    // ms. A missing column falls through to the shared failure path and returns 0.
                    if (columnIndex > -1) return cursor.getLong(columnIndex) * 1000; // Convert seconds to ms

                }

            } catch (Exception e) {
                PluginLogger.w(TAG + ".getFileModifiedTimestampByURI", "Could not get file timestamp from cursor for URI: " + fileURI + ", reason: " + e.getMessage());
            }

        }
        // CASE 2: URI has "file" scheme, use the direct file path.
        else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(fileURI.getScheme())) {

            String filePath = fileURI.getPath();
            if (filePath != null) {
                File file = new File(filePath);
                // A file that does not exist falls through and yields 0. A directory would pass
                // exists() and return its own timestamp.
                if (file.exists()) return file.lastModified();
            }

        }

        // If it reaches here, it forwards as an error, no date found to be forwarded
        PluginLogger.w(TAG + ".getFileModifiedTimestampByURI", "Could not determine file modification timestamp for URI: " + fileURI);

        return 0;

    }

    /**
     * Gets the size of a file provided via a URI.
     * When using a content URI, the size is queried from the content resolver, and -1 is returned
     * if it could not be read. When this method is used with a file URI, the size is read directly
     * from the filesystem. Any other case throws an exception.
     *
     * @param fileURI A URI representing a file.
     * @return The file size in bytes, or -1 for a content URI whose size could not be read.
     * @throws IOException If the URI is null or if its size could not be determined.
     */
    public long getFileSizeByURI(Uri fileURI) throws IOException {

        // Verify the provided URI
        if (fileURI == null) {
            throw new IOException("CANNOT GET FILE SIZE: THE PROVIDED URI CANNOT BE NULL.");
        }

        // CASE 1: URI has "content" scheme, getting the file size using the cursor, as it should
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(fileURI.getScheme())) {

            // Getting a cursor for the content resolver as per the fileURI
            try (Cursor cursor = context.getContentResolver().query(fileURI, null, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // Only the first row is read; a provider that returns several rows has the
                    // rest ignored.
                    if (columnIndex != -1) return cursor.getLong(columnIndex);

                }

            } catch (Exception e) {
                PluginLogger.w(TAG + ".getFileSizeByURI", "Error querying cursor for size: " + e.getMessage());
            }

            // Content URIs never throw for a missing size: a null cursor, an empty cursor, an
            // absent SIZE column or a query error all end here with -1. A provider may also store
            // null in the SIZE column, which getLong reads as 0 rather than -1.
            return -1;

        }
        // CASE 2: URI has "file" scheme, use the direct file path.
        else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(fileURI.getScheme())) {

            String filePath = fileURI.getPath();
            if (filePath != null) {
                File file = new File(filePath);
                // exists() is true for directories too, and length() of a directory is not a
                // content size.
                if (file.exists()) return file.length();
            }

        }

        // If it reaches here, it forwards as an error, no valid size was found to be returned
        throw new IOException("UNABLE TO DETERMINE FILE SIZE FOR THE URI: " + fileURI);

    }

    // --------------------------------------- HEADER: FILE MANAGEMENT ---------------------------------------

    /**
     * Creates a backup copy of the specified file in the app's private external directory.
     * The backup file name retains the original file name with a date and time suffix.
     *
     * @param fileUri The URI of the file to back up.
     * @throws IOException If the backup operation fails (e.g., null URI, unable to resolve
     *                             file name, failed to create directory, or I/O error during copy).
     */
    public void backupAppFile(Uri fileUri) throws IOException {

        // Check if the URI is null
        if (fileUri == null) {
            throw new IOException("FILE BACKUP FAILED: THE PROVIDED FILE URI CANNOT BE NULL.");
        }

        // Debug print
        PluginLogger.d(TAG + ".backupAppFile", "Starting backup for file: " + fileUri);

        // Try to build a name for the file to be backed up, to later use retrieve and store it locally
        String originalFileName = getFileNameFromUri(fileUri);

        if (originalFileName == null) {
            throw new IOException("FILE BACKUP FAILED: UNABLE TO RESOLVE A FILE NAME FROM THE URI: " + fileUri);
        }

        // Create a new file from the provided URI, for its backup
        int dotIndex = originalFileName.lastIndexOf('.');
        // Only the last dot splits the name, so "data.tar.gz" keeps "data.tar" as name and ".gz"
        // as extension. A leading dot, as in ".config", gives an empty name and the whole string
        // as extension.
        String name = dotIndex != -1 ? originalFileName.substring(0, dotIndex) : originalFileName;
        String ext = dotIndex != -1 ? originalFileName.substring(dotIndex) : "";

        // Locale.US keeps the digits ASCII whatever the device locale is, e.g. "notes.txt" becomes
        // "notes_20240131_142530.txt". The resolution is one second, so two backups of the same
        // name within a second write to the same file and the later one overwrites the earlier.
        String backupFileName = name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ext;

        // Build the backup directory
        File backupDir = new File(context.getExternalFilesDir(null), "backup");

        // mkdirs() can also return false if another caller created the directory in the meantime,
        // which this check would report as a failure.
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            throw new IOException("FILE BACKUP FAILED: " + "COULD NOT CREATE THE BACKUP DIRECTORY: " + backupDir.getAbsolutePath());
        }

        File backupFile = new File(backupDir, backupFileName);
        PluginLogger.d(TAG + ".backupAppFile", "Backing up file to: " + backupFile.getAbsolutePath());

        // The output file is opened before the null check on the input stream, so a failed open
        // still leaves an empty file in the backup directory. A copy that fails midway also leaves
        // its partial file behind.
        try (InputStream is = context.getContentResolver().openInputStream(fileUri);
             OutputStream os = new FileOutputStream(backupFile)) {

            if (is == null) {
                throw new IOException("FAILED TO OPEN INPUT STREAM FOR THE FILE TO BE BACKED UP: " + fileUri);
            }

            byte[] buffer = new byte[16 * 1024];
            int bytesRead;

            // read() returns -1 at end of stream. Testing for > 0 also stops on a 0-byte read,
            // which a blocking read with a non-empty buffer does not return.
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }

            PluginLogger.d(TAG + ".backupAppFile", "Backup completed successfully");

        } catch (IOException e) {
            PluginLogger.e(TAG + ".backupAppFile", "Error copying the file to the backup location", e);
            // The error is wrapped again so the message carries the backup context while the cause
            // keeps the original stack trace.
            throw new IOException("Error copying the file to the backup location. Reason: " + e.getMessage(), e);
        }

    }

    // --------------------------------------- HEADER: UTILITY HELPERS ---------------------------------------

    /**
     * Retrieves the file name from a URI.
     *
     * @param uri The URI of the file.
     * @return The name of the file, or null if it cannot be determined.
     */
    public String getFileNameFromUri(Uri uri) {
        return Utils.getFileNameFromUri(this.context, uri);
    }

}
