/*
 * Capacitor plugin named WebViewBrowser that lets JavaScript open, resize, navigate, focus and
 * close a second web view run by BrowserController, while the app's own bridge web view stays in
 * the same content root. load registers this instance with PluginLogger, creates the controller,
 * and then, on the UI thread, detaches the bridge view, lets the controller build its UI in the
 * root and re-adds the bridge view after it. Most plugin methods delegate to the controller and
 * resolve or reject the call; the navigation calls hand the call to the controller to settle. When
 * focus returns to the primary view, the visible external view is captured on the UI thread, JPEG-
 * and base64-encoded on a single background thread, and emitted as a placeholder event. Controller
 * callbacks become listener events, and handleOnDestroy clears the logger and stops the executor.
 */
package com.sytebex.plugins.webview_browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capacitor bridge for the external WebView.
 * The external WebView UI is handled by BrowserController.
 */
@CapacitorPlugin(name = "WebViewBrowser")
public class WebViewBrowserPlugin extends Plugin implements BrowserController.BrowserEventCallback {
    private static final String TAG = "CustomLog.WebViewBrowserPlugin";
    /**
     * Created in load and left null if the activity was missing; each use below checks it for null
     * before delegating.
     */
    private BrowserController controller;
    /**
     * Bridge web view, assigned only inside the UI-thread block of load; it stays null when the
     * bridge was unavailable, and then safeFocusMain does nothing.
     */
    private View mainWebView;
    /**
     * A single thread runs placeholder encodings one at a time in submission order; after
     * handleOnDestroy shuts it down, processAndNotifyPlaceholder drops new bitmaps.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        try {
            // Registered first so the log lines below, including the null-activity error, are also
            // forwarded to JavaScript once the bridge exists.
            PluginLogger.setPlugin(this);
            PluginLogger.d("load", "Loading WebViewBrowser plugin");
            Activity activity = getActivity();
            if (activity == null) {
                PluginLogger.e("load", "Activity is null during load");
                return;
            }

            controller = new BrowserController(activity, getContext(), this);

            // Views may only be changed on the UI thread, so the layout work is posted there and
            // load returns without waiting for it.
            activity.runOnUiThread(() -> {
                try {
                    PluginLogger.d("load", "Setting up UI components on main thread");
                    if (getBridge() != null) {
                        mainWebView = getBridge().getWebView();
                    } else {
                        mainWebView = null;
                        PluginLogger.w("load", "Bridge is null, main WebView not acquired");
                    }
                    if (mainWebView != null) {
                        // With a transparent background, areas the page leaves unpainted show
                        // whatever lies under this view in the root.
                        mainWebView.setBackgroundColor(Color.TRANSPARENT);
                    }

                    FrameLayout root = activity.findViewById(android.R.id.content);
                    if (root == null) {
                        PluginLogger.e("load", "Could not find root view");
                        return;
                    }

                    // Detaching is required before re-adding the same view below, because addView
                    // throws IllegalStateException for a child that already has a parent.
                    if (mainWebView != null && mainWebView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mainWebView.getParent()).removeView(mainWebView);
                    }

                    if (controller != null) {
                        controller.setupUI(root);
                    } else {
                        PluginLogger.e("load", "Controller is null during setup");
                    }

                    // Added after setupUI, so the bridge view comes later in the root's child
                    // order than the controller's views.
                    if (mainWebView != null) {
                        root.addView(mainWebView);
                    }

                    PluginLogger.d("load", "WebViewBrowser plugin loaded and UI configured");
                } catch (Exception e) {
                    PluginLogger.e("load", "Error during UI setup: " + e.getMessage());
                }
            });

        } catch (Exception e) {
            PluginLogger.e("load", "Error in load: " + e.getMessage());
        }
    }

    /* ===================== Callbacks ===================== */
    @Override
    public void onUrlChanged(String url, boolean canGoBack, boolean canGoForward) {
        // Relays each URL change reported by the controller as an externalWebViewUrlChanged event
        // carrying the current back and forward availability.
        try {
            JSObject data = new JSObject();
            data.put("url", url);
            data.put("canGoBack", canGoBack);
            data.put("canGoForward", canGoForward);
            notifyListeners("externalWebViewUrlChanged", data);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".onUrlChanged", "Failed to notify listeners: " + e.getMessage());
        }
    }

    @Override
    public void onError(String error) {
        PluginLogger.e(TAG + ".onError", "WebView error: " + error);
    }

    @Override
    public void onDownloadTriggered(JSObject downloadInfo) {
        try {
            // The third argument asks Capacitor to retain the event until a listener consumes it,
            // so a download that fires before JavaScript subscribes still reaches it.
            notifyListeners("downloadTriggered", downloadInfo, true);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".onDownloadTriggered", "Failed to notify download: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPrimaryFocus() {
        // A snapshot of the external view is requested first, and the primary view is focused 200
        // ms later on the main looper.
        generateExternalWebViewPlaceholder();
        new Handler(Looper.getMainLooper()).postDelayed(this::safeFocusMain, 200);
    }

    /* ===================== PLUGIN METHODS ===================== */
    @PluginMethod
    public void openExternalWebView(PluginCall call) {
        try {
            if (call == null) {
                PluginLogger.w(TAG + ".openExternalWebView", "Call is null");
                return;
            }
            String url = call.getString("url");
            String backMessage = call.getString("backMessage");
            // Absent numbers default to 0.0 and each value is rounded to the nearest int, e.g.
            // 12.5 becomes 13 and 12.4 becomes 12.
            int offsetTop = (int) Math.round(call.getDouble("offsetTop", 0.0));
            int offsetLeft = (int) Math.round(call.getDouble("offsetLeft", 0.0));
            int width = (int) Math.round(call.getDouble("width", 0.0));
            int height = (int) Math.round(call.getDouble("height", 0.0));

            PluginLogger.d(TAG + ".openExternalWebView", "Processing open call with params: url=" + url + ", top=" + offsetTop + ", left=" + offsetLeft + ", width=" + width + ", height=" + height);

            if (controller == null) {
                PluginLogger.e(TAG + ".openExternalWebView", "Controller is null");
                call.reject("controller_not_initialized");
                return;
            }

            // The call is not resolved here; the controller receives it and is left to settle it.
            controller.open(url, backMessage, offsetTop, offsetLeft, width, height, call);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".openExternalWebView", "Error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setExternalWebViewDimensions(PluginCall call) {
        try {
            if (controller == null) {
                PluginLogger.e(TAG + ".setExternalWebViewDimensions", "Controller is null");
                call.reject("controller_not_initialized");
                return;
            }
            // Each value stays null when its key is absent, so updateDimensions gets null for
            // sizes JavaScript did not send; present values are rounded, e.g. width 99.6 becomes
            // 100.
            Integer top = null, left = null, width = null, height = null;
            Double d;
            if ((d = call.getDouble("offsetTop")) != null) top = (int) Math.round(d);
            if ((d = call.getDouble("offsetLeft")) != null) left = (int) Math.round(d);
            if ((d = call.getDouble("width")) != null) width = (int) Math.round(d);
            if ((d = call.getDouble("height")) != null) height = (int) Math.round(d);

            PluginLogger.d(TAG + ".setExternalWebViewDimensions", "Updating dimensions: top=" + top + ", left=" + left + ", width=" + width + ", height=" + height);
            controller.updateDimensions(top, left, width, height);
            call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".setExternalWebViewDimensions", "Error: " + e.getMessage());
            call.reject("update_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void closeExternalWebView(PluginCall call) {
        try {
            // Resolves even without a controller, so closing when nothing was created still
            // reports success.
            if (controller != null) controller.hide();
            if (call != null) call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".closeExternalWebView", "Error: " + e.getMessage());
            if (call != null) call.reject("close_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void setExternalWebViewOnTop(PluginCall call) {
        try {
            if (controller != null) controller.bringToFront();
            if (call != null) call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".setExternalWebViewOnTop", "Error: " + e.getMessage());
            if (call != null) call.reject("bring_to_front_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void setPrimaryWebViewOnTop(PluginCall call) {
        try {
            // Unlike onRequestPrimaryFocus there is no 200 ms delay here, and the call resolves
            // without waiting for the placeholder event, which always arrives later via the
            // executor.
            generateExternalWebViewPlaceholder();
            Activity activity = getActivity();
            // safeFocusMain itself checks for an activity, so the direct call in the null case
            // just logs a warning and returns.
            if (activity != null) activity.runOnUiThread(this::safeFocusMain);
            else safeFocusMain();
            if (call != null) call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".setPrimaryWebViewOnTop", "Error: " + e.getMessage());
            if (call != null) call.reject("set_primary_on_top_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void focusExternalWebView(PluginCall call) {
        try {
            if (controller != null) controller.focus();
            if (call != null) call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".focusExternalWebView", "Error: " + e.getMessage());
            if (call != null) call.reject("focus_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void focusPrimaryWebView(PluginCall call) {
        try {
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(this::safeFocusMain);
            else safeFocusMain();
            if (call != null) call.resolve();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".focusPrimaryWebView", "Error: " + e.getMessage());
            if (call != null) call.reject("focus_primary_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void goBackExternalWebView(PluginCall call) {
        try {
            // Navigation calls are passed on for the controller to settle; without a controller
            // they reject with controller_not_initialized.
            if (controller != null) controller.goBack(call);
            else if (call != null) call.reject("controller_not_initialized");
        } catch (Exception e) {
            PluginLogger.e(TAG + ".goBackExternalWebView", "Error: " + e.getMessage());
            if (call != null) call.reject("go_back_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void goForwardExternalWebView(PluginCall call) {
        try {
            if (controller != null) controller.goForward(call);
            else if (call != null) call.reject("controller_not_initialized");
        } catch (Exception e) {
            PluginLogger.e(TAG + ".goForwardExternalWebView", "Error: " + e.getMessage());
            if (call != null) call.reject("go_forward_failed", e.getMessage());
        }
    }

    @PluginMethod
    public void reloadExternalWebView(PluginCall call) {
        try {
            if (controller != null) controller.reload(call);
            else if (call != null) call.reject("controller_not_initialized");
        } catch (Exception e) {
            PluginLogger.e(TAG + ".reloadExternalWebView", "Error: " + e.getMessage());
            if (call != null) call.reject("reload_failed", e.getMessage());
        }
    }

    /* ===================== Back Button ===================== */
    public boolean handleBackButton() {
        // Returns true only when the controller reports it handled the press; a missing controller
        // or an exception yields false.
        try {
            if (controller != null) return controller.handleBackButton();
        } catch (Exception e) {
            PluginLogger.e(TAG + ".handleBackButton", "Error: " + e.getMessage());
        }
        return false;
    }

    /* ===================== Focus Helpers ===================== */
    private void generateExternalWebViewPlaceholder() {
        // Captures the external view into a bitmap on the UI thread and hands it to
        // processAndNotifyPlaceholder; nothing is emitted when the view is absent, its container
        // is not VISIBLE, it has no size, or capture fails.
        Activity activity = getActivity();
        if (activity == null) {
            PluginLogger.w(TAG + ".generateExternalWebViewPlaceholder", "Activity is null, cannot generate placeholder");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (controller == null) {
                    PluginLogger.w(TAG + ".generateExternalWebViewPlaceholder", "Controller is null, skipping placeholder");
                    return;
                }
                View external = controller.getExternalWebView();
                View container = controller.getContainer();
                if (external == null || container == null || container.getVisibility() != View.VISIBLE) {
                    PluginLogger.d(TAG + ".generateExternalWebViewPlaceholder", "No visible external WebView to capture");
                    return;
                }
                int width = external.getWidth();
                int height = external.getHeight();
                // Guards createBitmap, which throws IllegalArgumentException for a zero or
                // negative width or height.
                if (width <= 0 || height <= 0) {
                    PluginLogger.w(TAG + ".generateExternalWebViewPlaceholder", "Invalid view dimensions: " + width + "x" + height);
                    return;
                }
                Bitmap bitmap;
                try {
                    // ARGB_8888 uses 4 bytes per pixel, so a 1080x2000 view needs about 8.6 MB; an
                    // allocation failure is caught here rather than ending the UI task.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    PluginLogger.e(TAG + ".generateExternalWebViewPlaceholder", "OOM creating bitmap: " + e.getMessage());
                    return;
                }
                // PixelCopy exists from API 26 and copies the pixels the window actually
                // displayed; older releases fall back to drawing the view into a software canvas.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        int[] loc = new int[2];
                        external.getLocationInWindow(loc);
                        // The source rectangle is the view's window position plus its size, e.g. a
                        // 1080x1600 view at (0, 120) copies from (0, 120) to (1080, 1720).
                        Rect srcRect = new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height);
                        // The result listener runs on the main looper; a successful copy hands the
                        // bitmap on, while any other result recycles it here.
                        PixelCopy.request(activity.getWindow(), srcRect, bitmap, result -> {
                            if (result == PixelCopy.SUCCESS) {
                                processAndNotifyPlaceholder(bitmap);
                            } else {
                                PluginLogger.e(TAG + ".generateExternalWebViewPlaceholder", "PixelCopy failed with result: " + result);
                                bitmap.recycle();
                            }
                        }, new Handler(Looper.getMainLooper()));
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".generateExternalWebViewPlaceholder", "Error during PixelCopy: " + e.getMessage());
                        bitmap.recycle();
                    }
                } else {
                    try {
                        // The fallback draws synchronously on the UI thread and hands the bitmap
                        // on at once.
                        Canvas canvas = new Canvas(bitmap);
                        external.draw(canvas);
                        processAndNotifyPlaceholder(bitmap);
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".generateExternalWebViewPlaceholder", "Error drawing view to canvas: " + e.getMessage());
                        bitmap.recycle();
                    }
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".generateExternalWebViewPlaceholder", "Error generating placeholder: " + e.getMessage());
            }
        });
    }

    /**
     * Takes over the bitmap: the encoding task recycles it after the JPEG bytes are produced or
     * when an error occurs, so callers must not use it after this call.
     */
    private void processAndNotifyPlaceholder(Bitmap bitmap) {
        if (backgroundExecutor.isShutdown()) {
            PluginLogger.w(TAG + ".processAndNotifyPlaceholder", "Executor is shut down, skipping placeholder");
            bitmap.recycle();
            return;
        }
        backgroundExecutor.execute(() -> {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Quality 90 of 100; if compress reports failure the work continues, and the
                // string is built from whatever bytes the stream holds.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    PluginLogger.w(TAG + ".processAndNotifyPlaceholder", "Bitmap compression failed");
                }
                // NO_WRAP keeps the text on one line so it can sit in a data URL; base64 grows the
                // data by 4/3, e.g. 300,000 JPEG bytes become 400,000 characters.
                String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                try {
                    // Recycled once the bytes are copied out, so the pixel memory is released
                    // before the event is even posted.
                    bitmap.recycle();
                } catch (Exception e) {
                    PluginLogger.w(TAG + ".processAndNotifyPlaceholder", "Bitmap recycle failed: " + e.getMessage());
                }
                // Posted back to the main looper, so listeners are notified from the main thread
                // rather than the executor thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        JSObject data = new JSObject();
                        data.put("base64Image", "data:image/jpeg;base64," + base64);
                        notifyListeners("externalWebViewPlaceholderReady", data);
                    } catch (Exception e) {
                        PluginLogger.e(TAG + ".processAndNotifyPlaceholder", "Failed to notify placeholder ready: " + e.getMessage());
                    }
                });
            } catch (OutOfMemoryError e) {
                PluginLogger.e(TAG + ".processAndNotifyPlaceholder", "OOM during encoding: " + e.getMessage());
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".processAndNotifyPlaceholder", "Error during placeholder encoding: " + e.getMessage());
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Clears focus from the external view, raises the bridge view, focuses it and emits
     * primaryWebViewFocusRequested, with all view work done on the UI thread.
     */
    private void safeFocusMain() {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                PluginLogger.w(TAG + ".safeFocusMain", "Activity is null, cannot focus main WebView");
                return;
            }
            activity.runOnUiThread(() -> {
                try {
                    if (mainWebView == null) {
                        PluginLogger.w(TAG + ".safeFocusMain", "Main WebView is null, skipping focus");
                        return;
                    }
                    if (controller != null) {
                        View external = controller.getExternalWebView();
                        if (external != null) external.clearFocus();
                    }
                    // bringToFront moves the view to the end of its parent's child list, so it is
                    // drawn above its siblings in the frame layout.
                    mainWebView.bringToFront();
                    mainWebView.requestFocus();
                    notifyListeners("primaryWebViewFocusRequested", new JSObject());
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".safeFocusMain", "Error during safe focus: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            PluginLogger.e(TAG + ".safeFocusMain", "Error scheduling safe focus: " + e.getMessage());
        }
    }

    /* ===================== Log Forwarding ===================== */
    public void forwardLog(String level, String tag, String message) {
        try {
            // Returns quietly until both bridge and context exist, so early log lines stay in
            // logcat only.
            if (getBridge() == null || getContext() == null) return;
            JSObject logData = new JSObject();
            logData.put("level", level);
            logData.put("tag", tag);
            logData.put("message", message);
            // Retained until consumed, so log events sent before JavaScript subscribes to log are
            // still delivered to the first listener.
            notifyListeners("log", logData, true);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".forwardLog", "Failed to forward log: " + e.getMessage());
        }
    }

    /* ===================== Lifecycle Cleanup ===================== */

    @Override
    public void handleOnDestroy() {
        // After the base cleanup, the logger reference is cleared so later PluginLogger calls stop
        // forwarding to this instance.
        super.handleOnDestroy();
        // Clear plugin reference to prevent memory leaks
        PluginLogger.clearPlugin();
        // Stop background executor
        try {
            // shutdownNow interrupts a running encoding and discards queued ones; later
            // placeholder requests see isShutdown and recycle their bitmap instead.
            backgroundExecutor.shutdownNow();
        } catch (Exception e) {
            PluginLogger.w(TAG + ".handleOnDestroy", "Error shutting down executor: " + e.getMessage());
        }
    }
}
