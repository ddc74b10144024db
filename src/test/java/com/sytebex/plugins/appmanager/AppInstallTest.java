/*
 * Drives the AppManager plugin's install, uninstall and TV-shortcut calls through the WebPage
 * bridge under Robolectric, with CommittedSession set as a shadow so that a committed install
 * session is captured rather than run. A test posts a call and keeps its id, waits for the commit
 * with CommittedSession.awaitCommit, and then plays the system's part by sending a status intent
 * through the returned IntentSender with send. Only after that status does page.answer(id) carry
 * the plugin's result. The committed APK bytes are read back from CommittedSession.apks, keyed by
 * entry name, and checked with aapt's dumps and with apksig.
 */
package com.sytebex.plugins.appmanager;

import static com.sytebex.app.WebPage.rejected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.android.apksig.ApkVerifier;
import com.sytebex.app.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Installs, uninstalls and TV shortcuts through the bridge; the system's status comes from the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommittedSession.class)
public class AppInstallTest {
    private WebPage page;
    private File storage;

    /**
     * Each test gets a new bridge page, so no captured session or cached file carries over;
     * storage is Robolectric's external storage directory, where the test APKs are built.
     */
    @Before
    public void setUp() {
        page = WebPage.start();
        storage = Environment.getExternalStorageDirectory();
    }

    private String install(File file, JSONObject options) throws Exception {
        return page.post("AppManager", "installAppFile", options.put("uri", Uri.fromFile(file).toString()));
    }

    /**
     * Builds the status intent that PackageInstaller would deliver and fires it through the
     * plugin's receiver with the page's activity as the context; a null message leaves the plugin
     * to supply its own text.
     */
    private static void send(IntentSender receiver, WebPage page, int status, String message) throws Exception {
        Intent intent = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        receiver.sendIntent(page.activity, 0, intent, null, null);
    }

    @Test
    public void installsASingleApkAfterTheUsersConfirmation() throws Exception {
        File apk = Apks.build(storage, "example.apk", "com.example.single", null);
        // As the system's file picker hands it: a content:// URI.
        Uri picked = FileProvider.getUriForFile(page.activity, "com.sytebex.app.fileprovider", apk);
        String id = page.post("AppManager", "installAppFile", new JSONObject().put("uri", picked.toString()));
        IntentSender receiver = CommittedSession.awaitCommit(page);
        // A single-APK install writes one entry, so the first committed value must be the picked
        // file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), CommittedSession.apks.values().iterator().next());

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION carries the system's confirmation screen in EXTRA_INTENT; the
        // plugin is expected to start that intent, not to end the call.
        Intent pending = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation);
        receiver.sendIntent(page.activity, 0, pending, null, null);
        // Pumping lets the receiver's delivery run before the started activity is checked.
        page.pump();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(page.activity).getNextStartedActivity().getAction());

        send(receiver, page, PackageInstaller.STATUS_SUCCESS, null);
        JSONObject data = page.answer(id).getJSONObject("data");
        assertTrue(data.getBoolean("isInstalled"));
        assertEquals("com.example.single", data.getString("appCode"));
        assertEquals("Installation successful.", data.getString("message"));
        // The temp copy of the picked file is cleared when the install ends.
        assertEquals(0, page.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("apk_")).length);
    }

    @Test
    public void reportsTheSystemsFailureAndCancellation() throws Exception {
        File apk = Apks.build(storage, "example.apk", "com.example.single", null);
        String id = install(apk, new JSONObject());
        // STATUS_FAILURE_CONFLICT comes with a system message, and the answer passes that message
        // through as it stands.
        send(CommittedSession.awaitCommit(page), page, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        JSONObject data = page.answer(id).getJSONObject("data");
        assertFalse(data.getBoolean("isInstalled"));
        assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", data.getString("message"));

        id = install(apk, new JSONObject());
        // An aborted install has no message, so the plugin's own cancellation text is expected;
        // this reuses the same APK, so a second install after a finished one must also work.
        send(CommittedSession.awaitCommit(page), page, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        data = page.answer(id).getJSONObject("data");
        assertFalse(data.getBoolean("isInstalled"));
        assertEquals("Installation cancelled.", data.getString("message"));
    }

    @Test
    public void installsTheChosenSplitsOfABundleInOneSessionAndPlacesItsObb() throws Exception {
        // The device has free storage for the bundle's extraction.
        ShadowStatFs.registerStats(page.activity.getCacheDir(), 100_000, 100_000, 100_000);
        // The name follows the main.<version>.<package>.obb form, and the last assertion expects
        // the file under Android/obb/<package>/.
        File obb = new File(storage, "main.1.com.example.split.obb");
        Files.writeString(obb.toPath(), "game data");
        File bundle = Apks.bundle(storage, "example.apkm",
                Apks.build(storage, "base.apk", "com.example.split", null),
                Apks.build(storage, "split_config.en.apk", "com.example.split", "config.en"),
                Apks.build(storage, "split_config.fr.apk", "com.example.split", "config.fr"),
                Apks.build(storage, "split_config.xhdpi.apk", "com.example.split", "config.xhdpi"), obb);

        // French is asked for over the device's English; the one density split fits any screen.
        String id = install(bundle, new JSONObject().put("preferredLanguages", new JSONArray().put("fr")));
        send(CommittedSession.awaitCommit(page), page, PackageInstaller.STATUS_SUCCESS, null);
        JSONObject data = page.answer(id).getJSONObject("data");

        assertTrue(data.getBoolean("isInstalled"));
        assertEquals("com.example.split", data.getString("appCode"));
        // Of the two language splits only French is committed, the single density split goes in
        // with base, and all of them go into one session; the assertion also fixes their order.
        assertEquals("[base.apk, split_config.fr.apk, split_config.xhdpi.apk]", CommittedSession.apks.keySet().toString());
        assertEquals("game data", Files.readString(new File(storage, "Android/obb/com.example.split/" + obb.getName()).toPath()));
    }

    @Test
    public void rejectsAMissingUriAndAFileThatIsNoApk() throws Exception {
        // A null options object is rejected at once with the upper-case message, without any
        // session being opened.
        assertEquals("INSTALLATION FAILED: THE 'URI' PARAMETER CANNOT BE NULL OR EMPTY.",
                rejected(page.call("AppManager", "installAppFile", null)));

        File text = new File(storage, "notes.apk");
        Files.writeString(text.toPath(), "not an app");
        JSONObject answer = page.answer(install(text, new JSONObject()));
        // contains is used because the rejection goes on past the matched words.
        assertTrue(rejected(answer).contains("NOT A VALID APK"));
    }

    @Test
    public void uninstallsThroughTheSystem() throws Exception {
        String id = page.post("AppManager", "uninstallApp", new JSONObject().put("appCode", "com.example.gone"));
        IntentSender receiver = null;
        // The uninstall is posted, not awaited, so the test pumps for up to 10 seconds until the
        // shadow installer has recorded a status receiver for the package.
        for (long end = System.currentTimeMillis() + 10_000; receiver == null && System.currentTimeMillis() < end; ) {
            page.pump();
            receiver = shadowOf(page.activity.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.gone");
        }
        send(receiver, page, PackageInstaller.STATUS_SUCCESS, null);
        JSONObject data = page.answer(id).getJSONObject("data");
        assertTrue(data.getBoolean("isUninstalled"));
        assertEquals("Uninstall successful.", data.getString("message"));

        assertEquals("UNINSTALL FAILED: THE 'APPCODE' PARAMETER CANNOT BE NULL OR EMPTY.",
                rejected(page.call("AppManager", "uninstallApp", null)));
    }

    @Test
    public void createsASignedTvShortcutAndInstallsIt() throws Exception {
        // The shortcut takes its label and icon from an installed app, so one is registered in the
        // shadow package manager first.
        installApp("com.example.tv", "Example TV");
        String id = page.post("AppManager", "createLeanbackShortcut", new JSONObject().put("appCode", "com.example.tv"));
        IntentSender receiver = CommittedSession.awaitCommit(page);

        // aapt and ApkVerifier read files, so the committed bytes are written to the cache
        // directory first.
        File shortcut = new File(page.activity.getCacheDir(), "committed.apk");
        Files.write(shortcut.toPath(), CommittedSession.apks.values().iterator().next());
        String badging = Apks.badging(shortcut);
        // The badging dump is the assertion message, so a failure shows what aapt read; the
        // expected package is the leanback prefix followed by the app's code.
        assertTrue(badging, badging.contains("package: name='com.sytebex.leanback.com.example.tv'"));
        assertTrue(badging, badging.contains("application-label:'Example TV Shortcut'"));
        // apksig checks the shortcut's signatures as the system would before installing it.
        assertTrue(new ApkVerifier.Builder(shortcut).build().verify().isVerified());
        // Its code: the manifest has code and classes.dex defines the activity it names.
        String manifest = Apks.manifest(shortcut);
        assertTrue(manifest, manifest.contains("android:hasCode(0x0101000c)=(type 0x12)0xffffffff"));
        try (ZipFile zip = new ZipFile(shortcut)) {
            // ISO-8859-1 maps each byte to one char, so the binary dex can be searched for its
            // magic and the activity's class descriptor.
            String dex = new String(zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(dex.startsWith("dex\n") && dex.contains("Lcom/sytebex/leanback/ShortcutActivity;"));
        }

        send(receiver, page, PackageInstaller.STATUS_SUCCESS, null);
        JSONObject data = page.answer(id).getJSONObject("data");
        assertTrue(data.getBoolean("isInstalled"));
        assertEquals("com.sytebex.leanback.com.example.tv", data.getString("appCode"));
    }

    @Test
    public void refusesAShortcutWithoutAnInstalledAppOrRoomForItsPackage() throws Exception {
        assertEquals("FAILED TO CREATE SHORTCUT: 'APPCODE' IS REQUIRED.",
                rejected(page.call("AppManager", "createLeanbackShortcut", null)));
        // A package that is not installed fails with a message in mixed case, unlike the
        // upper-case parameter errors.
        assertTrue(rejected(page.call("AppManager", "createLeanbackShortcut", new JSONObject().put("appCode", "com.example.none")))
                .startsWith("Failed to create leanback shortcut"));

        // 21 characters of prefix and 66 of package make 87, one more than the template's placeholder.
        String longCode = "com.example." + "a".repeat(54);
        // The over-long app must be installed, so that the rejection comes from the name's length
        // and not from a missing app.
        installApp(longCode, "Long");
        assertTrue(rejected(page.call("AppManager", "createLeanbackShortcut", new JSONObject().put("appCode", longCode)))
                .endsWith("PACKAGE NAME TOO LONG."));
    }

    /**
     * Registers a package with a label and an icon in Robolectric's package manager, as much as
     * the shortcut call reads.
     */
    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(page.activity.getPackageManager()).installPackage(info);
        shadowOf(page.activity.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xFF3366CC));
    }
}
