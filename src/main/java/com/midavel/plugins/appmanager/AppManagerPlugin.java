/*
 * Exposes app-management operations to a Capacitor web layer. These cover the unknown-sources and
 * all-files-access settings, installing single or split APK packages, uninstalling, launching and
 * listing apps, and picking or finding package files on storage. Each @PluginMethod reads its
 * arguments from a PluginCall and either resolves it with a JSObject or rejects it with a message.
 * Much of the work goes to an AppManager helper created in load() and to static Utils helpers, so
 * methods that use the helper depend on load having succeeded. Install and uninstall outcomes
 * arrive later through session listeners, and file scans and picker results run on short-lived
 * single-thread executors.
 */
package com.midavel.plugins.appmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import ru.solrudev.ackpine.DisposableSubscriptionContainer;
import ru.solrudev.ackpine.installer.PackageInstaller;
import ru.solrudev.ackpine.installer.parameters.InstallParameters;
import ru.solrudev.ackpine.session.ProgressSession;
import ru.solrudev.ackpine.session.Session;
import ru.solrudev.ackpine.session.parameters.Confirmation;
import ru.solrudev.ackpine.uninstaller.PackageUninstaller;
import ru.solrudev.ackpine.uninstaller.UninstallFailure;
import ru.solrudev.ackpine.uninstaller.parameters.UninstallParameters;

/**
 * Registers the plugin as "AppManager" and groups the legacy read and write external storage
 * permissions under the alias "storage". findAppFiles and its permission callback check and
 * request the permissions by that alias.
 */
@CapacitorPlugin(
        name = "AppManager",
        permissions = {
                @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE })
        }
)
public class AppManagerPlugin extends Plugin {
    // Log tag shared by every message; each message also starts with the method name so the source
    // can be found in logcat.
    private static final String TAG = "AppManagerPlugin";

    // Assigned only in load, and only when both a context and an activity exist; otherwise it
    // stays null. getInstalledApps and getAppMetadataFromUri check for null before using it, but
    // other methods call it directly.
    private AppManager implementation;

    // Builds the AppManager helper once the bridge has a context and an activity. If either is
    // missing it only logs an error, so the plugin still loads without the helper.
    @Override
    public void load() {
        Context context = this.getContext();
        AppCompatActivity activity = this.getActivity();

        if (context != null && activity != null) {
            this.implementation = new AppManager(context, activity);
            Log.d(TAG, "load: Plugin loaded successfully.");
        } else {
            Log.e(TAG, "load: FAILED TO INITIALIZE PLUGIN. CONTEXT OR ACTIVITY IS NULL.");
        }
    }

    // Resolves { isGranted } from PackageManager.canRequestPackageInstalls and rejects only when
    // no activity is attached.
    @PluginMethod
    public void checkManageUnknownAppSourcesPermission(PluginCall pluginCall) {
        Activity activity = this.getActivity();

        if (activity == null) {
            pluginCall.reject("Activity is not available.");
            return;
        }

        JSObject result = new JSObject();

        // Reports whether this app may currently install packages. The settings screen opened by
        // openManageUnknownAppSourcesSettings is where the user changes it.
        result.put("isGranted", activity.getPackageManager().canRequestPackageInstalls());

        pluginCall.resolve(result);
    }

    @PluginMethod
    public void openManageUnknownAppSourcesSettings(PluginCall pluginCall) {
        Activity activity = this.getActivity();

        if (activity == null) {
            pluginCall.reject("Activity is not available.");
            return;
        }

        try {
            // The "package:" data URI opens this app's own entry in the install-unknown-apps
            // settings rather than the full list of apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(intent);
            // Resolves as soon as the settings screen starts, not when the user comes back, so the
            // caller must check again with checkManageUnknownAppSourcesPermission.
            pluginCall.resolve();
        } catch (Exception error) {
            Log.e(TAG, "openManageUnknownAppSourcesSettings: Failed to open settings.", error);
            pluginCall.reject("Failed to open settings.", error);
        }
    }

    // Never rejects; the result is always { isGranted } with a boolean value.
    @PluginMethod
    public void checkManageAllFilesAccessPermission(PluginCall pluginCall) {
        JSObject result = new JSObject();

        // 'isExternalStorageManager' is only available on API level 30 (Android R) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.put("isGranted", Environment.isExternalStorageManager());
        } else {
            // For older versions this special permission doesn't exist, so it is reported as granted.
            result.put("isGranted", true);
        }

        pluginCall.resolve(result);
    }

    // Opens the per-app All Files Access screen on API 30 and above. On older releases it resolves
    // without opening anything, which matches checkManageAllFilesAccessPermission reporting true
    // there.
    @PluginMethod
    public void openManageAllFilesAccessPermission(PluginCall pluginCall) {
        Context context = this.getContext();

        if (context == null) {
            pluginCall.reject("Context is not available.");
            return;
        }

        // This special permission only exists on API level 30 (R) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));

                // A FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
                // Resolves once the settings screen is launched; whether access was granted must
                // be read afterwards with checkManageAllFilesAccessPermission.
                pluginCall.resolve();
            } catch (Exception e) {
                Log.e(TAG, "openManageAllFilesAccessPermission: Failed to open All Files Access settings.", e);
                pluginCall.reject("Failed to open All Files Access settings.", e);
            }
        } else {
            // Nothing to open on older versions. We can just resolve.
            pluginCall.resolve();
        }
    }

    // Opens the system App info page for this app so the user can manage its permissions there.
    @PluginMethod
    public void openSettings(PluginCall pluginCall) {
        Context context = this.getContext();

        if (context == null) {
            pluginCall.reject("Context is not available.");
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Uri.fromParts with a null fragment yields "package:" followed by this app's package
        // name, which is the form the details screen expects.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));

        context.startActivity(intent);
        // Resolves right after the launch; no result is returned from the settings page.
        pluginCall.resolve();
    }

    // Installs one APK from the "uri" argument and first backs the file up through
    // AppManager.backupAppFile when "backupAppFile" is true. The call is settled later by the
    // session's terminal-state listener. Cancel, success and failure all resolve with { message,
    // isInstalled, appCode }, so rejection only covers a missing URI or an exception thrown during
    // setup.
    @PluginMethod
    public void installApk(PluginCall pluginCall) {
        Activity activity = this.getActivity();
        Context context = this.getContext();

        if (activity == null || context == null) {
            pluginCall.reject("Activity or Context is not available.");
            return;
        }

        // Setup runs on the UI thread, and installApk returns before the session ends; the lambda
        // keeps pluginCall and context so the listeners can settle the call later.
        activity.runOnUiThread(() -> {
            try {
                String uriString = pluginCall.getString("uri");

                if (uriString == null) {
                    pluginCall.reject("APK URI is required.");
                    return;
                }

                Uri uri = Uri.parse(uriString);
                Log.d(TAG, "installApk: Install request for uri: " + uri);

                // Boolean.TRUE.equals treats a missing or null option as false instead of throwing
                // while unboxing.
                boolean backupAppFile = Boolean.TRUE.equals(pluginCall.getBoolean("backupAppFile"));

                if (backupAppFile) {
                    implementation.backupAppFile(uri);
                }

                PackageInstaller packageInstaller = PackageInstaller.getInstance(context);
                // A new container per call holds the listener subscriptions for this one session.
                DisposableSubscriptionContainer subscriptionContainer = new DisposableSubscriptionContainer();
                // Confirmation.IMMEDIATE asks the installer library to show the system
                // confirmation straight away rather than deferring it.
                ProgressSession installerSession = packageInstaller.createSession(
                    new InstallParameters.Builder(uri)
                        .setConfirmation(Confirmation.IMMEDIATE)
                        .build()
                );

                // An explicit "code" argument takes priority. When it is absent or empty, the
                // package name is read from the APK behind the URI, so appCode in the result can
                // come from either source.
                String appCode = pluginCall.getString("code");

                if (appCode == null || appCode.isEmpty()) {
                    appCode = Utils.getPackageNameFromApkContentUri(context, uri);
                }

                final JSObject resultObject = new JSObject();
                // appCode may be reassigned above, so it is not effectively final; the lambdas
                // capture this final copy instead.
                final String finalAppCode = appCode;

                // Each terminal outcome resolves rather than rejects, so JavaScript callers must
                // read isInstalled to tell success apart from cancellation or failure.
                Session.TerminalStateListener.bind(installerSession, subscriptionContainer)
                    .addOnCancelListener(session -> {
                        resultObject.put("message", "Installation cancelled.");
                        resultObject.put("isInstalled", false);
                        resultObject.put("appCode", finalAppCode);
                        pluginCall.resolve(resultObject);
                    })
                    .addOnSuccessListener(session -> {
                        resultObject.put("message", "Installation successful.");
                        resultObject.put("isInstalled", true);
                        resultObject.put("appCode", finalAppCode);
                        pluginCall.resolve(resultObject);
                    })
                    .addOnFailureListener((session, failure) -> {
                        // failure.toString() becomes the message passed to JavaScript, so its text
                        // depends on the failure type the installer library reports.
                        String errorMessage = failure.toString();
                        Log.e(TAG, "installApk: Installation failed: " + errorMessage);
                        resultObject.put("message", errorMessage);
                        resultObject.put("isInstalled", false);
                        resultObject.put("appCode", finalAppCode);
                        pluginCall.resolve(resultObject);
                    });
            } catch (Exception e) {
                Log.e(TAG, "installApk: Failed to install APK.", e);
                pluginCall.reject("Failed to install APK.", e);
            }
        });
    }

    // Installs a split package archive. The file is backed up if asked, then
    // AppManager.extractSplitsFromUri unpacks it into a map keyed baseApk, splitApks, obb and
    // extractedDir. Extraction runs on the calling thread, and only session creation and listener
    // binding move to the UI thread. Each exit path after a base APK is found deletes the
    // extracted directory, and OBB files are copied only after a successful install.
    @PluginMethod
    public void installSplitAPKs(PluginCall pluginCall) {
        Context context = this.getContext();
        Activity activity = this.getActivity();

        if (context == null || activity == null) {
            pluginCall.reject("Context or Activity is not available.");
            return;
        }

        try {
            String uriString = pluginCall.getString("uri");
            if (uriString == null || uriString.isEmpty()) {
                pluginCall.reject("URI is required.");
                return;
            }

            Uri uri = Uri.parse(uriString);
            Log.d(TAG, "installSplitAPKs: Install request for split APKs from URI: " + uri);

            boolean backupAppFile = Boolean.TRUE.equals(pluginCall.getBoolean("backupAppFile"));

            if (backupAppFile) {
                implementation.backupAppFile(uri);
            }

            // The map is untyped, so the casts below rely on AppManager storing a Uri under
            // baseApk and extractedDir and a List<Uri> under splitApks and obb.
            Map<String, Object> extractedFiles = implementation.extractSplitsFromUri(uri);

            final Uri baseApkUri = (Uri) extractedFiles.get("baseApk");
            final Uri extractedDirUri = (Uri) extractedFiles.get("extractedDir");

            // With no base APK there is nothing to install, so the extracted copy is removed
            // before the call is rejected.
            if (baseApkUri == null) {
                Utils.deleteRecursiveFromUri(extractedDirUri);
                pluginCall.reject("Base APK could not be found in the archive.");
                return;
            }

            // These must also be final
            final List<Uri> splitApkUris = (List<Uri>) extractedFiles.get("splitApks");
            final List<Uri> obbFiles = (List<Uri>) extractedFiles.get("obb");

            activity.runOnUiThread(() -> {
                try {
                    PackageInstaller packageInstaller = PackageInstaller.getInstance(context);
                    DisposableSubscriptionContainer subscriptionContainer = new DisposableSubscriptionContainer();

                    // The base APK goes to the Builder's constructor, and the splits are added to
                    // the same parameters so base and splits are installed in one session.
                    InstallParameters.Builder installParams = new InstallParameters.Builder(baseApkUri);

                    if (splitApkUris != null) {
                        installParams.addApks(splitApkUris);
                    }

                    ProgressSession installerSession = packageInstaller.createSession(installParams.setConfirmation(Confirmation.IMMEDIATE).build());
                    // The package name is read from the extracted base APK here; unlike
                    // installApk, a "code" argument is not read.
                    String appCode = Utils.getPackageNameFromApkContentUri(context, baseApkUri);
                    final JSObject resultObject = new JSObject();

                    Session.TerminalStateListener.bind(installerSession, subscriptionContainer).addOnCancelListener(session -> {
                        // Cancellation still removes the extracted files before the call is
                        // resolved with isInstalled false.
                        Utils.deleteRecursiveFromUri(extractedDirUri);

                        resultObject.put("message", "Installation cancelled.");
                        resultObject.put("isInstalled", false);
                        resultObject.put("appCode", appCode);
                        pluginCall.resolve(resultObject);

                    }).addOnSuccessListener(session -> {
                        // OBB copying is file I/O, so it is moved off the thread that delivers the
                        // success callback onto a one-off executor; the call is resolved from that
                        // worker once copying ends.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(() -> {
                            try {
                                if (obbFiles != null && !obbFiles.isEmpty()) {
                                    // includeObbFiles receives the package name read from the base
                                    // APK along with the extracted OBB URIs; it is skipped when
                                    // the archive held none.
                                    implementation.includeObbFiles(appCode, obbFiles);
                                }
                                resultObject.put("message", "Installation successful.");
                                resultObject.put("isInstalled", true);
                            } catch (Exception error) {
                                Log.e(TAG, "installSplitAPKs: OBB inclusion failed.", error);
                                resultObject.put("message", "Installation succeeded, but OBB inclusion failed: " + error.getMessage());
                                resultObject.put("isInstalled", true);
                            } finally {
                                Utils.deleteRecursiveFromUri(extractedDirUri);
                                resultObject.put("appCode", appCode);
                                pluginCall.resolve(resultObject);
                            }
                        });
                        // shutdown lets the queued task finish and then stops the worker thread
                        // instead of leaving it idle.
                        executor.shutdown();
                    }).addOnFailureListener((session, failure) -> {
                        // On failure the extracted files are deleted first, then the failure text
                        // is returned with isInstalled false.
                        Utils.deleteRecursiveFromUri(extractedDirUri);

                        String errorMessage = failure.toString();
                        Log.e(TAG, "installSplitAPKs: Installation failed: " + errorMessage);
                        resultObject.put("message", errorMessage);
                        resultObject.put("isInstalled", false);
                        resultObject.put("appCode", appCode);
                        pluginCall.resolve(resultObject);
                    });
                } catch (Exception error) {
                    // An exception while creating the session or binding listeners still removes
                    // the extracted files before rejecting.
                    Utils.deleteRecursiveFromUri(extractedDirUri);
                    Log.e(TAG, "installSplitAPKs: Failed to install Split APKs.", error);
                    pluginCall.reject("Failed to install Split APKs.", error);
                }
            });
        } catch (Exception error) {
            Log.e(TAG, "installSplitAPKs: Failed to prepare Split APKs for installation.", error);
            pluginCall.reject("Failed to prepare Split APKs for installation.", error);
        }
    }

    // Uninstalls the package named by "appCode" through an uninstaller session. As with installs,
    // cancel, success and failure each resolve with { message, isUninstalled }, and rejection
    // covers only a missing context or appCode.
    @PluginMethod
    public void uninstallApp(PluginCall pluginCall) {
        String appCode = pluginCall.getString("appCode");
        Context context = this.getContext();

        if (context == null) {
            pluginCall.reject("Context is not available.");
            return;
        }

        if (appCode == null || appCode.isEmpty()) {
            pluginCall.reject("App code is required.");
            return;
        }

        PackageUninstaller packageUninstaller = PackageUninstaller.getInstance(context);
        DisposableSubscriptionContainer subscriptionContainer = new DisposableSubscriptionContainer();
        // IMMEDIATE confirmation makes the system uninstall prompt appear right away for the given
        // package name.
        Session<UninstallFailure> uninstallerSession = packageUninstaller.createSession(
                new UninstallParameters.Builder(appCode)
                        .setConfirmation(Confirmation.IMMEDIATE)
                        .build()
        );

        final JSObject resultObject = new JSObject();

        Session.TerminalStateListener.bind(uninstallerSession, subscriptionContainer)
                .addOnCancelListener(session -> {
                    resultObject.put("message", "Uninstall cancelled.");
                    resultObject.put("isUninstalled", false);
                    pluginCall.resolve(resultObject);
                })
                .addOnSuccessListener(session -> {
                    resultObject.put("message", "Uninstall successful.");
                    resultObject.put("isUninstalled", true);
                    pluginCall.resolve(resultObject);
                })
                .addOnFailureListener((session, failure) -> {
                    String errorMessage = failure.toString();
                    Log.e(TAG, "uninstallApp: Uninstall failed: " + errorMessage);
                    resultObject.put("message", errorMessage);
                    resultObject.put("isUninstalled", false);
                    pluginCall.resolve(resultObject);
                });
    }

    // Launches another installed app by package name using its launcher intent.
    @PluginMethod
    public void openApp(PluginCall pluginCall) {
        Activity activity = this.getActivity();

        if (activity == null) {
            pluginCall.reject("Activity is not available.");
            return;
        }

        String appCode = pluginCall.getString("appCode");

        if (appCode == null || appCode.isEmpty()) {
            pluginCall.reject("App code is required.");
            return;
        }

        // The launch runs on the UI thread; the call is resolved once startActivity returns, not
        // when the other app has opened.
        activity.runOnUiThread(() -> {
            try {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity; that case is rejected below.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appCode);

                if (intent != null) {
                    activity.startActivity(intent);
                    pluginCall.resolve();
                } else {
                    pluginCall.reject("App could not be opened. No launch intent found.");
                }
            } catch (Exception error) {
                Log.e(TAG, "openApp: Error while opening app: " + appCode, error);
                pluginCall.reject("Opening failed.", error);
            }
        });
    }

    // Resolves { installedApps } with the JSONArray built by AppManager.getInstalledApps, and
    // rejects when load could not create the helper.
    @PluginMethod
    public void getInstalledApps(PluginCall pluginCall) {
        if (this.implementation == null) {
            pluginCall.reject("Plugin not initialized correctly.");
            return;
        }

        JSONArray apps = this.implementation.getInstalledApps();

        JSObject result = new JSObject();

        result.put("installedApps", apps);

        pluginCall.resolve(result);
    }

    // Opens the system content picker for package files. "types" is a list of MIME types, and when
    // it is omitted every type is allowed.
    @PluginMethod
    public void pickAppFile(PluginCall pluginCall) {
        try {
            JSArray typesArray = pluginCall.getArray("types", null);
            String[] supportedTypes = typesArray != null
                ? typesArray.toList().toArray(new String[0])
                : new String[] { "*/*" };

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(supportedTypes.length == 1 ? supportedTypes[0] : "*/*");

            if (supportedTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, supportedTypes);
            }

            // Capacitor saves the call and hands the picker result to the @ActivityCallback method
            // named pickAppFileResult.
            startActivityForResult(pluginCall, intent, "pickAppFileResult");
        } catch (Exception error) {
            Log.e(TAG, "pickAppFile: Failed to start file picker.", error);
            pluginCall.reject("Failed to start file picker.", error);
        }
    }

    // Handles the picker result. When a URI is returned, it reads the display name and metadata on
    // a worker thread and resolves { uri, name, extension, isSplitAPKs, metadata }. A cancelled
    // pick or an empty result is rejected.
    @ActivityCallback
    private void pickAppFileResult(PluginCall pluginCall, ActivityResult result) {
        if (pluginCall == null) {
            Log.e(TAG, "pickAppFileResult: PluginCall is null, cannot process result.");
            return;
        }

        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
            final Uri uri = result.getData().getData();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // The name lookup and metadata reading may touch the content provider, which
                    // is why this block runs on the executor rather than in the callback.
                    final String fileName = this.implementation.getNameFromUri(uri);
                    String extension = "";

                    int lastDot = fileName.lastIndexOf(".");

                    // The extension is the text after the last dot, but only when that dot is not
                    // the final character. "game.xapk" gives "xapk", while "archive." and "README"
                    // both give "".
                    if (lastDot > -1 && lastDot < fileName.length() - 1) {
                        extension = fileName.substring(lastDot + 1);
                    }

                    // Any extension other than apk, compared without case, is treated as a split
                    // bundle, and so is a name with no extension. This flag then decides how
                    // getAppMetadataFromUri reads the file.
                    final boolean isSplitAPKs = !extension.equalsIgnoreCase("apk");

                    JSObject appMetadata = this.implementation.getAppMetadataFromUri(uri, isSplitAPKs);
                    final JSObject resultObject = new JSObject();

                    resultObject.put("uri", uri.toString());
                    resultObject.put("name", fileName);
                    resultObject.put("extension", extension);
                    resultObject.put("isSplitAPKs", isSplitAPKs);
                    resultObject.put("metadata", appMetadata);

                    pluginCall.resolve(resultObject);
                } catch (Exception error) {
                    Log.e(TAG, "pickAppFileResult: Error processing file picker result.", error);
                    pluginCall.reject("Error processing file: " + error.getMessage(), error);
                }
            });
            // shutdown ends the worker once the single task has resolved or rejected the call.
            executor.shutdown();
        } else {
            pluginCall.reject("No file selected or URI is null.");
        }
    }

    // Plugin-call form of the metadata lookup used by pickAppFileResult. Here the caller passes
    // isSplitAPKs instead of it being inferred from the extension, and a missing flag means false,
    // which is a single APK.
    @PluginMethod
    public void getAppMetadataFromUri(PluginCall pluginCall) {
        if (this.implementation == null) {
            pluginCall.reject("Plugin not initialized correctly.");
            return;
        }

        String uriString = pluginCall.getString("uri");
        boolean isSplitAPKs = Boolean.TRUE.equals(pluginCall.getBoolean("isSplitAPKs"));

        if (uriString == null || uriString.isEmpty()) {
            pluginCall.reject("URI is required.");
            return;
        }

        try {
            Uri uri = Uri.parse(uriString);
            JSObject appMetadata = this.implementation.getAppMetadataFromUri(uri, isSplitAPKs);

            JSObject result = new JSObject();

            // The key here is "appMetadata", while pickAppFileResult uses "metadata" for the same
            // object.
            result.put("appMetadata", appMetadata);

            pluginCall.resolve(result);
        } catch (Exception error) {
            pluginCall.reject("Error getting App Metadata.", error);
        }
    }

    @PluginMethod
    public void findAppFiles(PluginCall pluginCall) {
        Log.d(TAG, "findAppFiles: Method called.");

        // API 29 (Android 10) and below, where executeFindAppFiles scans the files, ask for the
        // runtime "storage" permission. From API 30 on, the method goes straight to it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            PermissionState permissionState = getPermissionState("storage");

            Log.d(TAG, "findAppFiles: Running on Android 10 or below. Checking 'storage' permission state.");
            Log.d(TAG, "findAppFiles: Permission state is: " + permissionState);

            if (permissionState != PermissionState.GRANTED) {
                Log.d(TAG, "findAppFiles: Permission not granted. Requesting...");

                // Capacitor saves the call and resumes it in findAppFilesPermsCallback after the
                // user answers the system dialog.
                this.requestPermissionForAlias("storage", pluginCall, "findAppFilesPermsCallback");
            } else {
                Log.d(TAG, "findAppFiles: Permission already granted. Proceeding to execute.");

                this.executeFindAppFiles(pluginCall);
            }
        } else {
            Log.d(TAG, "findAppFiles: Running on Android 11 or newer. No runtime permission needed for MediaStore. Proceeding to execute.");

            this.executeFindAppFiles(pluginCall);
        }
    }

    // Runs after the storage permission prompt. It reads the alias state again and continues to
    // the scan only when the permission is granted; otherwise it rejects.
    @PermissionCallback
    private void findAppFilesPermsCallback(PluginCall pluginCall) {
        if (pluginCall == null) {
            Log.e(TAG, "findAppFilesPermsCallback: PluginCall was null, cannot proceed.");
            return;
        }

        PermissionState permissionState = this.getPermissionState("storage");

        Log.d(TAG, "findAppFilesPermsCallback: Permission callback received. Final state: " + permissionState);

        if (permissionState == PermissionState.GRANTED) {
            Log.d(TAG, "findAppFilesPermsCallback: Storage permission granted. Proceeding to execute.");

            this.executeFindAppFiles(pluginCall);
        } else {
            Log.e(TAG, "findAppFilesPermsCallback: Storage permission was denied.");

            pluginCall.reject("Permission is required to find files on this version of Android.");
        }
    }

    // Lists up to 200 package files, newest first, and resolves { files: [{ name, uri, size,
    // modifiedAt }] } with modifiedAt in milliseconds. On API 30 and above it queries MediaStore
    // with the sort and limit inside the query. Older releases walk external storage, sort in
    // memory and cut the list down. The work runs on a one-off executor so the plugin call thread
    // is not blocked.
    private void executeFindAppFiles(PluginCall pluginCall) {
        final Context context = this.getContext();

        if (context == null) {
            pluginCall.reject("Context is not available.");
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                JSArray files = new JSArray();
                // The same cap applies to both branches: it is passed as QUERY_ARG_LIMIT to
                // MediaStore, or applied after sorting in the manual scan.
                int maxFileLimit = 200;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Log.d(TAG, "executeFindAppFiles: Using MediaStore query for modern Android.");

                    ContentResolver resolver = context.getContentResolver();
                    Uri externalUri = MediaStore.Files.getContentUri("external");

                    Bundle queryArgs = new Bundle();
                    // Plain APKs are matched by MIME type and bundle formats by display-name
                    // suffix, using a leading % wildcard in LIKE. The four values bind in order to
                    // the four ? placeholders in the selection below.
                    String[] selectionArgs = {
                            "application/vnd.android.package-archive",
                            "%.xapk",
                            "%.apks",
                            "%.gapk"
                    };

                    queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                            "mime_type = ? OR _display_name LIKE ? OR _display_name LIKE ? OR _display_name LIKE ?");
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                    // Sorting by DATE_MODIFIED in descending order together with the limit returns
                    // the 200 most recently modified matches.
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{ MediaStore.Files.FileColumns.DATE_MODIFIED });
                    queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, maxFileLimit);

                    try (Cursor cursor = resolver.query(externalUri, null, queryArgs, null)) {
                        if (cursor != null) {
                            // getColumnIndexOrThrow makes a missing column an exception, which the
                            // outer catch turns into a rejection.
                            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                            int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);

                            while (cursor.moveToNext()) {
                                JSObject file = new JSObject();

                                file.put("name", cursor.getString(nameColumn));

                                Uri contentUri = Uri.withAppendedPath(externalUri, cursor.getString(idColumn));

                                file.put("uri", contentUri.toString());
                                file.put("size", cursor.getLong(sizeColumn));
                                // MediaStore DATE_MODIFIED is in seconds. Multiplying by 1000
                                // gives the same millisecond unit that File.lastModified reports
                                // in the fallback branch, so 1500 becomes 1500000.
                                file.put("modifiedAt", cursor.getLong(dateModifiedColumn) * 1000L);

                                files.put(file);
                            }
                        }
                    }
                } else {
                    // Fallback for Android 10 and below
                    Log.d(TAG, "executeFindAppFiles: Using manual file scan for older Android.");

                    List<JSObject> fileList = new ArrayList<>();
                    // The scan starts at the root of shared external storage and goes down through
                    // every readable subdirectory.
                    File rootDir = Environment.getExternalStorageDirectory();

                    if (rootDir != null) {
                        searchForApkFilesRecursively(rootDir, fileList);
                    }

                    // Newest first; timestamps are millisecond longs
                    fileList.sort((a, b) -> {
                        long aValue = a.optLong("modifiedAt", 0);
                        long bValue = b.optLong("modifiedAt", 0);

                        return Long.compare(bValue, aValue);
                    });

                    // Math.min keeps the loop in range when fewer files than the cap were found;
                    // 37 files copies all 37, and 450 copies the first 200 after sorting.
                    for (int index = 0; index < Math.min(fileList.size(), maxFileLimit); index++) {
                        files.put(fileList.get(index));
                    }
                }

                JSObject result = new JSObject();

                result.put("files", files);

                Log.d(TAG, "executeFindAppFiles: Resolving call with " + files.length() + " files.");

                pluginCall.resolve(result);
            } catch (Exception error) {
                Log.e(TAG, "executeFindAppFiles: FAILED to find app files.", error);

                pluginCall.reject("Failed to find app files.", error);
            }
        });
        // shutdown lets the scan finish and then releases the worker thread.
        executor.shutdown();
    }

    // Recursively collects app package files, skipping the "Android" directory
    private void searchForApkFilesRecursively(File directory, List<JSObject> fileList) {
        // listFiles returns null when the path can't be listed, for example on an I/O error or
        // missing read access; the next line ends that branch instead of throwing.
        File[] fileArray = directory.listFiles();

        if (fileArray == null) return;

        for (File file : fileArray) {
            if (file.isDirectory()) {
                if (file.getName().equals("Android")) continue;

                searchForApkFilesRecursively(file, fileList);
            } else {
                // Lower-casing only the comparison copy makes the suffix test ignore case, so
                // "Game.APK" matches while the reported name keeps its original case.
                String fileName = file.getName().toLowerCase();

                if (fileName.endsWith(".apk") || fileName.endsWith(".xapk") || fileName.endsWith(".apks") || fileName.endsWith(".gapk")) {
                    JSObject fileObject = new JSObject();

                    fileObject.put("name", file.getName());
                    fileObject.put("uri", Uri.fromFile(file).toString());
                    fileObject.put("size", file.length());
                    fileObject.put("modifiedAt", file.lastModified());

                    fileList.add(fileObject);
                }
            }
        }
    }

    // Looks up DISPLAY_NAME for a URI through ContentResolver and resolves { fileName }. It
    // rejects when the provider returns no row, lacks the column or gives a null name.
    @PluginMethod
    public void getFileNameFromContentUri(PluginCall pluginCall) {
        Context context = this.getContext();
        if (context == null) {
            pluginCall.reject("Context is not available.");
            return;
        }

        String uriString = pluginCall.getString("uri");
        if (uriString == null || uriString.isEmpty()) {
            pluginCall.reject("URI string is required.");
            return;
        }

        Uri uri = Uri.parse(uriString);
        String fileName = null;

        // We use a try-with-resources block to ensure the cursor is always closed
        try {
            String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
            // Only the display-name column is requested, and the cursor is closed when this inner
            // block exits, even if reading it throws.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column instead of throwing, which
                    // the check below turns into a null fileName.
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (nameIndex > -1) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            }

            if (fileName != null) {
                JSObject result = new JSObject();
                result.put("fileName", fileName);

                Log.d(TAG, "getFileNameFromContentUri: Found file name '" + fileName + "' for URI: " + uriString);
                pluginCall.resolve(result);
            } else {
                Log.w(TAG, "getFileNameFromContentUri: Could not determine file name from ContentResolver for URI: " + uriString);
                pluginCall.reject("Could not determine file name for the given URI.");
            }
        } catch (Exception error) {
            Log.e(TAG, "getFileNameFromContentUri: Failed to query file name from URI.", error);
            pluginCall.reject("Failed to query file name.", error);
        }
    }
}
