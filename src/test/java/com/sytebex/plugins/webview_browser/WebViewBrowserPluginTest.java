/*
 * Drives the WebViewBrowser plugin through the page bridge and checks the second, external WebView
 * it shows beside the main one. Before each test, the content view is searched for the FrameLayout
 * whose first child is a WebView. That gives the container the plugin moves and sizes, and the
 * WebView whose shadow records loads, history steps and listeners. DeviceShadowWebView gives
 * WebViews the View class's measuring, framing and focus, so the layout and focus assertions can
 * hold. Tests call plugin methods, then check layout params, child order in the content view,
 * focus, and the events the page receives.
 */
package com.sytebex.plugins.webview_browser;

import static com.sytebex.app.WebPage.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytebex.app.WebPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The WebViewBrowser plugin as the web page calls it; xhdpi, so one CSS pixel is two pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = DeviceShadowWebView.class)
public class WebViewBrowserPluginTest {
    /**
     * Plugin name used for every call and listen in this class.
     */
    private static final String P = "WebViewBrowser";
    private WebPage page;
    private ViewGroup root;
    private FrameLayout container;
    private WebView external;
    private ShadowWebView shadow;

    @Before
    public void start() {
        page = WebPage.start();
        root = page.activity.findViewById(android.R.id.content);
        // Scans every child of the content view and keeps the FrameLayout whose first child is a
        // WebView, along with that WebView.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FrameLayout f && f.getChildAt(0) instanceof WebView w) {
                container = f;
                external = w;
            }
        }
        shadow = shadowOf(external);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call(P, method, options);
    }

    private void open() throws Exception {
        // Offsets and sizes are in CSS pixels, and at xhdpi they double: the container gets a 20
        // pixel top margin and a size of 600 by 400.
        JSONObject options = new JSONObject().put("url", "https://example.org/").put("backMessage", "Press back again")
                .put("offsetTop", 10).put("offsetLeft", 5.5).put("width", 300).put("height", 200);
        assertTrue(call("openExternalWebView", options).getBoolean("success"));
    }

    /** Lets frames, delayed posts and the placeholder's worker run. */
    private void settle() throws Exception {
        // 300 ms of looper time runs delayed posts and frames, then page.pump runs what the page
        // has queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        page.pump();
    }

    @Test
    public void opensUnderTheMainWebViewAtThePlaceAskedThenMovesAndCloses() throws Exception {
        // Before opening, the container sits below the main WebView in child order and is hidden.
        assertTrue(root.indexOfChild(container) < root.indexOfChild(page.webView));
        assertEquals(View.GONE, container.getVisibility());

        open();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("https://example.org/", shadow.getLastLoadedUrl());
        // 10 CSS pixels become 20, and the fractional left offset of 5.5 comes out as a 12 pixel
        // margin.
        assertEquals(20, params.topMargin);
        assertEquals(12, params.leftMargin);
        assertEquals(600, params.width);
        assertEquals(400, params.height);

        // Only width and top are given. Width 100 becomes 200 pixels and the top margin becomes 0,
        // while the left margin and height keep their earlier values.
        assertTrue(call("setExternalWebViewDimensions", new JSONObject().put("width", 100).put("offsetTop", 0)).getBoolean("success"));
        // Unlike open, whose params are read at once, the resize is read only after settling.
        settle();
        params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(12, params.leftMargin);
        assertEquals(200, params.width);
        assertEquals(400, params.height);

        assertTrue(call("closeExternalWebView", null).getBoolean("success"));
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void raisesAndFocusesEitherWebView() throws Exception {
        open();
        String focusEvents = page.listen(P, "primaryWebViewFocusRequested");
        // Raising the external view makes its container the content view's last child, which is
        // drawn on top.
        assertTrue(call("setExternalWebViewOnTop", null).getBoolean("success"));
        assertEquals(root.getChildCount() - 1, root.indexOfChild(container));
        assertTrue(call("focusExternalWebView", null).getBoolean("success"));
        assertTrue(external.hasFocus());

        // Focusing the main WebView also raises it and sends primaryWebViewFocusRequested, and the
        // external view loses focus.
        assertTrue(call("focusPrimaryWebView", null).getBoolean("success"));
        page.answer(focusEvents);
        assertEquals(root.getChildCount() - 1, root.indexOfChild(page.webView));
        assertTrue(page.webView.hasFocus());
        assertFalse(external.hasFocus());

        // The external view is raised again, so setPrimaryWebViewOnTop has an order to change and
        // again sends the focus event.
        call("setExternalWebViewOnTop", null);
        assertTrue(call("setPrimaryWebViewOnTop", null).getBoolean("success"));
        page.answer(focusEvents);
        assertEquals(root.getChildCount() - 1, root.indexOfChild(page.webView));
    }

    @Test
    public void sendsAPlaceholderOfTheVisibleExternalWebViewBeforeTheMainOneIsRaised() throws Exception {
        // Settling after open lets the external view lay out, so a placeholder image can be taken
        // when the main view is raised; the event carries a JPEG data URL.
        open();
        settle();
        String placeholders = page.listen(P, "externalWebViewPlaceholderReady");
        call("setPrimaryWebViewOnTop", null);
        settle();
        JSONObject data = page.answer(placeholders).getJSONObject("data");
        assertTrue(data.getString("base64Image").matches("data:image/jpeg;base64,.+"));
    }

    @Test
    public void navigatesTheExternalHistory() throws Exception {
        open();
        // Two history entries let the back call go through; each navigation call is counted once
        // on the shadow.
        shadow.pushEntryToHistory("https://example.org/");
        shadow.pushEntryToHistory("https://example.org/next");

        assertTrue(call("goBackExternalWebView", null).getBoolean("success"));
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(call("goForwardExternalWebView", null).getBoolean("success"));
        assertEquals(1, shadow.getGoForwardInvocations());
        assertTrue(call("reloadExternalWebView", null).getBoolean("success"));
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void backPressGoesBackThenHandsFocusToTheMainWebViewThenDoesTheDefault() throws Exception {
        open();
        call("focusExternalWebView", null);
        shadow.pushEntryToHistory("https://example.org/");
        shadow.pushEntryToHistory("https://example.org/next");
        String focusEvents = page.listen(P, "primaryWebViewFocusRequested");

        // The first back press, with the external view focused and able to go back, steps back
        // through its history and does not finish the activity.
        page.activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        // The second press shows the backMessage toast and, once settled, hands focus to the main
        // WebView with the focus event, still without finishing.
        page.activity.onBackPressed();
        assertEquals("Press back again", ShadowToast.getTextOfLatestToast());
        settle();
        page.answer(focusEvents);
        assertTrue(page.webView.hasFocus());
        assertFalse(page.activity.isFinishing());

        // The third press does the default back handling and finishes the activity.
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void sendsUrlChangesDownloadsAndLogsToThePage() throws Exception {
        // The first log entry answered is the plugin's loading message.
        String logs = page.listen(P, "log");
        assertEquals("Loading WebViewBrowser plugin", page.answer(logs).getJSONObject("data").getString("message"));
        String urls = page.listen(P, "externalWebViewUrlChanged");
        String downloads = page.listen(P, "downloadTriggered");
        open();

        shadow.pushEntryToHistory("https://example.org/");
        shadow.pushEntryToHistory("https://example.org/next");
        // The client's history callback, with two entries pushed, sends the new URL with canGoBack
        // true and canGoForward false.
        shadow.getWebViewClient().doUpdateVisitedHistory(external, "https://example.org/next", false);
        JSONObject url = page.answer(urls).getJSONObject("data");
        assertEquals("https://example.org/next", url.getString("url"));
        assertTrue(url.getBoolean("canGoBack"));
        assertFalse(url.getBoolean("canGoForward"));

        // The download event passes on the URL, user agent, MIME type and length, and takes the
        // file name from the quoted filename in the Content-Disposition value.
        shadow.getDownloadListener().onDownloadStart("https://example.org/get?id=7", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        JSONObject download = page.answer(downloads).getJSONObject("data");
        assertEquals("https://example.org/get?id=7", download.getString("url"));
        assertEquals("UA/1", download.getString("userAgent"));
        assertEquals("application/pdf", download.getString("mimeType"));
        assertEquals(1234, download.getLong("contentLength"));
        assertEquals("report.pdf", download.getString("fileName"));

        shadow.getWebViewClient().onReceivedError(external, -2, "net::ERR_NAME_NOT_RESOLVED", "https://nowhere.invalid/");
        JSONObject log;
        // Other log entries may come first, so entries are read until one at ERROR level arrives;
        // its message holds the description followed by the failing URL in parentheses.
        do {
            log = page.answer(logs).getJSONObject("data");
        } while (!"ERROR".equals(log.getString("level")));
        assertTrue(log.getString("message").contains("net::ERR_NAME_NOT_RESOLVED (https://nowhere.invalid/)"));
    }

    @Test
    public void rejectsWhatItCannotDo() throws Exception {
        // openExternalWebView without a url rejects with url_required; after an open with no
        // history, back and forward both reject.
        assertEquals("url_required", rejected(call("openExternalWebView", new JSONObject())));
        open();
        assertEquals("cannot_go_back", rejected(call("goBackExternalWebView", null)));
        assertEquals("cannot_go_forward", rejected(call("goForwardExternalWebView", null)));

        // Clears the plugin's private controller field by reflection to reach each method's
        // uninitialized check.
        java.lang.reflect.Field controller = WebViewBrowserPlugin.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(page.bridge.getPlugin(P).getInstance(), null);
        for (String method : new String[] {"openExternalWebView", "setExternalWebViewDimensions",
                "goBackExternalWebView", "goForwardExternalWebView", "reloadExternalWebView"}) {
            // A url is supplied, so openExternalWebView fails on the missing controller rather
            // than on url_required.
            assertEquals(method, "controller_not_initialized", rejected(call(method, new JSONObject().put("url", "https://example.org/"))));
        }
    }
}
