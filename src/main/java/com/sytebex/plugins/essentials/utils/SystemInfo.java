/*
 * Gathers a snapshot of device state for a Capacitor plugin call and resolves the call with one
 * flat JSObject. getSystemPulseData runs on the supplied executor. It fills CPU, network, battery
 * and basic storage keys fresh on every call. It then merges in two cached groups: hardware,
 * security, media, sensor, firmware and biometric keys rebuilt after five minutes, and a per-app
 * and media storage breakdown rebuilt after one minute. Each populate method catches its own
 * exceptions, so a failure inside one section stops only that section while the rest of the result
 * is still sent. Shared helpers read system properties by reflection, sysfs files and network
 * interfaces.
 */
package com.sytebex.plugins.essentials.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.ExternalStorageStats;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Provides comprehensive system information and device capabilities.
 * Uses separate caches for static data and storage data.
 */
public class SystemInfo {
    /**
     * Methods append their own name to this tag, for example TAG + ".populateMediaInfo", so log
     * lines can be filtered per section.
     */
    private static final String TAG = "CustomLog.EssentialsPlugin.SystemInfo";

    /**
     * Source of every system service, the PackageManager and the ContentResolver used below; it is
     * also passed to NfcAdapter and to the ContextCompat permission check.
     */
    private final Context context;
    /**
     * Runs the whole collection off the caller's thread; when it is null, getSystemPulseData
     * rejects the call instead of collecting inline.
     */
    private final ExecutorService executor;

    // Static data cache
    private volatile JSObject cachedStaticData = null;
    /**
     * Wall-clock milliseconds of the last static refresh; starting at 0 does not matter on the
     * first call because the null cache forces a refresh anyway.
     */
    private volatile long lastStaticUpdate = 0;
    /**
     * Compared with a strict greater-than, so static data exactly 300,000 ms old is still served
     * from the cache.
     */
    private static final long STATIC_CACHE_TTL = 5 * 60 * 1000L; // 5 minutes

    // Storage Cache (More dynamic)
    private volatile JSObject cachedStorageDetails = null;
    private volatile long lastStorageUpdate = 0;
    /**
     * Storage breakdown limit of 60,000 ms, shorter than the static one, for a section that walks
     * every installed package and MediaStore row.
     */
    private static final long STORAGE_CACHE_TTL = 1 * 60 * 1000L; // 1 minute

    /**
     * Constructor
     *
     * @param context Context
     * @param executor Executor for background tasks
     */
    public SystemInfo(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Get complete system pulse data (Optimized with cache)
     */
    public void getSystemPulseData(PluginCall call) {
        final String tag = TAG + ".getSystemPulseData";
        // A null call cannot be rejected, so it is only logged; the executor check below then
        // rejects before any work is queued.
        if (call == null) {
            Log.e(tag, "Plugin call is null");
            return;
        }

        if (executor == null) {
            call.reject("EXECUTOR SERVICE IS NULL");
            return;
        }

        // Everything below runs as one executor task, and the call is resolved or rejected from
        // inside that task.
        executor.execute(() -> {
            try {
                // A new result object is made per call; the cached objects are not handed to the
                // call, only copied into this one by mergeJsObjects.
                JSObject pulseData = new JSObject();
                // One timestamp serves both cache checks, so both compare against the same instant
                // and record it as their refresh time.
                long now = System.currentTimeMillis();

                // --- 1. Dynamic data ---
                populateCpuAndThermalInfo(pulseData);
                populateNetworkInfo(pulseData);
                populateBatteryInfo(pulseData);
                populateBasicStorageInfo(pulseData);

                // --- 2. Static Data populate ---
                if (cachedStaticData == null || (now - lastStaticUpdate) > STATIC_CACHE_TTL) {
                    // The cache field is replaced by a fresh object and then filled;
                    // lastStaticUpdate is set after all six populate methods return, which they do
                    // even on internal failure because each catches its own exceptions.
                    Log.d(tag, "Refreshing static cache");
                    cachedStaticData = new JSObject();
                    populateHardwareInfo(cachedStaticData);
                    populateSecurityInfo(cachedStaticData);
                    populateMediaInfo(cachedStaticData);
                    populateSensorInfo(cachedStaticData);
                    populateFirmwareInfo(cachedStaticData);
                    populateBiometricInfo(cachedStaticData);
                    lastStaticUpdate = now;
                }

                // Copies every cached key into this call's result; a key with the same name
                // already in pulseData would be overwritten by the cached value.
                mergeJsObjects(pulseData, cachedStaticData);

                // --- 3. Storage Cache ---
                if (cachedStorageDetails == null || (now - lastStorageUpdate) > STORAGE_CACHE_TTL) {
                    // Example with a first refresh at 0 s: calls at 30 s reuse the cache, while a
                    // call at 61 s rebuilds it because 61,000 - 0 > 60,000.
                    Log.d(tag, "Refreshing storage detail cache");
                    cachedStorageDetails = new JSObject();
                    populateDetailedStorageInfo(cachedStorageDetails);
                    lastStorageUpdate = now;
                }

                // Storage keys are merged last, after the static ones, so they would win on a
                // shared key name.
                mergeJsObjects(pulseData, cachedStorageDetails);

                Log.d(tag, "System pulse data retrieved successfully");
                call.resolve(pulseData);
            } catch (Exception e) {
                // Reached when something outside the populate methods throws, since each of them
                // handles its own exceptions; the call is then rejected with the exception
                // attached.
                Log.e(tag, "Error fetching system pulse data", e);
                call.reject("ERROR FETCHING SYSTEM PULSE DATA", e);
            }
        });
    }

    /**
     * Helper to merge one JSObject into another
     */
    private void mergeJsObjects(JSObject target, JSObject source) {
        // A null source leaves target unchanged; each value is put as-is, and a failing put drops
        // only that key while the rest are still copied.
        if (source == null) return;
        Iterator<String> keys = source.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.get(key));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Populate CPU and thermal information (Dynamic: always fetched).
     */
    private void populateCpuAndThermalInfo(JSObject data) {
        // Builds one entry per processor reported by the runtime, reading sysfs frequencies in kHz
        // and storing MHz; a core whose files cannot be read gets only its coreNumber.
        try {
            int numCores = Runtime.getRuntime().availableProcessors();
            double throttling = 0.0;
            int activeCores = 0;

            JSArray cpuCores = new JSArray();

            for (int i = 0; i < numCores; i++) {
                JSObject core = new JSObject();
                core.put("coreNumber", i);

                // Each read returns -1 when its file is missing, unreadable or empty, and the > 0
                // checks below treat that as absent.
                long currentFreq = readCpuFreq(i, "scaling_cur_freq");
                long maxFreq = readCpuFreq(i, "cpuinfo_max_freq");
                long minFreq = readCpuFreq(i, "cpuinfo_min_freq");

                if (currentFreq > 0) {
                    core.put("currentFreq", currentFreq / 1000L); // kHz to MHz
                }
                if (maxFreq > 0) {
                    core.put("maxFreq", maxFreq / 1000L); // kHz to MHz
                }
                if (minFreq > 0) {
                    core.put("minFreq", minFreq / 1000L); // kHz to MHz
                }

                cpuCores.put(core);

                // Only cores with both a current and a max frequency count toward throttling; for
                // example, 1,200,000 kHz of 2,400,000 kHz adds (1 - 0.5) * 100 = 50 to the running
                // sum.
                if (currentFreq > 0 && maxFreq > 0) {
                    throttling += (1.0 - (double) currentFreq / maxFreq) * 100.0;
                    activeCores++;
                }
            }

            data.put("cpuCores", cpuCores);

            // Average throttling over the cores that report frequencies
            if (activeCores > 0) {
                // Averages over the counted cores and rounds to two decimals: two cores at 50 and
                // 20 give 35.0, and a raw 33.3333 becomes Math.round(3333.33) / 100.0 = 33.33.
                throttling /= activeCores;
                data.put("throttlingPercent", Math.round(throttling * 100.0) / 100.0);
            }

            // The thresholds use the unrounded average. With no counted cores, throttling stays
            // 0.0, so thermalState is Cool and throttlingPercent is omitted. For example, 35 gives
            // Warm, 45 gives Hot, exactly 60 gives Hot, and 61 gives Critical.
            String thermalState = "Cool";
            if (throttling > 60) {
                thermalState = "Critical";
            } else if (throttling > 40) {
                thermalState = "Hot";
            } else if (throttling > 20) {
                thermalState = "Warm";
            }
            data.put("thermalState", thermalState);
        } catch (Exception e) {
            Log.w(TAG + ".populateCpuAndThermalInfo", "Failed to get CPU/thermal info: " + e.getMessage());
        }
    }

    /**
     * Reads the CPU frequency from /sys/devices/system/cpu/ using the given file.
     */
    private long readCpuFreq(int coreNum, String fileName) {
        // For core 3 and scaling_cur_freq this builds
        // /sys/devices/system/cpu/cpu3/cpufreq/scaling_cur_freq. Only IOException is caught, so a
        // non-numeric line throws NumberFormatException out to populateCpuAndThermalInfo's catch.
        String path = "/sys/devices/system/cpu/cpu" + coreNum + "/cpufreq/" + fileName;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            if (line != null && !line.trim().isEmpty()) {
                return Long.parseLong(line.trim());
            }
        } catch (IOException e) {
            // Expected failure: cores might be offline
        }
        // A failed read and an empty or blank first line both end here with -1.
        return -1;
    }

    /**
     * Populate hardware information (Static: Cached).
     */
    private void populateHardwareInfo(JSObject data) {
        try {
            // The first ABI in the list is reported as the architecture; a null or empty array
            // leaves the key out.
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                data.put("architecture", Build.SUPPORTED_ABIS[0]);
            }

            // gpuRenderer and gpuVendor are filled from the Build hardware and manufacturer
            // strings, not from any graphics API query.
            data.put("gpuRenderer", Build.HARDWARE);
            data.put("gpuVendor", Build.MANUFACTURER);

            // AI upscaling capability
            boolean aiUpscalingAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
            // aiUpscaling is true whenever the SDK level is S or higher and depends on nothing
            // else.
            data.put("aiUpscaling", aiUpscalingAvailable);

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // reqGlEsVersion packs the major version in the high 16 bits and the minor in the
                // low 16 bits, so 0x00030002 becomes "3.2".
                int glVersion = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
                int major = (glVersion & 0xffff0000) >> 16;
                int minor = glVersion & 0x0000ffff;
                data.put("glVersion", major + "." + minor);
            }
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Scans the system feature list for the Vulkan hardware version entry and stops at
                // the first match; a device without that entry gets no vulkanVersion key.
                FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
                if (featureInfos != null) {
                    for (FeatureInfo featureInfo : featureInfos) {
                        if (featureInfo.name!=null && featureInfo.name.equals(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // The version is Vulkan's encoding: major << 22 | minor << 12.
                                int vulkanVersion = featureInfo.version;
                                // With the major << 22 | minor << 12 layout, 0x401000 is 1.1 and
                                // 0x403000 is 1.3. A value of 0x402000 therefore reports "1.1",
                                // anything below 0x401000 writes nothing, and the 1.3 check runs
                                // only from Q up, overwriting the earlier put.
                                if (vulkanVersion >= 0x401000) {
                                    data.put("vulkanVersion", "1.1");
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (vulkanVersion >= 0x403000) {
                                        data.put("vulkanVersion", "1.3");
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            Log.d(TAG + ".populateHardwareInfo", "Hardware info retrieved");
        } catch (Exception e) {
            Log.w(TAG + ".populateHardwareInfo", "Failed to get hardware info: " + e.getMessage());
        }
    }

    /**
     * Populate security information (Static: Cached).
     */
    private void populateSecurityInfo(JSObject data) {
        try {
            // The build property gives a starting value, where the "0" default means Permissive;
            // the enforce file read below overrides it whenever it yields a line.
            String selinuxProp = getSystemProperty("ro.build.selinux", "0");
            data.put("seLinuxStatus", "1".equals(selinuxProp) ? "Enforcing" : "Permissive");

            // A readable file decides the status: a first line of "1" means Enforcing and any
            // other line means Permissive, while an unreadable or empty file keeps the
            // property-based value.
            try (BufferedReader reader = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"))) {
                String line = reader.readLine();
                if (line != null && "1".equals(line.trim())) {
                    data.put("seLinuxStatus", "Enforcing");
                } else if (line != null) {
                    data.put("seLinuxStatus", "Permissive");
                }
            } catch (IOException ignored) {
            }

            String encStatus = "Unknown";
            // Below N the status stays "Unknown". Otherwise, an encrypted state is split by crypto
            // type into FBE for "file", FDE for "block" or plain Encrypted, and any other state
            // reports None.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String state = getSystemProperty("ro.crypto.state", "unencrypted");
                String type = getSystemProperty("ro.crypto.type", "");
                if ("encrypted".equals(state)) {
                    if ("file".equals(type)) {
                        encStatus = "FBE";
                    } else if ("block".equals(type)) {
                        encStatus = "FDE";
                    } else {
                        encStatus = "Encrypted";
                    }
                } else {
                    encStatus = "None";
                }
            }
            data.put("encryptionStatus", encStatus);

            String bootState = getSystemProperty("ro.boot.verifiedbootstate", "");
            // True only when the verified boot state is exactly "green"; a missing property yields
            // "" and so false.
            data.put("bootloaderLocked", "green".equals(bootState));

            String trebleEnabled = getSystemProperty("ro.treble.enabled", "false");
            data.put("trebleSupported", "true".equals(trebleEnabled));

            boolean abUpdate = context.getPackageManager().hasSystemFeature("android.software.ab_update");
            data.put("abUpdateSupported", abUpdate);

            // A suffix such as "_a" becomes "Slot A"; with no suffix, the key is written only on
            // A/B-capable devices and otherwise left out.
            String slotSuffix = getSystemProperty("ro.boot.slot_suffix", "");
            if (!slotSuffix.isEmpty()) {
                data.put("abPartitionActive", "Slot " + slotSuffix.replace("_", "").toUpperCase());
            } else if (abUpdate) {
                data.put("abPartitionActive", "Unknown (Restricted)");
            }

            Log.d(TAG + ".populateSecurityInfo", "Security info retrieved");
        } catch (Exception e) {
            Log.w(TAG + ".populateSecurityInfo", "Failed to get security info: " + e.getMessage());
        }
    }

    /**
     * Populate media streaming information (Static: Cached).
     */
    private void populateMediaInfo(JSObject data) {
        final String tag = TAG + ".populateMediaInfo";
        try {
            // HDR types are read only from N up; the Set drops duplicates, and its iteration order
            // decides the order in the joined string, such as "HDR10, HLG".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    // Requires API 24 (N)
                    Display.HdrCapabilities hdrCaps = display.getHdrCapabilities();
                    if (hdrCaps != null) {
                        int[] types = hdrCaps.getSupportedHdrTypes();
                        Set<String> supportedHdr = new HashSet<>();
                        for (int type : types) {
                            if (type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) {
                                supportedHdr.add("Dolby Vision");
                            }
                            if (type == Display.HdrCapabilities.HDR_TYPE_HDR10) {
                                supportedHdr.add("HDR10");
                            }
                            if (type == Display.HdrCapabilities.HDR_TYPE_HLG) {
                                supportedHdr.add("HLG");
                            }
                            // The HDR10+ constant is compared only from O up.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS) {
                                    supportedHdr.add("HDR10+");
                                }
                            }
                        }
                        // Capabilities listing none of the matched types give "None"; a null
                        // capabilities object leaves hdrSupport absent altogether.
                        if (!supportedHdr.isEmpty()) {
                            data.put("hdrSupport", String.join(", ", supportedHdr));
                        } else {
                            data.put("hdrSupport", "None");
                        }
                    }
                }
            }

            JSArray videoCodecs = new JSArray();
            // Walks every codec on the device, keeping only decoders and video MIME types; each
            // type maps to at most one label because the contains checks are tried in order with
            // else-if.
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();

            Set<String> uniqueCodecs = new HashSet<>();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        if (type.startsWith("video/")) {
                            // More robust check than equals()
                            if (type.contains("avc")) uniqueCodecs.add("AVC/H.264");
                            else if (type.contains("hevc")) uniqueCodecs.add("HEVC/H.265");
                            else if (type.contains("vp9")) uniqueCodecs.add("VP9");
                            else if (type.contains("av01")) uniqueCodecs.add("AV1");
                            else if (type.contains("vp8")) uniqueCodecs.add("VP8");
                            else if (type.contains("mpeg4")) uniqueCodecs.add("MPEG-4");
                            else if (type.contains("h263")) uniqueCodecs.add("H.263");
                        }
                    }
                }
            }
            // Labels are copied out of a HashSet, so the array has no duplicates and no fixed
            // order.
            for (String codec : uniqueCodecs) {
                videoCodecs.put(codec);
            }
            data.put("videoCodecs", videoCodecs);

            boolean hasL1 = false;

            // Check Widevine availability and L1 security level
            try {
                // Builds a UUID from two fixed 64-bit halves and opens a MediaDrm for it; if
                // construction or the property query throws, widevineDrm is omitted and
                // netflixReady stays false.
                UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
                MediaDrm mediaDrm = new MediaDrm(widevineUuid);
                String securityLevel = mediaDrm.getPropertyString("securityLevel");
                data.put("widevineDrm", securityLevel);

                // Netflix readiness is derived from Widevine L1.
                if ("L1".equalsIgnoreCase(securityLevel)) {
                    hasL1 = true;
                }
                mediaDrm.release();
            } catch (Exception e) {
                Log.w(tag, "Widevine not available: " + e.getMessage());
            }

            // PlayReady is always reported as unavailable.
            data.put("playReadyDrm", "None");

            // hdcpLevel is chosen purely from the SDK level: R and later report "2.3", earlier
            // levels report "2.2".
            data.put("hdcpLevel", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "2.3" : "2.2");
            // netflixReady mirrors the L1 check above and is written even when the DRM query
            // failed.
            data.put("netflixReady", hasL1);

            // audioPassthrough likewise depends only on whether the SDK level is at least Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                data.put("audioPassthrough", "ATMOS / DTS-X");
            } else {
                data.put("audioPassthrough", "PCM / DD+");
            }

            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                try {
                    // Only the first listed camera ID is inspected; with no cameras, or a null
                    // hardware level, camera2ApiLevel is not written.
                    String[] cameraIds = cameraManager.getCameraIdList();
                    if (cameraIds.length > 0) {
                        // Use the first reported camera
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIds[0]);
                        Integer hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                        String capability = "Unknown";

                        if (hwLevel != null) {
                            switch (hwLevel) {
                                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                                    capability = "Limited";
                                    break;
                                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                                    capability = "Full";
                                    break;
                                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                                    capability = "Level 3";
                                    break;
                                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                                    capability = "Legacy";
                                    break;
                                default:
                                    // EXTERNAL is compared only from P up; any other unmatched
                                    // level keeps "Unknown", which is still written.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) {
                                        capability = "External";
                                    }
                                    break;
                            }
                            data.put("camera2ApiLevel", capability);
                        }
                    }
                } catch (CameraAccessException e) {
                    Log.w(tag, "Camera access exception: " + e.getMessage());
                }
            }

            Log.d(tag, "Media info retrieved");
        } catch (Exception e) {
            Log.w(tag, "Failed to get media info: " + e.getMessage());
        }
    }

    /**
     * Populate basic storage information (Dynamic: Fetched on the fly).
     */
    private void populateBasicStorageInfo(JSObject data) {
        try {
            // Sizes come from the data partition as blocks × block size, reported in GiB (2^30
            // bytes); for example, 15,625,000 blocks of 4096 bytes is 64,000,000,000 bytes, about
            // 59.6.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            long totalBytes = totalBlocks * blockSize;
            long availableBytes = availableBlocks * blockSize;
            // Used space is total minus the space available to apps, so blocks reserved from apps
            // count as used.
            long usedBytes = totalBytes - availableBytes;

            double bytesInGB = 1024.0 * 1024.0 * 1024.0;

            data.put("totalStorage", totalBytes / bytesInGB);
            data.put("freeStorage", availableBytes / bytesInGB);
            data.put("usedStorage", usedBytes / bytesInGB);

        } catch (Exception e) {
            Log.w(TAG + ".populateBasicStorageInfo", "Failed to get basic storage info: " + e.getMessage());
        }
    }

    /**
     * Populate detailed storage information (Semi-Dynamic: Cached, heavy disk/MediaStore I/O).
     */
    private void populateDetailedStorageInfo(JSObject data) {
        final String tag = TAG + ".populateDetailedStorageInfo";
        // Counts non-system apps and games, then, from O up, sums per-app bytes and photo and
        // video bytes, and derives the remainder as system storage, with every size key in GiB.
        // Below O, or without the stats or storage service, only the two counts are written.
        try {
            // Use standard StatFs for total and available disk space
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long totalBytes = totalBlocks * blockSize;
            long availableBytes = availableBlocks * blockSize;

            // Get package manager and apps (excluding system apps)
            PackageManager packageManager = context.getPackageManager();
            // The same package list is walked twice: once to count and once to query sizes.
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            int totalApps = 0;
            int totalGames = 0;

            // First pass: count apps and games
            for (ApplicationInfo pkg : packages) {
                // Skip system apps (ApplicationInfo.FLAG_SYSTEM)
                if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // An app counts when FLAG_SYSTEM is clear; it also counts as a game when its
                    // category is CATEGORY_GAME, which is checked only from O up, so below O
                    // totalGames is always 0.
                    totalApps++;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && pkg.category == ApplicationInfo.CATEGORY_GAME) {
                        totalGames++;
                    }
                }
            }

            // Set app and game counts immediately
            data.put("totalApps", totalApps);
            data.put("totalGames", totalGames);

            // Initialize storage tracking variables
            long totalAppStorage = 0;
            long photoStorage = 0;
            long videoStorage = 0;

            // API level requirement for storagestats API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                    StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                    if (storageStatsManager != null && storageManager != null) {
                        // The UUID of the volume holding the data directory scopes both the
                        // per-package and the external stats queries.
                        UUID uuid = storageManager.getUuidForPath(Environment.getDataDirectory());

                        // Get MediaStore data using the dedicated helper methods
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                // The MediaStore sums are tried first on Q and later; an exception
                                // here leaves any value not yet set at 0 for the fallback below.
                                photoStorage = getMediaStoreImageSize();

                                // Log values use integer division, so 1,572,864 bytes logs as 1
                                // MB.
                                Log.d(tag, "Mediastore photos: " + photoStorage / (1024 * 1024) + " MB");
                                videoStorage = getMediaStoreVideoSize();

                                Log.d(tag, "Mediastore videos: " + videoStorage / (1024 * 1024) + " MB");
                            } catch (Exception e) {
                                Log.w(tag, "Could not query mediastore: " + e.getMessage());
                            }
                        }

                        // Get app storage via StorageStatsManager; stop at the first missing permission
                        for (ApplicationInfo pkg : packages) {
                            // System packages are skipped, matching the count above.
                            if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                            try {
                                StorageStats stats = storageStatsManager.queryStatsForPackage(uuid,
                                    pkg.packageName, android.os.Process.myUserHandle());
                                // Only getAppBytes is added for each package, so the packages'
                                // data and cache bytes are not part of totalAppStorage.
                                totalAppStorage += stats.getAppBytes();
                            } catch (SecurityException e) {
                                // The first SecurityException ends the loop and keeps the sum of
                                // the packages already queried; any other per-package failure only
                                // skips that package.
                                Log.e(tag, "Xprot0x permission missing: " + e.getMessage());
                                break;
                            } catch (Exception e) {
                                // Skip this package if stats fail
                            }
                        }
                        Log.d(tag, "Total app storage: " + totalAppStorage / (1024 * 1024) + " MB");

                        // Fallback: use queryExternalStatsForUser if media-type stats were 0 (API 31+)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (photoStorage == 0 || videoStorage == 0)) {
                             try {
                                ExternalStorageStats externalStats = storageStatsManager.queryExternalStatsForUser(uuid, android.os.Process.myUserHandle());
                                if (photoStorage == 0) {
                                    photoStorage = externalStats.getImageBytes();
                                    Log.d(tag, "Using externalstats photos: " + photoStorage / (1024 * 1024) + " MB");
                                }
                                if (videoStorage == 0) {
                                    videoStorage = externalStats.getVideoBytes();
                                    Log.d(tag, "Using externalstats videos: " + videoStorage / (1024 * 1024) + " MB");
                                }
                            } catch (Exception e) {
                                Log.w(tag, "Externalstoragestats fallback failed: " + e.getMessage());
                            }
                        }

                        // Set all storage values
                        data.put("appStorageUsed", totalAppStorage / (1024.0 * 1024.0 * 1024.0));
                        data.put("photoStorageUsed", photoStorage / (1024.0 * 1024.0 * 1024.0));
                        data.put("videoStorageUsed", videoStorage / (1024.0 * 1024.0 * 1024.0));

                        // Calculate other system storage (storage not attributed to apps/media)
                        long usedStorage = totalBytes - availableBytes;
                        // Remainder example: 40 GiB used minus apps 10, photos 5 and videos 8
                        // leaves 17 GiB; if the parts sum past the used space, the value is
                        // clamped to 0 rather than reported negative.
                        long systemStorage = usedStorage - (totalAppStorage + photoStorage + videoStorage);
                        if (systemStorage < 0) {
                            Log.w(tag, "System storage calculation resulted in negative value, setting to 0");
                            systemStorage = 0;
                        }
                        data.put("systemStorageUsed", systemStorage / (1024.0 * 1024.0 * 1024.0));

                        Log.d(tag, "Detailed storage breakdown retrieved successfully");
                    }
                } catch (SecurityException se) {
                    // A SecurityException not handled by the inner catches lands here; the app and
                    // game counts written earlier, and any size keys put before the throw, stay in
                    // data.
                    Log.e(tag, "Storage stats requires PACKAGE_USAGE_STATS permission", se);
                } catch (Exception e) {
                    Log.w(tag, "Could not get detailed storage stats: " + e.getMessage());
                    Log.w(TAG, "Stack trace", e);
                }
            }
        } catch (Exception e) {
            Log.w(tag, "Failed to get detailed storage info: " + e.getMessage());
            Log.w(TAG, "Stack trace", e);
        }
    }


    /**
     * Populate network information (Dynamic: always fetched).
     */
    private void populateNetworkInfo(JSObject data) {
        // The Wi-Fi permission check gates only the band lookup; IP, MAC and NFC are read
        // regardless of it.
        try {
            // Check if WiFi state permission is granted
            boolean hasWifiPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) ==
                    PackageManager.PERMISSION_GRANTED;

            // IP Address
            String ipAddress = getIPAddress();
            // The first non-loopback IPv4 address found is used; when there is none, ipAddress is
            // left out.
            if (ipAddress != null) {
                data.put("ipAddress", ipAddress);
            }

            // MAC Address
            String mac = getMacAddress();
            if (mac != null) {
                // That exact address is reported as "Restricted"; a missing wlan0 interface or
                // hardware address gives "Unknown".
                if (mac.equals("02:00:00:00:00:00")) {
                    data.put("macAddress", "Restricted");
                } else {
                    data.put("macAddress", mac);
                }
            } else {
                data.put("macAddress", "Unknown");
            }

            // WIFI band
            if (hasWifiPermission) {
                // Obtained through the application context; the band is derived from the current
                // connection's frequency in MHz.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        int freq = wifiInfo.getFrequency();
                        // Values above 5000 map to "5 GHz" and values from 2401 to 5000 map to
                        // "2.4 GHz", for example 5180 and 2437; 2400 or below writes nothing.
                        if (freq > 5000) {
                            data.put("wifiFrequency", "5 GHz");
                        } else if (freq > 2400) {
                            data.put("wifiFrequency", "2.4 GHz");
                        }
                    }
                }
            }

            // NFC
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            // A null default adapter means no NFC; nfcEnabled is written only when an adapter
            // exists, and it falls back to false if isEnabled throws.
            boolean nfcSupported = nfcAdapter != null;
            data.put("nfcSupported", nfcSupported);

            if (nfcSupported) {
                try {
                    data.put("nfcEnabled", nfcAdapter.isEnabled());
                } catch (Exception e) {
                    data.put("nfcEnabled", false);
                }
            }

        } catch (Exception e) {
            Log.w(TAG + ".populateNetworkInfo", "Failed to get network info: " + e.getMessage());
        }
    }

    /**
     * Populate sensor information (Static: Cached).
     */
    private void populateSensorInfo(JSObject data) {
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                // TYPE_ALL returns every sensor type, so totalSensors counts all reported sensors.
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                data.put("totalSensors", sensors.size());
            }

            // Root detection
            data.put("isRooted", isDeviceRooted());

            // Display type is inferred from manufacturer and model strings, not queried. Samsung
            // Galaxy S, Z and Note models and OnePlus devices give AMOLED, Pixel models and Apple
            // give OLED, and anything else stays LCD.
            String displayTech = "LCD";
            if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                // Samsung: Galaxy S, Z and Note series use AMOLED
                if (Build.MODEL.contains("Galaxy S") || Build.MODEL.contains("Galaxy Z") || Build.MODEL.contains("Galaxy Note")) {
                    displayTech = "AMOLED";
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Google")) {
                // Google Pixel uses OLED
                if (Build.MODEL.contains("Pixel")) {
                    displayTech = "OLED";
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Apple")) {
                // Fallback
                displayTech = "OLED";
            } else if (Build.MANUFACTURER.equalsIgnoreCase("OnePlus")) {
                displayTech = "AMOLED";
            }

            data.put("displayTechnology", displayTech);

            // Display DPI
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics fills in metrics for the full default display, and only
                // densityDpi is kept.
                display.getRealMetrics(metrics);
                data.put("displayDpi", metrics.densityDpi);
            }

            Log.d(TAG + ".populateSensorInfo", "Sensor info retrieved");
        } catch (Exception e) {
            Log.w(TAG + ".populateSensorInfo", "Failed to get sensor info: " + e.getMessage());
        }
    }

    /**
     * Populate firmware information (Static: Cached).
     */
    private void populateFirmwareInfo(JSObject data) {
        try {
            // Android version details
            data.put("androidVersion", Build.VERSION.RELEASE);
            data.put("apiLevel", Build.VERSION.SDK_INT);

            // Build display ID
            data.put("buildId", Build.DISPLAY);

            // Kernel version
            String kernelVersion = System.getProperty("os.version");
            // os.version holds the kernel release string on Android; it is written only when it is
            // non-empty.
            if (kernelVersion != null && !kernelVersion.isEmpty()) {
                data.put("kernelVersion", kernelVersion);
            }

            // Mainline module updates (Version >= 10)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q up, mainlineUpdated is true whenever the security patch property is
                // non-empty; no module version is read.
                String securityPatch = getSystemProperty("ro.build.version.security_patch", "");
                data.put("mainlineUpdated", !securityPatch.isEmpty());
            }

            // System uptime
            long uptimeMs = SystemClock.elapsedRealtime();
            // Uptime since boot, including deep sleep, truncated to whole seconds; for example,
            // 3,725,400 ms gives 3725.
            long uptimeSec = uptimeMs / 1000;
            data.put("systemUptime", uptimeSec);

            Log.d(TAG + ".populateFirmwareInfo", "Firmware info retrieved");
        } catch (Exception e) {
            Log.w(TAG + ".populateFirmwareInfo", "Failed to get firmware info: " + e.getMessage());
        }
    }

    /**
     * Populate battery information (Dynamic: always fetched).
     */
    private void populateBatteryInfo(JSObject data) {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the last sticky battery broadcast without
            // subscribing, so nothing needs unregistering; a null result skips technology and
            // health.
            Intent batteryStatus = context.registerReceiver(null, filter);

            if (batteryStatus != null) {
                // Battery Technology
                String technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                if (technology != null && !technology.isEmpty()) {
                    data.put("batteryTechnology", technology);
                }

                // Battery Health
                int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                // A missing health extra (-1), or any value not listed below, leaves "Unknown".
                String healthStr = "Unknown";
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthStr = "Good";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthStr = "Overheat";
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthStr = "Dead";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthStr = "Over Voltage";
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthStr = "Failure";
                        break;
                    case BatteryManager.BATTERY_HEALTH_COLD:
                        healthStr = "Cold";
                        break;
                }
                data.put("batteryHealth", healthStr);
            }

            // Battery charge cycles read from sysfs
            int cycleCount = getChargeCycles();
            // Only a positive cycle count is written; -1 from getChargeCycles means no file gave a
            // value.
            if (cycleCount > 0) {
                data.put("chargeCycles", cycleCount);
            }
        } catch (Exception e) {
            Log.w(TAG + ".populateBatteryInfo", "Failed to get battery info: " + e.getMessage());
        }
    }

    /**
     * Populate biometric authentication information (Static: Cached).
     */
    private void populateBiometricInfo(JSObject data) {
        final String tag = TAG + ".populateBiometricInfo";
        try {
            // Strong biometric authentication (API 30+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The service is looked up from Q up, but the BIOMETRIC_STRONG query needs R, so
                // on Q biometricStrong is not written.
                BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);

                if (biometricManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    boolean canAuthStrong = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
                    data.put("biometricStrong", canAuthStrong);
                }
            }

            // Fingerprint
            PackageManager packageManager = context.getPackageManager();
            // Fingerprint availability is the FEATURE_FINGERPRINT system feature, and it is
            // written at every API level.
            boolean hasFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            data.put("fingerprintAvailable", hasFingerprint);

            boolean isFingerprintEnrolled = false;
            // Enrollment check only on API 29+
            if (hasFingerprint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Enrollment uses the general BiometricManager result, the same queries the face
                // block below makes, so both enrolled flags come from one kind of query at a given
                // API level.
                try {
                    BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
                    if (biometricManager != null) {
                        // Use BIOMETRIC_WEAK (API 30+)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            isFingerprintEnrolled = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
                        } else {
                            // API 29: deprecated no-argument check
                            isFingerprintEnrolled = biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                        }
                    }
                } catch (Exception e) {
                    Log.w(tag, "Could not check fingerprint enrollment: " + e.getMessage());
                }
            }
            data.put("fingerprintEnrolled", isFingerprintEnrolled);

            // Face authentication: Requires API 29 to reliably check hardware via FEATURE_FACE
            boolean hasFace = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasFace = packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
            }
            data.put("faceAuthAvailable", hasFace);

            boolean isFaceEnrolled = false;
            // Enrollment check only on API 29+ and if the hardware exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasFace) {
                // Unlike the fingerprint block, this lookup has no inner try, so an exception here
                // goes to the outer catch and faceAuthEnrolled is not written.
                BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
                if (biometricManager != null) {
                    // Use BIOMETRIC_WEAK (API 30+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        isFaceEnrolled = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
                    } else {
                        // For API 29, check against the general biometric status
                        isFaceEnrolled = biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                    }
                }
            }
            data.put("faceAuthEnrolled", isFaceEnrolled);

            Log.d(tag, "Biometric info retrieved");
        } catch (Exception e) {
            Log.w(tag, "Failed to get biometric info: " + e.getMessage());
        }
    }

    // HELPER METHODS

    /**
     * Get system property using reflection.
     */
    private String getSystemProperty(String key, String defaultValue) {
        try {
            // android.os.SystemProperties is reached by reflection; any exception while finding or
            // invoking get returns defaultValue.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets the device's IPv4 address.
     */
    private String getIPAddress() {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first
            // non-loopback IPv4 address wins; IPv6 addresses are skipped.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String ip = addr.getHostAddress();
                        if (ip != null && !ip.isEmpty()) return ip;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting ip address: " + e.getMessage());
        }
        return null;
    }

    /**
     * Retrieves the device's MAC address using common native interfaces.
     */
    private String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // "wlan0" is the standard interface name for WIFI on most devices
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null) {
                        StringBuilder mac = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits plus a colon, so {0x0A,
                            // 0x1B} builds "0A:1B:" and then loses the trailing colon; an empty
                            // array returns "".
                            mac.append(String.format("%02X:", b));
                        }

                        if (mac.length() > 0) {
                            mac.deleteCharAt(mac.length() - 1);
                        }
                        return mac.toString();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting mac address: " + e.getMessage());
        }
        return null;
    }

    /**
     * Root detection.
     * Checks build tags, common root paths, superuser app packages and 'which su'.
     */
    private boolean isDeviceRooted() {
        // Checks run in order and stop at the first hit: test-keys in the build tags, then the
        // listed su paths, then installed superuser packages, then running which su.
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // Common root paths
        String[] rootPaths = {
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"
        };

        for (String path : rootPaths) {
            // Any one of the listed paths existing counts as rooted.
            if (new java.io.File(path).exists()) return true;
        }

        // Known root app packages
        String[] rootPackages = {
                "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
                "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.topjohnwu.magisk"
        };
        PackageManager pm = context.getPackageManager();
        for (String pkg : rootPackages) {
            try {
                // getPackageInfo returning without NameNotFoundException means the package is
                // installed.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // Try to execute 'which su' (might fail on some modern devices)
        try {
            // A missing which binary throws IOException, which is ignored, and the method falls
            // through to false.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            try (BufferedReader in = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
                String output = in.readLine();
                // Any line of output counts as found; the process is destroyed after it is read.
                if (output != null) return true;
            } finally {
                // destroy runs in finally, so the child process is ended whether the read returned
                // output, returned nothing or threw.
                process.destroy();
            }
        } catch (IOException ignored) {
        }

        return false;
    }

    /**
     * Gets the battery cycle count from common hardware files.
     */
    private int getChargeCycles() {
        // Paths are tried in order, and the first file with a non-empty first line decides the
        // count.
        String[] cycleFiles = {
                "/sys/class/power_supply/battery/cycle_count",
                "/sys/class/power_supply/bms/cycle_count",
                "/sys/class/power_supply/battery/battery_cycle"
        };

        for (String filePath : cycleFiles) {
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    // A non-numeric line throws NumberFormatException, which is not caught here
                    // and reaches populateBatteryInfo's catch after battery health has already
                    // been written.
                    return Integer.parseInt(line.trim());
                }
            } catch (IOException ignored) {
            }
        }
        return -1;
    }

    /**
     * Helper: Queries MediaStore for the total size of all images.
     */
    private long getMediaStoreImageSize() {
        // Returns 0 below Q; otherwise it sums the SIZE column over every image row of the
        // external volume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;

        long totalSize = 0;
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = new String[]{MediaStore.Images.Media.SIZE};

        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                null,
                null,
                null)) {
            // A null cursor yields 0, and an exception mid-scan returns the sum accumulated so
            // far.
            if (cursor != null) {
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                while (cursor.moveToNext()) {
                    totalSize += cursor.getLong(sizeColumn);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error querying mediastore images: " + e.getMessage());
        }
        return totalSize;
    }

    /**
     * Helper: Queries MediaStore for the total size of all videos.
     */
    private long getMediaStoreVideoSize() {
        // Works like the image helper, but over the video collection of the external volume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;

        long totalSize = 0;
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = new String[]{MediaStore.Video.Media.SIZE};

        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                null,
                null,
                null)) {
            if (cursor != null) {
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                while (cursor.moveToNext()) {
                    totalSize += cursor.getLong(sizeColumn);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error querying mediastore videos: " + e.getMessage());
        }
        return totalSize;
    }
}
