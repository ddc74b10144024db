/*
 * Drives the Essentials plugin's clipboard, downloads view, store page and deep link calls from
 * the test web page, and checks each answer and the intent that was started. The tests that check
 * a rejection first assert the success path. They then turn on Robolectric's activity check, so an
 * intent that no installed activity resolves fails to start, and assert the error code.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsAndClipboardTest extends EssentialsTestSupport {
    private static final String APP = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.";

    @Test
    public void clipboardWritesThenReadsText() throws Exception {
        start();
        // The clipboard starts empty, so the first read answers an empty string.
        assertEquals("", ok("readClipboardText").getString("text"));
        ok("writeClipboardText", "text", "copied words");
        assertEquals("copied words", ok("readClipboardText").getString("text"));
        // No options are passed, so the text key is absent and the write is rejected.
        assertEquals("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.text_required", error("writeClipboardText"));
    }

    @Test
    public void showDownloadsFolderOpensTheDownloadsView() throws Exception {
        start();
        ok("showDownloadsFolder");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted().getAction());
        // With the check on, startActivity throws when nothing resolves the intent, and no app
        // here handles the downloads view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(APP + "downloads_folder_unopenable", error("showDownloadsFolder"));
    }

    @Test
    public void openAppOnGooglePlayOpensTheStoreAppOrElseItsWebPage() throws Exception {
        start();
        assertEquals("google_play", ok("openAppOnGooglePlay", "packageName", "com.example.tv").getString("opened"));
        assertEquals("market://details?id=com.example.tv", nextStarted().getDataString());

        // No store app, only a browser; no packageName: this app's page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installHandler(Intent.ACTION_VIEW, "https");
        assertEquals("web", ok("openAppOnGooglePlay").getString("opened"));
        assertEquals("https://play.google.com/store/apps/details?id=com.sytebex.app", nextStarted().getDataString());
    }

    @Test
    public void openDeepLinkViewsTheUriOrRejects() throws Exception {
        start();
        ok("openDeepLink", "uri", "sytebex://library/42");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("sytebex://library/42", view.getDataString());

        assertEquals(APP + "uri_required", error("openDeepLink"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No activity handles the unknown scheme, so the plugin rejects instead of starting it.
        assertEquals(APP + "no_app_for_uri", error("openDeepLink", "uri", "unknown://nothing"));
    }
}
