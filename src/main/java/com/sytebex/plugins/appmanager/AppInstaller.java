package com.sytebex.plugins.appmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs and uninstalls apps through the system's PackageInstaller.
 * <p>
 * An install writes every APK into one session and commits it; the system reports the outcome as a
 * broadcast to a receiver of this class, through a PendingIntent made for that one operation. Each
 * method settles the plugin call it is given, and an install clears its temp files when it ends.
 */
public class AppInstaller {

    private static final String TAG = "CustomLog.AppInstaller";
    /**
     * Each operation gets its own action, numbered, so a status broadcast reaches only the receiver
     * of the install or uninstall it belongs to.
     */
    private static final String ACTION_STATUS = "com.sytebex.plugins.appmanager.STATUS.";
    private static final AtomicInteger NEXT_OPERATION = new AtomicInteger();

    private final Context context;
    private final AppAnalyzer appAnalyzer;
    private final FileCacheManager fileCacheManager;

    /** Receives the final status of one operation; the pending user action is handled before. */
    private interface StatusListener {
        void onFinished(int status, String statusMessage);
    }

    public AppInstaller(Context context, AppAnalyzer appAnalyzer, FileCacheManager fileCacheManager) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (appAnalyzer == null) {
            throw new IllegalArgumentException("AppAnalyzer cannot be null.");
        }
        if (fileCacheManager == null) {
            throw new IllegalArgumentException("FileCacheManager cannot be null.");
        }
        this.context = context;
        this.appAnalyzer = appAnalyzer;
        this.fileCacheManager = fileCacheManager;
    }

    /**
     * Installs the single APK held in the cache entry's temp file.
     *
     * @param call       The call to settle with {message, isInstalled, appCode}.
     * @param fileUri    The URI the temp file was prepared from; its cache is cleared at the end.
     * @param cacheEntry The entry whose temp file is the APK.
     */
    public void installSingleApk(PluginCall call, Uri fileUri, FileCacheManager.CacheEntry cacheEntry) {
        try {
            final File apk = cacheEntry.tempFile;
            install(call, fileUri, getPackageName(apk), Collections.singletonList(apk), Collections.emptyList());
        } catch (Exception e) {
            rejectInstall(call, fileUri, e);
        }
    }

    /**
     * Installs the base and the selected splits of an extracted bundle in one session, then places
     * the bundle's OBB files for the package.
     *
     * @param call       The call to settle with {message, isInstalled, appCode}.
     * @param fileUri    The URI the bundle was prepared from; its cache is cleared at the end.
     * @param cacheEntry The entry whose extraction directory holds the bundle's files.
     */
    @SuppressWarnings("unchecked")
    public void installSplitApks(PluginCall call, Uri fileUri, FileCacheManager.CacheEntry cacheEntry, String preferredAbi, List<String> preferredLanguages, List<Integer> preferredDpis, List<String> preferredFeatureSplits) {
        try {
            final Map<String, Object> analysis = this.appAnalyzer.analyzeExtractedSplits(cacheEntry, preferredAbi, preferredLanguages, preferredDpis, preferredFeatureSplits);
            // The analysis hands back FileProvider URIs of files in the extraction directory; the
            // base comes first in the session, as it is not part of "splitApks".
            final List<File> apks = new ArrayList<>();
            apks.add(getExtractedFile(cacheEntry, (Uri) analysis.get("baseApk")));
            for (Uri split : (List<Uri>) analysis.get("splitApks")) {
                apks.add(getExtractedFile(cacheEntry, split));
            }
            final List<File> obbFiles = new ArrayList<>();
            for (Uri obb : (List<Uri>) analysis.get("obb")) {
                obbFiles.add(getExtractedFile(cacheEntry, obb));
            }
            PluginLogger.d(TAG + ".installSplitApks", "Installing " + apks.size() + " APKs and " + obbFiles.size() + " OBB files");
            install(call, fileUri, getPackageName(apks.get(0)), apks, obbFiles);
        } catch (Exception e) {
            rejectInstall(call, fileUri, e);
        }
    }

    /**
     * Asks the system to uninstall a package; the call resolves with {message, isUninstalled}.
     *
     * @param call    The call to settle.
     * @param appCode The package name to uninstall.
     */
    public void uninstallApp(PluginCall call, String appCode) {
        PluginLogger.d(TAG + ".uninstallApp", "Uninstall request for: " + appCode);
        try {
            final IntentSender statusReceiver = createStatusReceiver((status, statusMessage) -> {
                final var ret = new JSObject();
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    ret.put("message", "Uninstall successful.");
                } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    ret.put("message", "Uninstall cancelled.");
                } else {
                    ret.put("message", statusMessage != null ? statusMessage : "UNINSTALL FAILED WITH STATUS " + status);
                }
                ret.put("isUninstalled", status == PackageInstaller.STATUS_SUCCESS);
                PluginLogger.d(TAG + ".uninstallApp", "Uninstall of " + appCode + " ended with status " + status);
                call.resolve(ret);
            });
            this.context.getPackageManager().getPackageInstaller().uninstall(appCode, statusReceiver);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".uninstallApp", "Failed to start the uninstall of " + appCode, e);
            call.reject("UNINSTALL FAILED. REASON: " + e.getMessage(), e);
        }
    }

    // Writes each APK into a new session and commits it. On a write failure the session is
    // abandoned and the exception goes to the caller, which rejects the call.
    private void install(PluginCall call, Uri fileUri, String appCode, List<File> apks, List<File> obbFiles) throws IOException {
        final PackageInstaller packageInstaller = this.context.getPackageManager().getPackageInstaller();
        final var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(appCode);
        final int sessionId = packageInstaller.createSession(params);
        PluginLogger.d(TAG + ".install", "Created session " + sessionId + " for " + appCode);

        try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
            final byte[] buffer = new byte[65536];
            for (File apk : apks) {
                // Each entry is named by its file, so base and splits stay apart in the session.
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    session.fsync(out);
                }
            }
            session.commit(createStatusReceiver((status, statusMessage) -> finishInstall(call, fileUri, appCode, obbFiles, status, statusMessage)));
            PluginLogger.d(TAG + ".install", "Committed session " + sessionId + " with " + apks.size() + " APKs");
        } catch (IOException | RuntimeException e) {
            packageInstaller.abandonSession(sessionId);
            throw e;
        }
    }

    // Settles an install from its final status, the shape the web page reads. The OBB files are
    // copied off the main thread, before the temp files that hold them are cleared.
    private void finishInstall(PluginCall call, Uri fileUri, String appCode, List<File> obbFiles, int status, String statusMessage) {
        final var ret = new JSObject();
        final boolean isInstalled = status == PackageInstaller.STATUS_SUCCESS;
        if (isInstalled) {
            ret.put("message", "Installation successful.");
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            ret.put("message", "Installation cancelled.");
        } else {
            ret.put("message", statusMessage != null ? statusMessage : "INSTALLATION FAILED WITH STATUS " + status);
        }
        ret.put("isInstalled", isInstalled);
        ret.put("appCode", appCode);
        PluginLogger.d(TAG + ".finishInstall", "Install of " + appCode + " ended with status " + status);

        if (!isInstalled || obbFiles.isEmpty()) {
            this.fileCacheManager.clearFileCache(fileUri);
            call.resolve(ret);
            return;
        }
        new Thread(() -> {
            try {
                placeObbFiles(appCode, obbFiles);
            } catch (IOException e) {
                PluginLogger.e(TAG + ".finishInstall", "OBB inclusion failed", e);
                // The package is installed by now, so isInstalled stays true.
                ret.put("message", "Installation succeeded, but OBB inclusion failed: " + e.getMessage());
            } finally {
                this.fileCacheManager.clearFileCache(fileUri);
                call.resolve(ret);
            }
        }).start();
    }

    // Copies the OBB files into the package's OBB directory on shared storage, overwriting files of
    // the same name; the first failure stops the copy.
    private void placeObbFiles(String appCode, List<File> obbFiles) throws IOException {
        final File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + appCode);
        if (!obbDir.exists() && !obbDir.mkdirs()) {
            throw new IOException("FAILED TO CREATE OBB DIRECTORY: " + obbDir.getAbsolutePath());
        }
        final byte[] buffer = new byte[65536];
        for (File obb : obbFiles) {
            final File destination = new File(obbDir, obb.getName());
            try (InputStream in = new FileInputStream(obb); OutputStream out = new FileOutputStream(destination)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            PluginLogger.d(TAG + ".placeObbFiles", "Copied OBB: " + destination.getAbsolutePath());
        }
    }

    // Registers a receiver for one operation's status and returns the IntentSender that the
    // system's installer sends it to. The PendingIntent is explicit and mutable, since the system
    // fills in the status extras. A pending user action starts the system's confirmation and waits
    // on; any other status is final, and the receiver is removed before the listener runs.
    private IntentSender createStatusReceiver(StatusListener listener) {
        final String action = ACTION_STATUS + NEXT_OPERATION.incrementAndGet();
        final Context appContext = this.context.getApplicationContext();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    final Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    PluginLogger.d(TAG + ".onReceive", "User action required, starting the system's confirmation");
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmation);
                    return;
                }
                appContext.unregisterReceiver(this);
                listener.onFinished(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        };
        final var filter = new IntentFilter(action);
        // Only this app's own PendingIntent sends to it, so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        final Intent intent = new Intent(action).setPackage(this.context.getPackageName());
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(this.context, 0, intent, flags).getIntentSender();
    }

    private String getPackageName(File apk) throws IOException {
        final PackageInfo info = this.context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new IOException("THE FILE IS NOT A VALID APK: " + apk.getName());
        }
        return info.packageName;
    }

    // The URIs of an analysis name files in the extraction directory, as AppAnalyzer reads the base.
    private static File getExtractedFile(FileCacheManager.CacheEntry cacheEntry, Uri uri) {
        return new File(cacheEntry.extractedDir, new File(uri.getPath()).getName());
    }

    private void rejectInstall(PluginCall call, Uri fileUri, Exception e) {
        PluginLogger.e(TAG + ".install", "Failed to install", e);
        this.fileCacheManager.clearFileCache(fileUri);
        call.reject("INSTALLATION FAILED. REASON: " + e.getMessage(), e);
    }
}
