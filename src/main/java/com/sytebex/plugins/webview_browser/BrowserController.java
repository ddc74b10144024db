package com.sytebex.plugins.webview_browser;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Shows the external WebView in a container laid under the app's own WebView, at the place the
 * page asks for. Calls may come from any thread; the view work runs on the UI thread.
 */
public class BrowserController {
    private static final String TAG = "CustomLog.BrowserController";

    public interface BrowserEventCallback {
        void onUrlChanged(String url, boolean canGoBack, boolean canGoForward);

        void onError(String error);

        void onDownloadTriggered(JSObject downloadInfo);

        void onRequestPrimaryFocus();
    }

    private final Activity activity;
    private final Context context;
    private final BrowserEventCallback callback;
    private FrameLayout container;
    private WebView externalWebView;
    /** Shown when back is pressed with no history left; set by open. */
    private String backMessage;

    /** Builds no views: setupUI does, on the UI thread. */
    public BrowserController(Activity activity, Context context, BrowserEventCallback callback) {
        this.activity = activity;
        this.context = context;
        this.callback = callback;
    }

    /** Adds the hidden container with the external WebView to root; UI thread only. */
    public void setupUI(FrameLayout root) {
        container = new FrameLayout(context);
        container.setVisibility(View.GONE);
        externalWebView = new WebView(context);
        // The WebView must be able to take focus, because handleBackButton acts only while it has
        // focus.
        externalWebView.setFocusable(true);
        externalWebView.setFocusableInTouchMode(true);
        WebSettings settings = externalWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        externalWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Also fires on reloads. By this point the history already includes url, so
                // canGoBack and canGoForward describe the new entry.
                callback.onUrlChanged(url, view.canGoBack(), view.canGoForward());
            }

            /** Main-frame load errors: WebViewClient's newer onReceivedError hands those on here. */
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                callback.onError(description + " (" + failingUrl + ")");
            }
        });
        externalWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            JSObject info = new JSObject();
            info.put("url", url);
            info.put("userAgent", userAgent);
            info.put("contentDisposition", contentDisposition);
            info.put("mimeType", mimeType);
            info.put("contentLength", contentLength);
            // Takes the name from Content-Disposition when it has one, otherwise from the URL. The
            // MIME type can supply the extension.
            info.put("fileName", URLUtil.guessFileName(url, contentDisposition, mimeType));
            callback.onDownloadTriggered(info);
        });
        container.addView(externalWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero size until open sets the margins and size. Adding it to a FrameLayout gives it
        // FrameLayout.LayoutParams, which open and updateDimensions cast to.
        root.addView(container, new FrameLayout.LayoutParams(0, 0));
    }

    /** Shows the container at the given place in CSS pixels and loads url; settles call. */
    public void open(String url, String backMessage, int offsetTop, int offsetLeft, int width, int height, PluginCall call) {
        activity.runOnUiThread(() -> {
            try {
                if (externalWebView == null) {
                    // setupUI has not run yet. The call is rejected rather than queued.
                    call.reject("ui_not_ready");
                    return;
                }
                if (url == null || url.isEmpty()) {
                    call.reject("url_required");
                    return;
                }
                // This is set only after both checks pass, so a rejected open keeps the earlier
                // message.
                this.backMessage = backMessage;
                // This cast holds only because setupUI added the container to a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
                params.topMargin = toPx(offsetTop);
                params.leftMargin = toPx(offsetLeft);
                params.width = toPx(width);
                params.height = toPx(height);
                container.setLayoutParams(params);
                container.setVisibility(View.VISIBLE);
                externalWebView.loadUrl(url);
                // This resolves as soon as loading starts. Load failures arrive later through
                // onError, not through this call.
                call.resolve();
            } catch (Exception e) {
                PluginLogger.e(TAG + ".open", "Error: " + e.getMessage());
                call.reject("open_failed", e.getMessage());
            }
        });
    }

    /** Moves or resizes the container; a null value keeps the current one. */
    public void updateDimensions(Integer top, Integer left, Integer width, Integer height) {
        activity.runOnUiThread(() -> {
            // Before setupUI this does nothing, and there is no call to settle.
            if (container == null) return;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (top != null) params.topMargin = toPx(top);
            if (left != null) params.leftMargin = toPx(left);
            if (width != null) params.width = toPx(width);
            if (height != null) params.height = toPx(height);
            container.setLayoutParams(params);
        });
    }

    public void hide() {
        activity.runOnUiThread(() -> {
            if (container != null) container.setVisibility(View.GONE);
        });
    }

    public void bringToFront() {
        activity.runOnUiThread(() -> {
            // The container becomes the last child of its parent, so it draws above its siblings.
            if (container != null) container.bringToFront();
        });
    }

    public void focus() {
        activity.runOnUiThread(() -> {
            if (externalWebView != null) externalWebView.requestFocus();
        });
    }

    public void goBack(PluginCall call) {
        activity.runOnUiThread(() -> {
            if (externalWebView == null) {
                call.reject("ui_not_ready");
            } else if (externalWebView.canGoBack()) {
                externalWebView.goBack();
                call.resolve();
            } else {
                call.reject("cannot_go_back");
            }
        });
    }

    public void goForward(PluginCall call) {
        activity.runOnUiThread(() -> {
            if (externalWebView == null) {
                call.reject("ui_not_ready");
            } else if (externalWebView.canGoForward()) {
                externalWebView.goForward();
                call.resolve();
            } else {
                call.reject("cannot_go_forward");
            }
        });
    }

    public void reload(PluginCall call) {
        activity.runOnUiThread(() -> {
            if (externalWebView == null) {
                call.reject("ui_not_ready");
                return;
            }
            externalWebView.reload();
            call.resolve();
        });
    }

    /**
     * Back press, on the UI thread: goes back in the external WebView's history, or with none left
     * shows backMessage and hands focus back to the main WebView. False when the external WebView
     * is hidden or not focused, so the press was not consumed.
     */
    public boolean handleBackButton() {
        // This runs directly, not through runOnUiThread. A non-null container means
        // externalWebView is set too, because setupUI assigns both in one pass.
        if (container == null || container.getVisibility() != View.VISIBLE || !externalWebView.hasFocus()) {
            return false;
        }
        if (externalWebView.canGoBack()) {
            externalWebView.goBack();
            return true;
        }
        if (backMessage != null && !backMessage.isEmpty()) {
            Toast.makeText(context, backMessage, Toast.LENGTH_SHORT).show();
        }
        // With no history left, the press is still consumed. Once focus has moved, the next press
        // stops at the focus check above and returns false.
        callback.onRequestPrimaryFocus();
        return true;
    }

    public WebView getExternalWebView() {
        return externalWebView;
    }

    public FrameLayout getContainer() {
        return container;
    }

    /**
     * For example, at density 2.625 a value of 100 becomes 262.5, which rounds to 263 px.
     */
    private int toPx(int cssPixels) {
        return Math.round(cssPixels * context.getResources().getDisplayMetrics().density);
    }
}
