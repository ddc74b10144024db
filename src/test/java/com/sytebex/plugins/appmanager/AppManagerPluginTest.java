/*
 * Exercises each other AppManager call through the WebPage bridge under Robolectric: permission
 * checks and settings screens, opening apps and deep links, the app inventory and usage ranking,
 * reading and caching app files, and package broadcasts. Each test sets the system's side through
 * Robolectric shadows (the package manager, AppOpsManager, UsageStatsManager and the activity's
 * started intents), makes a call, and then checks either the resolved data or the rejection text.
 * The data and error helpers unwrap page.call with resolved and rejected, so any call expected to
 * succeed fails the test if it is rejected. setUp resets both special accesses to MODE_DEFAULT, so
 * each test starts with none granted. Tests that read app files use APKs built by Apks in external
 * storage and rely on the plugin's temp copies named apk_ in the cache directory.
 */
package com.sytebex.plugins.appmanager;

import static com.sytebex.app.WebPage.rejected;
import static com.sytebex.app.WebPage.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.sytebex.app.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Every other AppManager job through the bridge: permissions, opening apps, inventory, app files, events. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerPluginTest {
    private WebPage page;
    private PackageManager pm;
    private File storage;

    @Before
    public void setUp() {
        // A fresh bridge page per test, so shadow state such as registered screens and installed
        // packages does not leak between tests.
        page = WebPage.start();
        pm = page.activity.getPackageManager();
        storage = Environment.getExternalStorageDirectory();
        // The app's special accesses, not granted yet.
        appOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_DEFAULT);
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Returns the resolved data of a call; used only where the call must succeed.
     */
    private JSONObject data(String method, JSONObject options) throws Exception {
        return resolved(page.call("AppManager", method, options));
    }

    /**
     * Returns the rejection text of a call; used only where the call must fail.
     */
    private String error(String method, JSONObject options) throws Exception {
        return rejected(page.call("AppManager", method, options));
    }

    private static JSONObject uri(File file) throws Exception {
        return new JSONObject().put("uri", Uri.fromFile(file).toString());
    }

    /** Sets the app's special access, as the user does in the system's settings. */
    private void appOp(String op, int mode) {
        // The mode is keyed by this app's uid and package, the pair that the plugin's check of its
        // own access looks up.
        shadowOf(page.activity.getSystemService(AppOpsManager.class)).setMode(op, page.activity.getApplicationInfo().uid, "com.sytebex.app", mode);
    }

    /** A system screen that answers the action for this app's package. */
    private void settingsScreen(String action) {
        // The activity's name is only a label here; what matters is that an intent with this
        // action and this app's package: URI now resolves to a settings activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = action;
        shadowOf(pm).addResolveInfoForIntent(new Intent(action, Uri.parse("package:com.sytebex.app")), info);
    }

    private String nextStartedAction() {
        return shadowOf(page.activity).getNextStartedActivity().getAction();
    }

    /** An installed app; with a launcher activity when launchable. */
    private void installApp(String packageName, boolean launchable) {
        // sourceDir gives the installed app a path to its APK, which a plain PackageInfo lacks.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Example";
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(packageName, new ColorDrawable(0xFF3366CC));
        if (launchable) {
            // A MAIN/LAUNCHER filter on a Main activity is what makes the package count as
            // launchable for openApp and getInstalledApps.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    private static String sha256(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %064x pads back the leading
        // zeros, so a digest starting with a zero byte still gives all 64 hex digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    @Test
    public void checksAndOpensTheInstallPermission() throws Exception {
        assertFalse(data("checkManageUnknownAppSourcesPermission", null).getBoolean("isGranted"));
        // The install-sources check follows the shadow's canRequestPackageInstalls flag and does
        // not consult an app op.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        assertTrue(data("checkManageUnknownAppSourcesPermission", null).getBoolean("isGranted"));

        // Without the system's screen the app's details open instead; with neither the call fails.
        assertTrue(error("openManageUnknownAppSourcesSettings", null).contains("NEITHER 'UNKNOWN APP SOURCES'"));
        // With only the app-details screen registered, the call falls back to it.
        settingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        data("openManageUnknownAppSourcesSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedAction());
        // Once the unknown-sources screen can also resolve, it is preferred over the details
        // screen.
        settingsScreen(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        data("openManageUnknownAppSourcesSettings", null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStartedAction());
    }

    @Test
    public void checksAndOpensAllFilesAccessAndTheAppsSettings() throws Exception {
        assertFalse(data("checkManageAllFilesAccessPermission", null).getBoolean("isGranted"));
        // The all-files check is driven by the MANAGE_EXTERNAL_STORAGE app op that setUp left at
        // its default.
        appOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED);
        assertTrue(data("checkManageAllFilesAccessPermission", null).getBoolean("isGranted"));

        // Nothing resolves the all-files screen yet, so it is reported as not openable, and
        // opening it fails with the device message.
        assertFalse(data("isManageAllFilesSettingsOpenable", null).getBoolean("isOpenable"));
        assertTrue(error("openManageAllFilesAccessPermission", null).contains("NOT AVAILABLE ON YOUR DEVICE"));
        settingsScreen(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        assertTrue(data("isManageAllFilesSettingsOpenable", null).getBoolean("isOpenable"));
        data("openManageAllFilesAccessPermission", null);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, nextStartedAction());

        // openSettings needs no registered screen here; the intent is checked for the details
        // action and this app's package URI.
        data("openSettings", null);
        Intent details = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.sytebex.app", details.getDataString());
    }

    @Test
    public void opensAnInstalledAppAndChecksDeepLinks() throws Exception {
        installApp("com.example.app", true);
        data("openApp", new JSONObject().put("appCode", "com.example.app"));
        assertEquals("com.example.app.Main", shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
        // An app named like a settings tool opens itself; the system's Settings app opens its screen.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        // The system's Settings app is given a DEFAULT-category ACTION_SETTINGS activity, which
        // openApp is expected to start for com.android.settings.
        shadowOf(pm).addActivityIfNotPresent(settings);
        IntentFilter settingsFilter = new IntentFilter(Settings.ACTION_SETTINGS);
        settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(settings, settingsFilter);
        installApp("com.example.settingstool", true);
        data("openApp", new JSONObject().put("appCode", "com.example.settingstool"));
        assertEquals("com.example.settingstool.Main", shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
        data("openApp", new JSONObject().put("appCode", "com.android.settings"));
        assertEquals(Settings.ACTION_SETTINGS, nextStartedAction());
        // An unknown package and an installed package without a launcher fail with different
        // messages, checked by substring.
        assertTrue(error("openApp", new JSONObject().put("appCode", "com.example.none")).contains("not installed"));
        installApp("com.example.service", false);
        assertTrue(error("openApp", new JSONObject().put("appCode", "com.example.service")).contains("no launchable activity"));
        assertEquals("FAILED TO OPEN APP: THE 'APPCODE' PARAMETER CANNOT BE NULL OR EMPTY.", error("openApp", null));

        JSONObject link = new JSONObject().put("uri", "https://example.com/item/1");
        // The deep link is unavailable until some activity resolves an ACTION_VIEW intent for that
        // exact URI.
        assertFalse(data("isDeepLinkAvailable", link).getBoolean("isAvailable"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.app";
        viewer.activityInfo.name = "com.example.app.View";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/item/1")), viewer);
        assertTrue(data("isDeepLinkAvailable", link).getBoolean("isAvailable"));
        assertEquals("FAILED TO CHECK DEEP LINK: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.", error("isDeepLinkAvailable", null));
    }

    @Test
    public void listsLaunchableAppsAndTheirIcons() throws Exception {
        installApp("com.example.app", true);
        installApp("com.example.service", false);
        // Only packages with a launcher activity are listed, so the service-only package is
        // absent.
        String apps = data("getInstalledApps", null).getJSONArray("installedApps").toString();
        assertTrue(apps, apps.contains("\"appCode\":\"com.example.app\""));
        assertFalse(apps, apps.contains("com.example.service"));

        // An unknown app code is skipped, not failed, so two codes give one icon, encoded as a
        // base64 WebP data URI.
        JSONArray icons = data("getAppIcons", new JSONObject().put("appCodes", new JSONArray().put("com.example.app").put("com.example.none")))
                .getJSONArray("appIcons");
        assertEquals(1, icons.length());
        assertEquals("com.example.app", icons.getJSONObject(0).getString("appCode"));
        assertTrue(icons.getJSONObject(0).getString("icon").startsWith("data:image/webp;base64,"));
        assertEquals("FAILED TO GET APP ICONS: THE 'APPCODES' PARAMETER CANNOT BE NULL.", error("getAppIcons", null));
    }

    @Test
    public void ranksTheMostUsedAppsOnceUsageAccessIsGranted() throws Exception {
        // Without usage access the call is rejected before any stats are read.
        assertEquals("PERMISSION PACKAGE_USAGE_STATS IS NOT GRANTED. PLEASE ENABLE IT IN SETTINGS.", error("getMostUsedApps", null));
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // Foreground times are 300,000 ms, 3,600,000 ms and 0 over a window that ends an hour ago,
        // so with days 3 all three fall in range; sorting by time gives most (one hour) before
        // some (five minutes), and the unused app with 0 is left out.
        for (String[] app : new String[][] {{"com.example.some", "300000"}, {"com.example.most", "3600000"}, {"com.example.unused", "0"}}) {
            shadowOf(page.activity.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    UsageStatsBuilder.newBuilder().setPackageName(app[0]).setTotalTimeInForeground(Long.parseLong(app[1]))
                            .setFirstTimeStamp(now - 86_400_000L).setLastTimeStamp(now - 3_600_000L).build());
        }
        assertEquals("[\"com.example.most\",\"com.example.some\"]",
                data("getMostUsedApps", new JSONObject().put("days", 3)).getJSONArray("appCodes").toString());
    }

    @Test
    public void picksAnAppFileAndReadsIt() throws Exception {
        File apk = Apks.build(storage, "example.apk", "com.example.app", null);
        String id = page.post("AppManager", "pickAppFile", null);
        ShadowActivity.IntentForResult picker = null;
        // The call is posted, and the loop's update step pumps for up to 10 seconds until the
        // plugin has started its picker for a result.
        for (long end = System.currentTimeMillis() + 10_000; picker == null && System.currentTimeMillis() < end; page.pump()) {
            picker = shadowOf(page.activity).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Handing back a result with the APK's file URI is what completes the posted call.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
        JSONObject data = page.answer(id).getJSONObject("data");
        assertEquals("example.apk", data.getString("name"));
        assertEquals("apk", data.getString("extension"));
        assertEquals("com.example.app", data.getJSONObject("metadata").getString("packageName"));
    }

    @Test
    public void readsTheMetadataHashesAndInfoOfAnAppFile() throws Exception {
        File apk = Apks.build(storage, "My%20App%20(1).apk", "com.example.app", null);
        // The title comes from the android:label that Apks.build writes into the launcher APK's
        // manifest, and fileSize must equal the file's length on disk.
        JSONObject metadata = data("getAppMetadataFromUri", uri(apk)).getJSONObject("appMetadata");
        assertEquals("com.example.app", metadata.getString("packageName"));
        assertEquals("Example", metadata.getString("title"));
        assertFalse(metadata.getBoolean("isSplitBundle"));
        assertEquals(apk.length(), metadata.getLong("fileSize"));

        // The system's reading of the temp copy's signer (Robolectric's JVM cannot check APK signatures).
        File copy = page.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("apk_"))[0];
        // The signature is set for the temp copy's path, not the original's, because the plugin
        // reads archive info from its copy.
        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.example.app";
        signed.signingInfo = new SigningInfo();
        ShadowSigningInfo signer = Shadow.extract(signed.signingInfo);
        signer.setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(pm).setPackageArchiveInfo(copy.getAbsolutePath(), signed);
        JSONObject hashes = data("getAppHashes", uri(apk));
        // fileHash covers the whole file's bytes, while signatureHash covers only the signer's
        // certificate bytes set above.
        assertEquals(sha256(Files.readAllBytes(apk.toPath())), hashes.getString("fileHash"));
        assertEquals(sha256(new byte[] {1, 2, 3}), hashes.getString("signatureHash"));
        JSONObject info = data("getQuickFileInfo", uri(apk));
        assertEquals(apk.length(), info.getLong("fileSize"));
        // fileCreationTime is expected to equal the file's last-modified time.
        assertEquals(apk.lastModified(), info.getLong("fileCreationTime"));
        // The name is decoded and loses its copy marker.
        assertEquals("My App.apk", data("getFileNameFromContentUri", uri(apk)).getString("fileName"));
    }

    @Test
    public void rejectsAMissingUriAndAFileThatIsNoApk() throws Exception {
        // Every file call checks its uri first, and each has its own message prefix.
        assertEquals("FAILED TO GET APP METADATA: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.", error("getAppMetadataFromUri", null));
        assertEquals("FAILED TO GET APP HASHES: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.", error("getAppHashes", null));
        assertEquals("FAILED TO GET FILE INFO: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.", error("getQuickFileInfo", null));
        assertEquals("FAILED TO GET FILE NAME: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.", error("getFileNameFromContentUri", null));
        assertEquals("FAILED TO CLEAR FILE CACHE: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.", error("clearFileCache", null));

        File text = new File(storage, "notes.apk");
        Files.writeString(text.toPath(), "not an app");
        // A text file with an .apk name gets past the uri check and then fails when parsed.
        assertTrue(error("getAppMetadataFromUri", uri(text)).contains("Failed to parse the APK file."));
    }

    @Test
    public void findsAppFilesOnStorage() throws Exception {
        // Granting all-files access lets the plugin walk external storage.
        appOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED);
        File download = new File(storage, "Download");
        File hidden = new File(storage, ".hidden");
        File android = new File(storage, "Android");
        for (File dir : new File[] {download, hidden, android}) {
            assertTrue(dir.mkdirs());
        }
        // Only Download holds app files that count: notes.txt has no app extension, and the ones
        // under .hidden and Android are left out.
        String[] names = {"Download/old.xapk", "Download/new.apk", "notes.txt", ".hidden/secret.apk", "Android/data.apk"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(storage, names[i]);
            Files.writeString(file.toPath(), names[i]);
            // Each file is 1,000 ms newer than the one before, so new.apk at i=1 sorts ahead of
            // old.xapk at i=0, newest first.
            assertTrue(file.setLastModified(1_700_000_000_000L + i * 1000L));
        }
        JSONArray files = data("findAppFiles", null).getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("new.apk", files.getJSONObject(0).getString("name"));
        assertEquals("old.xapk", files.getJSONObject(1).getString("name"));
    }

    @Test
    public void clearsTheTempCopiesOfAppFiles() throws Exception {
        File first = Apks.build(storage, "first.apk", "com.example.first", null);
        File second = Apks.build(storage, "second.apk", "com.example.second", null);
        // Each metadata read leaves one apk_ temp copy in the cache, so two reads give two copies.
        data("getAppMetadataFromUri", uri(first));
        data("getAppMetadataFromUri", uri(second));
        File cache = page.activity.getCacheDir();
        assertEquals(2, cache.listFiles((dir, name) -> name.startsWith("apk_")).length);
        // clearFileCache removes only the copy made from the given URI, while clearAllFileCache
        // removes whatever is left.
        data("clearFileCache", uri(first));
        assertEquals(1, cache.listFiles((dir, name) -> name.startsWith("apk_")).length);
        data("clearAllFileCache", null);
        assertEquals(0, cache.listFiles((dir, name) -> name.startsWith("apk_")).length);
    }

    @Test
    public void turnsPackageBroadcastsIntoAppStateChanges() throws Exception {
        // One listener id keeps answering, so the second broadcast is read from the same id.
        String listener = page.listen("AppManager", "appStateChange");
        // The package name is taken from the broadcast's package: URI, and the action is reported
        // as a lower-case package_ name.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        JSONObject event = page.answer(listener).getJSONObject("data");
        assertEquals("package_added", event.getString("action"));
        assertEquals("com.example.new", event.getString("packageName"));

        page.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.new")));
        assertEquals("package_removed", page.answer(listener).getJSONObject("data").getString("action"));
    }
}
