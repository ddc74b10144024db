/*
 * Inspects an Android package file or a split APK archive and reports its metadata, its
 * signing-certificate and file hashes, and the set of split files to install on this device. Both
 * public entry points first ask FileCacheManager to prepare temporary files for the URI. They then
 * use isSplitBundle to choose between parsing that file directly and running
 * analyzeExtractedSplits over the cache entry's extraction directory, after which they parse the
 * base APK found there instead. analyzeExtractedSplits sorts extracted files into base, ABI,
 * language, DPI and feature groups by file-name conventions, picks one config split per dimension
 * from preferences or device properties, and returns FileProvider URIs plus JSON arrays. ABI names
 * are compared with hyphens replaced by underscores everywhere, so device values, lib/ folder
 * names and split identifiers line up.
 */
package com.sytebex.plugins.appmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;

/**
 * A specialized class responsible for analyzing APK files and app splits.
 * <p>
 * This class contains the core logic for parsing metadata, calculating hashes,
 * and categorizing split bundles.
 */
public class AppAnalyzer {

    /**
     * Log tag prefix; each log call appends a dot and the method name, giving tags such as
     * "CustomLog.AppAnalyzer.getAppHashes".
     */
    private static final String TAG = "CustomLog.AppAnalyzer";

    /**
     * Supplies the PackageManager, display metrics and the package name used to build the
     * FileProvider authority "<package>.fileprovider".
     */
    private final Context context;
    /**
     * Owns the temporary copy of the input and its extraction directory; every public method here
     * goes through it before touching any file.
     */
    private final FileCacheManager fileCacheManager;

    public AppAnalyzer(Context context, FileCacheManager fileCacheManager) {
        // Both dependencies are checked once here, so the other methods dereference them without
        // further checks.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (fileCacheManager == null) {
            throw new IllegalArgumentException("FileCacheManager cannot be null.");
        }
        this.context = context;
        this.fileCacheManager = fileCacheManager;
    }

    /**
     * Extracts comprehensive metadata from an APK file or split bundle URI.
     * <p>
     * For split bundles, this method identifies the base APK and reports all available
     * splits. It also determines the most compatible ABI for the current device and
     * inspects APKs for native libraries to detect their ABIs.
     */
    public JSObject getAppMetadataFromUri(Uri uri) throws Exception {
        // This log runs before the null check, so a null URI is logged as the text null just
        // before the exception is thrown.
        PluginLogger.d(TAG + ".getAppMetadataFromUri", "Starting metadata retrieval for URI: " + uri);
        if (uri == null) {
            throw new Exception("Cannot get app metadata: the provided input URI cannot be null.");
        }

        JSObject metadata = new JSObject();
        // Filled either from the bundle analysis or from the single APK's lib/ entries, then used
        // to pick selectedAbi further down.
        List<String> availableAbisList = new ArrayList<>();

        try {
            // Collect device-specific information to help the client make informed choices.
            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Gathering device-specific information...");
            List<String> deviceSupportedAbis = new ArrayList<>();
            // Build.SUPPORTED_ABIS is in the device's order of preference; for example "arm64-v8a"
            // becomes "arm64_v8a" so it compares equal to names found in APKs and split file
            // names.
            for (String abi : Build.SUPPORTED_ABIS) {
                deviceSupportedAbis.add(abi.replace('-', '_'));
            }
            metadata.put("deviceSupportedAbis", new JSONArray(deviceSupportedAbis));
            metadata.put("deviceLanguage", Locale.getDefault().getLanguage());

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            metadata.put("deviceDpi", dm.densityDpi);
            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Device Info - ABIs: " + deviceSupportedAbis.toString() + ", Lang: " + Locale.getDefault().getLanguage() + ", DPI: " + dm.densityDpi);

            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Preparing temporary files (using cache if available)...");

            // The entry's tempFile is the prepared copy of the input; extractedDir is only read
            // when the file turns out to be a split archive.
            FileCacheManager.CacheEntry cacheEntry = fileCacheManager.prepareTempFiles(uri);
            File fileToParse = cacheEntry.tempFile;


            boolean isSplit = isSplitBundle(fileToParse);
            metadata.put("isSplitBundle", isSplit);

            if (isSplit) {
                PluginLogger.d(TAG + ".getAppMetadataFromUri", "File identified as a split APK archive. analyzing extracted splits..");
                // Passing null for every preference makes the analysis choose all feature modules
                // and device-based ABI, language and DPI splits; here only its reporting fields
                // and base APK URI are used.
                Map<String, Object> analysis = analyzeExtractedSplits(cacheEntry, null, null, null, null);

                final Uri baseApkUri = (Uri) analysis.get("baseApk");
                if (baseApkUri == null || cacheEntry.extractedDir == null) {
                    throw new Exception("Extraction failed: the base APK or extraction directory could not be found.");
                }

                // Use the base APK from the extraction directory
                String fileName = new File(baseApkUri.getPath()).getName();
                fileToParse = new File(cacheEntry.extractedDir, fileName);
                PluginLogger.d(TAG + ".getAppMetadataFromUri", "Base APK for metadata is: " + fileToParse.getAbsolutePath());

                // Add available splits to the metadata response for the client
                Object availableAbisObj = analysis.get("availableAbis");
                if (availableAbisObj instanceof JSONArray) {
                    JSONArray abis = (JSONArray) availableAbisObj;
                    for (int i = 0; i < abis.length(); i++) {
                        availableAbisList.add(abis.getString(i));
                    }
                }

                // Falls back to scanning the base APK's own lib/ entries when the analysis reports
                // no ABI at all.
                if (availableAbisList.isEmpty()) {
                    PluginLogger.d(TAG + ".getAppMetadataFromUri", "No ABI-specific splits found. checking base APK for native libraries");
                    availableAbisList.addAll(getAbisFromApkFile(fileToParse));
                }

                metadata.put("availableLanguages", analysis.get("availableLanguages"));
                metadata.put("availableDpis", analysis.get("availableDpis"));
                metadata.put("featureSplits", analysis.get("featureSplits"));
                metadata.put("selectedFeatureSplits", analysis.get("selectedFeatureSplits"));
                // Language is reported only when one was chosen; the analysis leaves it null when
                // neither a preference nor the device language matched.
                if (analysis.get("selectedLanguage") != null)
                    metadata.put("selectedLanguage", analysis.get("selectedLanguage"));
                // The analysis uses -1 to mean no DPI split was chosen, so that value is left out;
                // nodpi (0) is still reported.
                if (analysis.get("selectedDpi") != null && ((int) analysis.get("selectedDpi")) != -1)
                    metadata.put("selectedDpi", analysis.get("selectedDpi"));

            } else {
                PluginLogger.d(TAG + ".getAppMetadataFromUri", "File identified as a single APK");
                // For a single APK, just inspect it directly.
                availableAbisList.addAll(getAbisFromApkFile(fileToParse));
            }


            // An empty list means the app ships no native code, so availableAbis and selectedAbi
            // are both left out of the response.
            if (!availableAbisList.isEmpty()) {
                metadata.put("availableAbis", new JSONArray(availableAbisList));

                // Select the first device ABI (in order of preference) that the app provides.
                String selectedAbi = null;
                // Walks device ABIs in preference order and takes the first the app offers;
                // example: device [arm64-v8a, armeabi-v7a, armeabi] with available [armeabi_v7a,
                // x86] selects armeabi_v7a.
                for (String deviceAbi : Build.SUPPORTED_ABIS) {
                    String normalizedDeviceAbi = deviceAbi.replace('-', '_');
                    if (availableAbisList.contains(normalizedDeviceAbi)) {
                        selectedAbi = normalizedDeviceAbi;
                        break;
                    }
                }

                if (selectedAbi != null) {
                    metadata.put("selectedAbi", selectedAbi);
                    PluginLogger.d(TAG + ".getAppMetadataFromUri", "Selected best ABI match for this device: " + selectedAbi);
                } else {
                    PluginLogger.w(TAG + ".getAppMetadataFromUri", "No compatible ABI found for this device's architecture: " + Arrays.toString(Build.SUPPORTED_ABIS));
                }
            } else {
                PluginLogger.d(TAG + ".getAppMetadataFromUri", "No native libraries found (ABI-agnostic/universal java/kotlin app)");
            }



            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Parsing package info from: " + fileToParse.getAbsolutePath());
            PackageManager pm = context.getPackageManager();
            // GET_PERMISSIONS makes the parsed info include requestedPermissions; for a bundle
            // this is the base APK, so permissions declared only in other splits are not listed.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(fileToParse.getAbsolutePath(), PackageManager.GET_PERMISSIONS);

            if (packageInfo == null || packageInfo.applicationInfo == null) {
                throw new Exception("Failed to parse the APK file.");
            }
            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Successfully parsed package: " + packageInfo.packageName);

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // An archive parsed this way has no install location, so both source paths are pointed
            // at the file; the icon and label calls below load resources from these paths.
            appInfo.sourceDir = fileToParse.getAbsolutePath();
            appInfo.publicSourceDir = fileToParse.getAbsolutePath();

            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Extracting icon, title, and permissions...");
            Bitmap iconBitmap = Utils.drawableToBitmap(pm.getApplicationIcon(appInfo));
            String iconBase64 = Utils.bitmapToBase64(iconBitmap);
            // The bitmap is freed right after encoding because only the Base64 string is kept.
            if (iconBitmap != null) iconBitmap.recycle();

            JSONArray permissionsList = new JSONArray();
            if (packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) permissionsList.put(p);
            }

            // The icon is returned as a data URI so the client can display it without another
            // request.
            metadata.put("icon", "data:image/webp;base64," + iconBase64);
            metadata.put("title", pm.getApplicationLabel(appInfo).toString());
            metadata.put("packageName", packageInfo.packageName);
            metadata.put("versionName", packageInfo.versionName);
            // From Android P the long version code is used, which also carries versionCodeMajor;
            // older releases only offer the int field.
            metadata.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            metadata.put("targetSdkVersion", appInfo.targetSdkVersion);
            metadata.put("minSdkVersion", appInfo.minSdkVersion);
            metadata.put("permissions", permissionsList);

            PluginLogger.d(TAG + ".getAppMetadataFromUri", "Metadata retrieval completed successfully for " + packageInfo.packageName);

            return metadata;

        } catch (Exception e) {
            PluginLogger.e(TAG + ".getAppMetadataFromUri", "Error extracting APK metadata", e);
            // Every failure, including the guard exceptions above, is rethrown with its message
            // appended and the original kept as the cause.
            throw new Exception("An unexpected error occurred while extracting the application metadata. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Calculates and returns cryptographic hashes from an APK file or split bundle.
     * For split bundles, it identifies the base APK for signature verification.
     *
     * @param uri The URI of the APK file or split bundle.
     * @return A JSObject containing the calculated hashes (signatureHash, fileHash).
     * @throws Exception if any part of the hash calculation fails.
     */
    public JSObject getAppHashes(Uri uri) throws Exception {
        if (uri == null) {
            throw new Exception("Cannot get app hashes: the provided input URI cannot be null.");
        }
        PluginLogger.d(TAG + ".getAppHashes", "Starting hash calculation for URI: " + uri);
        JSObject output = new JSObject();

        try {
            PluginLogger.d(TAG + ".getAppHashes", "Preparing temporary files (using cache if available)...");

            // Same preparation as metadata retrieval; a cached entry for the URI can be reused, so
            // calling both methods for one input need not copy or extract it twice.
            FileCacheManager.CacheEntry cacheEntry = fileCacheManager.prepareTempFiles(uri);
            File fileToParse = cacheEntry.tempFile;


            if (isSplitBundle(fileToParse)) {
                PluginLogger.d(TAG + ".getAppHashes", "File is a split bundle. analyzing to find base APK..");
                Map<String, Object> analysis = analyzeExtractedSplits(cacheEntry, null, null, null, null);
                Uri baseApkUri = (Uri) analysis.get("baseApk");

                if (baseApkUri == null || cacheEntry.extractedDir == null) {
                    throw new Exception("Extraction failed: the base APK or extraction directory could not be found.");
                }

                // Use the base APK from the extraction directory
                String baseApkFileName = new File(baseApkUri.getPath()).getName();
                fileToParse = new File(cacheEntry.extractedDir, baseApkFileName);

                PluginLogger.d(TAG + ".getAppHashes", "Base APK for hashing is: " + fileToParse.getAbsolutePath());
            } else {
                PluginLogger.d(TAG + ".getAppHashes", "File is a single APK");
            }

            PluginLogger.d(TAG + ".getAppHashes", "Parsing package info for signing certificates from: " + fileToParse.getAbsolutePath());
            PackageManager pm = context.getPackageManager();
            // Use the appropriate flag to get the signing certificates
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageArchiveInfo(fileToParse.getAbsolutePath(), flags);

            if (packageInfo == null) {
                throw new Exception("Failed to parse the APK file to get signing information.");
            }
            PluginLogger.d(TAG + ".getAppHashes", "Successfully parsed package for signing info: " + packageInfo.packageName);

            // Stays empty when no certificate can be read, so an unsigned or unparsable signature
            // block yields an empty signatureHash rather than an error.
            String signatureHash = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (packageInfo.signingInfo != null) {
                    // With several signers the current content signers are used; with one signer
                    // the certificate history is used, and in both cases only the first entry is
                    // hashed.
                    Signature[] signatures = packageInfo.signingInfo.hasMultipleSigners()
                            ? packageInfo.signingInfo.getApkContentsSigners()
                            : packageInfo.signingInfo.getSigningCertificateHistory();
                    if (signatures != null && signatures.length > 0) {
                        signatureHash = hashBytes(signatures[0].toByteArray());
                        PluginLogger.d(TAG + ".getAppHashes", "Calculated signature hash (Android P+).");
                    }
                }
            } else {
                if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                    signatureHash = hashBytes(packageInfo.signatures[0].toByteArray());
                    PluginLogger.d(TAG + ".getAppHashes", "Calculated signature hash (pre-Android P).");
                }
            }

            // Calculate the hash of the original file provided by the user, not the potentially extracted APK.
            String fileHash = computeSHA256FromFile(cacheEntry.tempFile);

            output.put("signatureHash", signatureHash);
            output.put("fileHash", fileHash);

            PluginLogger.d(TAG + ".getAppHashes", "Hash calculation completed successfully.");
            return output;

        } catch (Exception e) {
            PluginLogger.e(TAG + ".getAppHashes", "An unexpected error occurred while calculating app hashes.", e);
            throw new Exception("An unexpected error occurred while calculating app hashes. Reason: " + e.getMessage(), e);
        }
    }


    /**
     * Analyzes the contents of an already-extracted split bundle directory.
     * <p>
     * Core Responsibilities:
     * 1. Categorizes all files into base APK, feature modules, and configuration splits (ABI, language, DPI).
     * 2. Auto-selects the best ABI, language, and DPI based on the device and any user preferences.
     * 3. Automatically selects all available feature modules by default if no preference is given.
     * 4. Returns a final list of URIs ready for installation.
     *
     * @param cacheEntry       The cache entry whose extraction directory contains all files from the unzipped bundle.
     * @param preferredAbi     The user's preferred ABI to select from within a single split.
     * @param preferredLangs   A list of preferred language codes to select from within a single split.
     * @param preferredDpis    A list of preferred DPIs to select from within a single split.
     * @param featureSplits    An optional list of specific feature module names to install.
     * @return A Map containing the final list of installable Uris and various metadata.
     * @throws IOException if a base APK cannot be determined.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> analyzeExtractedSplits(FileCacheManager.CacheEntry cacheEntry, String preferredAbi, List<String> preferredLangs, List<Integer> preferredDpis, List<String> featureSplits) throws IOException {
        PluginLogger.d(TAG + ".analyzeExtractedSplits", "Analyzing extracted splits...");
        // Requires extractedDir to be set; getAppMetadataFromUri and getAppHashes check it only
        // after this method returns.
        File extractedDir = cacheEntry.extractedDir;
        PackageManager pm = context.getPackageManager();

        // Data structures to hold categorized files with their URIs
        Map<Uri, File> allApks = new HashMap<>();
        List<Uri> obbUris = new ArrayList<>();

        // Only the top level of the directory is listed; subdirectories and files other than .apk
        // or .obb are ignored, and the extension test is case-insensitive.
        File[] files = extractedDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileNameLower = file.getName().toLowerCase(Locale.ROOT);
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                if (fileNameLower.endsWith(".apk")) {
                    allApks.put(fileUri, file);
                } else if (fileNameLower.endsWith(".obb")) {
                    obbUris.add(fileUri);
                }
            }
        }
        PluginLogger.d(TAG + ".analyzeExtractedSplits", "Found " + allApks.size() + " APK files and " + obbUris.size() + " OBB files in extracted directory.");

        // Identify Base APK
        File baseApkFile = null;
        Uri baseApkUri = null;

        // The first APK whose manifest declares at least one activity is taken as the base; APKs
        // that fail to parse are logged and skipped.
        for (Map.Entry<Uri, File> entry : allApks.entrySet()) {
            try {
                PackageInfo pi = pm.getPackageArchiveInfo(entry.getValue().getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (pi != null && pi.activities != null && pi.activities.length > 0) {
                    baseApkUri = entry.getKey();
                    baseApkFile = entry.getValue();
                    break;
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".analyzeExtractedSplits", "Could not parse package info for " + entry.getValue().getName() + " while searching for base APK. Skipping.", e);
            }
        }

        // Fallback when no APK declares activities: a file named base.apk, or <package>.apk, where
        // the package name comes from whichever APK the map yields first.
        if (baseApkUri == null && !allApks.isEmpty()) {
            PackageInfo firstApkInfo = pm.getPackageArchiveInfo(new ArrayList<>(allApks.values()).get(0).getAbsolutePath(), 0);
            String expectedPackageName = firstApkInfo != null ? firstApkInfo.packageName : null;

            for (Map.Entry<Uri, File> entry : allApks.entrySet()) {
                String fileName = entry.getValue().getName();
                if (fileName.equalsIgnoreCase("base.apk") || (expectedPackageName != null && fileName.equalsIgnoreCase(expectedPackageName + ".apk"))) {
                    baseApkUri = entry.getKey();
                    baseApkFile = entry.getValue();
                    break;
                }
            }
        }

        if (baseApkUri == null) {
            // A bundle with no APKs, or none recognised as base, stops the analysis here and the
            // caller's error wrapper reports it.
            throw new IOException("Could not identify a base APK in the bundle.");
        }

        PluginLogger.d(TAG + ".analyzeExtractedSplits", "Identified base APK: " + baseApkFile.getName());

        // Removing the base leaves only splits to classify, so the base is never counted as a
        // feature module.
        allApks.remove(baseApkUri);
        PackageInfo baseApkInfo = pm.getPackageArchiveInfo(baseApkFile.getAbsolutePath(), 0);
        // The package name builds the "<package>.config." prefix checked first in the loop below.
        String basePackageName = baseApkInfo.packageName;

        // Analyze and categorize splits
        Map<String, Uri> baseArchSplits = new HashMap<>();
        Map<String, Uri> baseLangSplits = new HashMap<>();
        Map<Integer, Uri> baseDpiSplits = new HashMap<>();
        Map<String, List<File>> featureModules = new HashMap<>();

        // Use a set to gather all unique ABIs available for the app
        Set<String> allAvailableAbisSet = new HashSet<>();
        if (baseApkFile != null) {
            // ABIs packed directly into the base APK's lib/ folder count as available even without
            // any ABI split.
            allAvailableAbisSet.addAll(getAbisFromApkFile(baseApkFile));
        }

        for (Map.Entry<Uri, File> entry : allApks.entrySet()) {
            File apkFile = entry.getValue();
            String fileName = apkFile.getName();
            String modernSplitPrefix = null;

            // Check for modern split conventions
            if (fileName.startsWith(basePackageName + ".config.")) {
                modernSplitPrefix = basePackageName + ".config.";
            } else if (fileName.startsWith("split_config.")) {
                modernSplitPrefix = "split_config.";
            } else if (fileName.startsWith("split_config_")) {
                modernSplitPrefix = "split_config_";
            } else if (fileName.startsWith("config.")) {
                modernSplitPrefix = "config.";
            } else if (fileName.startsWith("config_")) {
                modernSplitPrefix = "config_";
            }


            if (modernSplitPrefix != null) {
                // Strips the extension, then the prefix; examples: "split_config.arm64_v8a.apk"
                // gives "arm64_v8a", "config.en.apk" gives "en", "config.xxhdpi.apk" gives
                // "xxhdpi" (480).
                String identifier = fileName.substring(0, fileName.lastIndexOf('.')).substring(modernSplitPrefix.length());
                String abi = getAbiFromIdentifier(identifier);
                String lang = getLangFromIdentifier(identifier);
                int dpi = getDpiFromIdentifier(identifier);

                // ABI is tried first, then language, then DPI; an identifier matching none is
                // dropped, and a later file with the same key replaces an earlier one.
                if (abi != null) {
                    baseArchSplits.put(abi, entry.getKey());
                } else if (lang != null) {
                    baseLangSplits.put(lang, entry.getKey());
                } else if (dpi != -1) {
                    baseDpiSplits.put(dpi, entry.getKey());
                }

            } else {
                // Fallback for simple filenames or unprefixed features
                String moduleName = fileName.split("\\.config|\\.apk")[0];
                if (!featureModules.containsKey(moduleName))
                    featureModules.put(moduleName, new ArrayList<>());
                featureModules.get(moduleName).add(apkFile);
            }
        }

        // Add ABIs found from base split files to the main set
        allAvailableAbisSet.addAll(baseArchSplits.keySet());

        // Loop through feature modules to find and parse their config splits to get all possible ABIs
        for (List<File> moduleFiles : featureModules.values()) {
            for (File file : moduleFiles) {
                String fileName = file.getName();
                // If it's a config split for a feature, identify its ABI
                if (fileName.contains(".config.")) {
                    String identifier = fileName.substring(0, fileName.lastIndexOf('.'));
                    int configIndex = identifier.lastIndexOf(".config.");
                    if (configIndex != -1) {
                        String abiIdentifier = identifier.substring(configIndex + ".config.".length());
                        String abi = getAbiFromIdentifier(abiIdentifier);
                        if (abi != null) {
                            allAvailableAbisSet.add(abi);
                        }
                    }
                }
            }
        }
        // Also check the base APK of each feature in case it's not split by ABI
        for (Map.Entry<String, List<File>> featureEntry : featureModules.entrySet()) {
            String featureName = featureEntry.getKey();
            for (File file : featureEntry.getValue()) {
                // A feature's main APK is the file named exactly "<module>.apk"; its lib/ entries
                // add any ABIs bundled inside it.
                if (file.getName().equals(featureName + ".apk")) {
                    allAvailableAbisSet.addAll(getAbisFromApkFile(file));
                    break;
                }
            }
        }

        PluginLogger.d(TAG + ".analyzeExtractedSplits", "Categorized splits. Base ABI: " + baseArchSplits.size() + ", Base Lang: " + baseLangSplits.size() + ", Base DPI: " + baseDpiSplits.size() + ", Feature Modules: " + featureModules.size());
        for (Map.Entry<String, List<File>> entry : featureModules.entrySet()) {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Feature Module '" + entry.getKey() + "' contains " + entry.getValue().size() + " files.");
        }

        // Build final install list
        List<Uri> finalUrisToInstall = new ArrayList<>();
        List<String> finalFeatureNames = new ArrayList<>();
        // Cloned so the normalisation below does not write into the array held by Build.
        String[] supportedAbis = Build.SUPPORTED_ABIS.clone();
        for (int i = 0; i < supportedAbis.length; i++) supportedAbis[i] = supportedAbis[i].replace('-', '_');

        // Feature Modules Logic
        final Set<String> modulesToInstallNames;
        // With no preference every module is chosen; otherwise each requested name is cut the same
        // way as file names, so naming any file of a module selects all of its files.
        if (featureSplits == null || featureSplits.isEmpty()) {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "No preferred feature splits defined. Selecting all available feature modules by default.");
            modulesToInstallNames = new HashSet<>(featureModules.keySet());
        } else {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Processing user-preferred feature splits: " + featureSplits);
            modulesToInstallNames = new HashSet<>();
            for (String split : featureSplits) {
                modulesToInstallNames.add(split.split("\\.config|\\.apk")[0]);
            }
        }

        // Unknown module names are logged and skipped rather than failing the analysis.
        for (String moduleName : modulesToInstallNames) {
            if (featureModules.containsKey(moduleName)) {
                List<File> moduleFiles = featureModules.get(moduleName);
                PluginLogger.d(TAG + ".analyzeExtractedSplits", "Adding all " + moduleFiles.size() + " files for feature module: " + moduleName);
                for (File file : moduleFiles) {
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    finalUrisToInstall.add(uri);
                    // Selected names are recorded without the ".apk" text; this list becomes
                    // selectedFeatureSplits in the result.
                    finalFeatureNames.add(file.getName().replace(".apk", ""));
                    PluginLogger.d(TAG + ".analyzeExtractedSplits", "Added feature module file: " + file.getName());
                }
            } else {
                PluginLogger.w(TAG + ".analyzeExtractedSplits", "Selected feature module not found: " + moduleName);
            }
        }

        // Base ABI Logic
        String selectedAbi = preferredAbi;
        Uri selectedBaseArchUri = null;
        if (selectedAbi != null && baseArchSplits.containsKey(selectedAbi)) {
            selectedBaseArchUri = baseArchSplits.get(selectedAbi);
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Using user-preferred base ABI: " + selectedAbi);
        } else {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Device supported ABIs: " + Arrays.toString(supportedAbis));
            selectedAbi = null;
            for (String abi : supportedAbis) {
                if (baseArchSplits.containsKey(abi)) {
                    selectedBaseArchUri = baseArchSplits.get(abi);
                    selectedAbi = abi;
                    PluginLogger.d(TAG + ".analyzeExtractedSplits", "Found best base ABI match for device: " + selectedAbi);
                    break;
                }
            }
        }
        if (selectedBaseArchUri != null) {
            finalUrisToInstall.add(selectedBaseArchUri);
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Selected base ABI split: " + new File(selectedBaseArchUri.getPath()).getName());
        } else if (!baseArchSplits.isEmpty()) {
            PluginLogger.w(TAG + ".analyzeExtractedSplits", "No specific base ABI split found for this device/preference");
        }

        // Base Language Logic
        String selectedLang = null;
        Uri selectedBaseLangUri = null;
        String deviceLang = Locale.getDefault().getLanguage();
        if (preferredLangs != null && !preferredLangs.isEmpty()) {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Checking user-preferred languages: " + preferredLangs);
            for (String lang : preferredLangs) {
                if (baseLangSplits.containsKey(lang)) {
                    selectedLang = lang;
                    selectedBaseLangUri = baseLangSplits.get(lang);
                    PluginLogger.d(TAG + ".analyzeExtractedSplits", "Found a match for preferred language: " + selectedLang);
                    break;
                }
            }
        }
        if (selectedBaseLangUri == null && baseLangSplits.containsKey(deviceLang)) {
            selectedLang = deviceLang;
            selectedBaseLangUri = baseLangSplits.get(deviceLang);
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "No preferred language match. Falling back to device language: " + deviceLang);
        }
        if (selectedBaseLangUri != null) {
            finalUrisToInstall.add(selectedBaseLangUri);
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Selected base language split: " + new File(selectedBaseLangUri.getPath()).getName());
        } else if (!baseLangSplits.isEmpty()) {
            PluginLogger.w(TAG + ".analyzeExtractedSplits", "No specific base language split found for the device's primary language (" + deviceLang + ") or preferred languages.");
        }

        // Base DPI Logic
        int selectedDpi = -1;
        Uri selectedBaseDpiUri = null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int deviceDpi = dm.densityDpi;

        // Sorted ascending so the fallback loop below finds the smallest density at or above the
        // device's.
        List<Integer> availableDpis = new ArrayList<>(baseDpiSplits.keySet());
        Collections.sort(availableDpis);

        if (preferredDpis != null && !preferredDpis.isEmpty()) {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Checking user-preferred DPIs: " + preferredDpis);
            for (Integer dpi : preferredDpis) {
                if (baseDpiSplits.containsKey(dpi)) {
                    selectedDpi = dpi;
                    selectedBaseDpiUri = baseDpiSplits.get(dpi);
                    PluginLogger.d(TAG + ".analyzeExtractedSplits", "Found a match for preferred DPI: " + selectedDpi);
                    break;
                }
            }
        }
        if (selectedBaseDpiUri == null) {
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "No preferred DPI match. falling back to device-optimal DPI. device DPI: " + deviceDpi + ". Available DPIs: " + availableDpis);
            // Example: device 420 with available [160, 320, 480, 640] picks 480; device 700 finds
            // none and the next step picks the largest, 640.
            for (int dpi : availableDpis) {
                if (dpi >= deviceDpi) {
                    selectedDpi = dpi;
                    selectedBaseDpiUri = baseDpiSplits.get(dpi);
                    break;
                }
            }
            // Also covers a bundle whose only DPI split is nodpi (0): it is chosen as the largest
            // available.
            if (selectedBaseDpiUri == null && !availableDpis.isEmpty()) {
                selectedDpi = availableDpis.get(availableDpis.size() - 1);
                selectedBaseDpiUri = baseDpiSplits.get(selectedDpi);
                PluginLogger.d(TAG + ".analyzeExtractedSplits", "No DPI >= device DPI found. falling back to largest available DPI: " + selectedDpi);
            }
        }
        if (selectedBaseDpiUri != null) {
            finalUrisToInstall.add(selectedBaseDpiUri);
            PluginLogger.d(TAG + ".analyzeExtractedSplits", "Selected final base DPI split: " + new File(selectedBaseDpiUri.getPath()).getName() + " (" + selectedDpi + ")");
        } else if (!baseDpiSplits.isEmpty()) {
            PluginLogger.w(TAG + ".analyzeExtractedSplits", "No suitable base DPI match could be determined");
        }

        // Prepare final result map
        JSONArray availableFeaturesJsonArray = new JSONArray();
        for (String moduleName : featureModules.keySet()) {
            List<File> moduleApks = featureModules.get(moduleName);
            List<String> moduleFiles = new ArrayList<>();
            File baseApk = null;
            for (File file : moduleApks) {
                if (file.getName().equals(moduleName + ".apk")) {
                    baseApk = file;
                } else {
                    moduleFiles.add(file.getName());
                }
            }
            Collections.sort(moduleFiles);
            if (baseApk != null) availableFeaturesJsonArray.put(baseApk.getName().replace(".apk", ""));
            for (String name : moduleFiles) availableFeaturesJsonArray.put(name.replace(".apk", ""));
        }

        // splitApks never includes the base APK and OBB files are kept apart; selectedDpi is -1
        // and selectedAbi or selectedLanguage are null when no split was chosen.
        Map<String, Object> resourceMap = new HashMap<>();
        resourceMap.put("baseApk", baseApkUri);
        resourceMap.put("splitApks", finalUrisToInstall);
        resourceMap.put("obb", obbUris);
        resourceMap.put("availableAbis", new JSONArray(new ArrayList<>(allAvailableAbisSet)));
        resourceMap.put("availableLanguages", new JSONArray(new ArrayList<>(baseLangSplits.keySet())));
        // Built from map keys, so this DPI list is not sorted even though the copy used for
        // selection was.
        resourceMap.put("availableDpis", new JSONArray(new ArrayList<>(baseDpiSplits.keySet())));
        resourceMap.put("featureSplits", availableFeaturesJsonArray);
        resourceMap.put("selectedAbi", selectedAbi);
        resourceMap.put("selectedLanguage", selectedLang);
        resourceMap.put("selectedDpi", selectedDpi);
        resourceMap.put("selectedFeatureSplits", new JSONArray(finalFeatureNames));

        PluginLogger.d(TAG + ".analyzeExtractedSplits", "Final selected splits for installation: " + finalUrisToInstall.toString());
        PluginLogger.d(TAG + ".analyzeExtractedSplits", "Split analysis complete. Returning " + finalUrisToInstall.size() + " total splits for installation.");
        return resourceMap;
    }


    /**
     * Checks if a given file is a split APK archive.
     *
     * @param file The file to check.
     * @return true if it's likely a split bundle, false otherwise.
     */
    public boolean isSplitBundle(File file) {
        // Delegates to the cache manager so this class and the cache agree on what counts as a
        // split archive.
        return fileCacheManager.isSplitBundle(file);
    }


    /**
     * A lightweight method to inspect an APK's contents and return a list of available native library ABIs.
     *
     * @param apkFile The APK file to inspect.
     * @return A List of strings containing the ABI identifiers (e.g., "arm64_v8a").
     */
    private List<String> getAbisFromApkFile(File apkFile) {
        // A missing file yields an empty list, which callers read as an app with no native code.
        if (apkFile == null || !apkFile.exists()) {
            return new ArrayList<>();
        }
        PluginLogger.d(TAG + ".getAbisFromApkFile", "Inspecting APK for native libraries (ABIs): " + apkFile.getAbsolutePath());
        Set<String> abis = new HashSet<>();
        // Example: entry "lib/arm64-v8a/libfoo.so" adds "arm64_v8a"; a set removes repeats across
        // libraries, so the returned order is unspecified.
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // A simple and effective check for native libraries
                if (entryName.startsWith("lib/") && entryName.endsWith(".so")) {
                    String[] parts = entryName.split("/");
                    // Standard path is lib/<ABI>/<library_name>.so
                    if (parts.length > 2) {
                        abis.add(parts[1].replace('-', '_'));
                    }
                }
            }
        } catch (IOException e) {
            // A read error is logged and whatever ABIs were found before it are still returned, so
            // callers never see an exception from here.
            PluginLogger.e(TAG + ".getAbisFromApkFile", "Failed to inspect APK file for ABIs: " + apkFile.getAbsolutePath(), e);
        }
        List<String> result = new ArrayList<>(abis);
        PluginLogger.d(TAG + ".getAbisFromApkFile", "Found ABIs in APK: " + result);
        return result;
    }


    /**
     * Matches case-insensitively against five known ABI names after hyphen normalisation and
     * returns the canonical lowercase form; "ARM64-V8A" gives "arm64_v8a", anything else null.
     */
    private String getAbiFromIdentifier(String identifier) {
        if (identifier == null) return null;
        String normalizedId = identifier.replace('-', '_');
        String[] abis = {"arm64_v8a", "armeabi_v7a", "x86_64", "x86", "armeabi"};
        for (String abi : abis) {
            if (abi.equalsIgnoreCase(normalizedId)) return abi;
        }
        return null;
    }

    /**
     * Accepts exactly two lowercase ASCII letters; "en" matches, while "EN", "en_US" or "fil"
     * return null and the split is not treated as a language.
     */
    private String getLangFromIdentifier(String identifier) {
        if (identifier != null && identifier.matches("^[a-z]{2}$")) return identifier;
        return null;
    }

    /**
     * Maps density bucket names to their dots-per-inch values, case-insensitively; nodpi maps to 0
     * and unknown names to -1, the sentinel used throughout for no DPI.
     */
    private int getDpiFromIdentifier(String identifier) {
        if (identifier == null) return -1;
        switch (identifier.toLowerCase(Locale.ROOT)) {
            case "ldpi":
                return 120;
            case "mdpi":
                return 160;
            case "tvdpi":
                return 213;
            case "hdpi":
                return 240;
            case "xhdpi":
                return 320;
            case "xxhdpi":
                return 480;
            case "xxxhdpi":
                return 640;
            case "nodpi":
                return 0;
            default:
                return -1;
        }
    }
    /**
     * Streams the file in 64 KiB chunks so large archives are never held in memory; the result is
     * 64 lowercase hex characters.
     */
    private String computeSHA256FromFile(File file) throws IOException, NoSuchAlgorithmException {
        if (file == null) {
            throw new IOException("Cannot compute hash: the provided file cannot be null.");
        }
        PluginLogger.d(TAG + ".computeSHA256FromFile", "Computing SHA-256 hash for file: " + file.getAbsolutePath());

        try (InputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            String result = bytesToHex(digest.digest());
            PluginLogger.d(TAG + ".computeSHA256FromFile", "Xprot0x-256 hash computed successfully for file");
            return result;
        } catch (IOException e) {
            // Read failures are rethrown with the original kept as the cause.
            throw new IOException("An error occurred while reading the file to compute its hash.", e);
        }

    }
    /**
     * A null input gives an empty string, matching the value used when no signature is found.
     */
    private String hashBytes(byte[] data) throws NoSuchAlgorithmException {
        if (data == null) return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return bytesToHex(digest.digest(data));
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first; for example byte 0xAF
     * gives "af", so output length is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative Java byte into 0 to 255, keeping both table
            // indexes in range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Lowercase digits, so every hash this class produces is lowercase hex.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

}
