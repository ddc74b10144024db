package com.sytebex.plugins.appmanager;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Centralized service to manage file I/O, caching, and extraction.
 * This does not depend on any specific persistence backend.
 */
public class FileCacheManager {
    private static final String TAG = "CustomLog.FileCacheManager";
    private final Context context;
    /**
     * Keyed by the URI string, so two URIs that point to the same file get separate entries and
     * separate temp copies.
     */
    private final Map<String, CacheEntry> fileCache = new ConcurrentHashMap<>();

    /**
     * Either field may be null: tempFile when built empty, extractedDir whenever the source is a
     * single APK rather than a split bundle.
     */
    public static class CacheEntry {
        public File tempFile;
        public File extractedDir;

        public CacheEntry() {
        }

        public CacheEntry(File tempFile, File extractedDir) {
            this.tempFile = tempFile;
            this.extractedDir = extractedDir;
        }
    }

    public FileCacheManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        this.context = context;
    }

    /**
     * Clears the cached files and directories for a given URI.
     *
     * @param uri The URI whose cache entry is to be cleared.
     */
    public void clearFileCache(Uri uri) {
        if (uri == null) {
            return;
        }
        String uriStr = uri.toString();
        // The files are deleted before the entry is removed, so a concurrent prepareTempFiles for
        // the same URI may briefly get an entry whose files are gone.
        CacheEntry removed = fileCache.get(uriStr);
        if (removed != null) {
            PluginLogger.d(TAG + ".clearFileCache", "Clearing cache for URI: " + uriStr);

            Utils.deleteRecursive(removed.tempFile);
            Utils.deleteRecursive(removed.extractedDir);

            fileCache.remove(uriStr);
        } else {
            PluginLogger.d(TAG + ".clearFileCache", "No cache entry found for URI: " + uriStr);
        }
    }

    /**
     * Clears all cached files and directories.
     */
    public void clearAllFileCache() {
        PluginLogger.d(TAG + ".clearAllFileCache", "Clearing all file caches, " + fileCache.size() + " entries to be removed");
        for (CacheEntry entry : fileCache.values()) {
            Utils.deleteRecursive(entry.tempFile);
            Utils.deleteRecursive(entry.extractedDir);
        }
        fileCache.clear();
        PluginLogger.d(TAG + ".clearAllFileCache", "All file caches cleared");
    }

    /**
     * Prepares temporary files for parsing by copying to a temp file and extracting
     * if it's a split APK bundle.
     *
     * @param uri The Uri pointing to the file to be processed.
     * @return A CacheEntry object containing paths to the prepared files.
     * @throws IOException If an I/O error occurs during the preparation.
     */
    public CacheEntry prepareTempFiles(Uri uri) throws IOException {
        String uriStr = uri.toString();

        // The check and the later put are not atomic, so two callers missing at once both copy the
        // file and the second put replaces the first entry, leaving its files unreferenced.
        if (fileCache.containsKey(uriStr)) {
            PluginLogger.d(TAG + ".prepareTempFiles", "Cache hit for URI: " + uriStr);
            return fileCache.get(uriStr);
        }

        PluginLogger.d(TAG + ".prepareTempFiles", "Cache miss for URI: " + uriStr + ", processing file");
        File tempFile = null;
        File extractedDir = null;
        CacheEntry entry = new CacheEntry();

        try {
            tempFile = copyToTempFile(uri);
            entry.tempFile = tempFile;

            if (isSplitBundle(tempFile)) {
                PluginLogger.d(TAG + ".prepareTempFiles", "File is a split bundle, extracting now...");
                // Extraction reads the local temp copy rather than the original URI, since ZipFile
                // needs a real file path.
                extractedDir = extractAllFromUri(Uri.fromFile(tempFile));
                entry.extractedDir = extractedDir;
                PluginLogger.d(TAG + ".prepareTempFiles", "Extraction complete, extracted to: " + extractedDir.getAbsolutePath());
            } else {
                PluginLogger.d(TAG + ".prepareTempFiles", "File is a single APK, no extraction needed");
            }

            // Only fully prepared entries are cached; on any failure nothing is stored and partial
            // files are removed.
            fileCache.put(uriStr, entry);
            PluginLogger.d(TAG + ".prepareTempFiles", "Stored new entry in cache for URI: " + uriStr);
            return entry;
        } catch (Exception e) {
            PluginLogger.e(TAG + ".prepareTempFiles", "Error during temp file preparation, cleaning up", e);

            // Clean up on failure
            if (tempFile != null && !tempFile.delete()) {
                PluginLogger.w(TAG + ".prepareTempFiles", "Failed to delete temp file");
            }
            if (extractedDir != null) {
                Utils.deleteRecursive(extractedDir);
            }

            throw new IOException("FAILED TO PREPARE TEMP FILES", e);
        }
    }

    /**
     * Copies the content from a given URI to a temporary file.
     *
     * @param uri The source URI of the file to copy.
     * @return A File object pointing to the temporary copy.
     * @throws IOException If the copy operation fails.
     */
    public File copyToTempFile(Uri uri) throws IOException {
        File tempFile;
        if (uri == null) {
            throw new IOException("CANNOT COPY FILE: THE PROVIDED URI CANNOT BE NULL.");
        }

        // Each call creates a new file in the app cache directory; callers own it and must delete
        // it, which the cache does through clearFileCache.
        tempFile = File.createTempFile("apk_", ".tmp", context.getCacheDir());
        PluginLogger.d(TAG + ".copyToTempFile", "Created temporary file for copying: " + tempFile.getAbsolutePath());

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tempFile)) {
            if (in == null) {
                throw new FileNotFoundException("CANNOT GET INPUT STREAM FROM URI: " + uri + ". THE PROVIDER RETURNED NULL.");
            }

            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            PluginLogger.d(TAG + ".copyToTempFile", "Successfully copied URI content to temporary file");
            return tempFile;
        } catch (Exception e) {
            // The partial copy is removed so a failed read leaves no truncated file behind.
            if (tempFile.exists() && !tempFile.delete()) {
                PluginLogger.w(TAG + ".copyToTempFile", "Failed to delete incomplete temp file after exception: " + tempFile.getAbsolutePath());
            }

            throw new IOException("AN ERROR OCCURRED WHILE COPYING THE FILE TO A TEMPORARY LOCATION. URI: " + uri, e);
        }
    }

    /**
     * Extracts all files from a ZIP archive with path and size checks.
     *
     * @param uri The URI of the source ZIP file.
     * @return The temporary directory containing the extracted files.
     * @throws IOException If extraction fails.
     */
    private File extractAllFromUri(Uri uri) throws IOException {
        PluginLogger.d(TAG + ".extractAllFromUri", "Starting extraction from archive: " + uri);
        // Assumes a file URI, as built by prepareTempFiles; getPath on a content URI would not
        // name a real file.
        File zipFile = new File(uri.getPath());

        // Check available space before extraction
        checkAvailableSpace(zipFile.length() * 2);

        // The millisecond timestamp names the directory; if two extractions start in the same
        // millisecond, mkdirs fails for the second and it throws.
        File extractDir = new File(context.getCacheDir(), "splits_extract_" + System.currentTimeMillis());
        if (!extractDir.mkdirs()) {
            throw new IOException("FAILED TO CREATE A TEMPORARY DIRECTORY FOR EXTRACTION: " + extractDir.getAbsolutePath());
        }
        PluginLogger.d(TAG + ".extractAllFromUri", "Extraction directory created at: " + extractDir.getAbsolutePath());

        try (ZipFile zipFileObj = new ZipFile(zipFile)) {
            long totalExtracted = 0;
            for (Enumeration<? extends ZipEntry> entries = zipFileObj.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();

                // Security: Validate against path traversal
                if (name.contains("..")) {
                    throw new IOException("INVALID ZIP ENTRY PATH: " + name);
                }

                if (entry.isDirectory()) {
                    continue;
                }

                // Directory structure is dropped and only the last path segment kept, so entries
                // with the same file name in different folders overwrite each other.
                File outFile = new File(extractDir, new File(name).getName());

                try (InputStream is = zipFileObj.getInputStream(entry);
                     OutputStream os = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[16384];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                        totalExtracted += len;
                        // Zip bomb protection: check maximum extraction size (500 MB)
                        if (totalExtracted > 524288000L) {
                            throw new IOException("ZIP BOMB DETECTED: EXCEEDED MAX EXTRACT SIZE");
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The caller never receives a failed extraction's directory, so it is removed here.
            Utils.deleteRecursive(extractDir);
            throw e;
        }

        PluginLogger.d(TAG + ".extractAllFromUri", "Extraction from archive completed");
        return extractDir;
    }

    /**
     * Checks if a file is a ZIP archive by inspecting its "magic number".
     *
     * @param file The file to check.
     * @return true if the file is a ZIP archive, false otherwise.
     */
    public boolean isZip(File file) {
        // Shorter than 4 bytes cannot hold the signature, so such files are rejected without
        // opening them.
        if (file == null || !file.exists() || file.length() < 4) {
            return false;
        }

        try (InputStream is = new FileInputStream(file)) {
            byte[] magic = new byte[4];
            // A single read may return fewer than 4 bytes even for a larger file; that case is
            // treated as not a ZIP.
            if (is.read(magic) == 4) {
                // The "magic number" for a ZIP file is PK\x03\x04
                return magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
            }
        } catch (IOException e) {
            PluginLogger.e(TAG + ".isZip", "I/O error checking if file is a ZIP archive", e);
        }
        return false;
    }

    /**
     * Determines if a file is a split APK bundle by checking for split APK content.
     *
     * @param file The ZIP archive to check.
     * @return true if the archive contains split APK files, false otherwise.
     */
    public boolean isSplitBundle(File file) {
        if (!isZip(file)) return false;

        try (ZipFile zipFile = new ZipFile(file)) {
            // A root AndroidManifest.xml marks an ordinary APK, which is itself a ZIP, so it is
            // not treated as a bundle even if it also contains .apk entries.
            if (zipFile.getEntry("AndroidManifest.xml") != null) {
                return false;
            }

            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                // Matches .apk at any depth and in any case; toLowerCase uses the default locale.
                if (entries.nextElement().getName().toLowerCase().endsWith(".apk")) {
                    return true;
                }
            }
        } catch (IOException e) {
            PluginLogger.e(TAG + ".isSplitBundle", "Could not inspect ZIP file to determine if it's a split bundle", e);
        }
        return false;
    }

    /**
     * Checks if sufficient storage space is available for the operation.
     *
     * @param estimatedSize Estimated size needed in bytes
     * @throws IOException If insufficient space is available
     */
    private void checkAvailableSpace(long estimatedSize) throws IOException {
        File cacheDir = context.getCacheDir();
        StatFs stat = new StatFs(cacheDir.getPath());
        long availableBytes = stat.getAvailableBytes();

        // Add 50MB buffer for safety
        long requiredBytes = estimatedSize + (50 * 1024 * 1024);

        PluginLogger.d(TAG + ".checkAvailableSpace", "Required space (including 50MB margin): " + (requiredBytes / (1024 * 1024)) + " MB");
        PluginLogger.d(TAG + ".checkAvailableSpace", "Available space: " + (availableBytes / (1024 * 1024)) + " MB");

        if (availableBytes < requiredBytes) {
            throw new IOException("NOT ENOUGH STORAGE SPACE TO PROCEED. " +
                    (requiredBytes / (1024 * 1024)) + " MB REQUIRED, BUT ONLY " +
                    (availableBytes / (1024 * 1024)) + " MB IS AVAILABLE.");
        }
    }
}
