package com.sytebex.plugins.essentials.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.getcapacitor.JSObject;
import com.sytebex.plugins.essentials.EssentialsPlugin;
import com.sytebex.plugins.essentials.PluginLogger;

/**
 * Monitors keyboard visibility and notifies JavaScript via the plugin.
 */
public class Keyboard {

    private static final String TAG = "CustomLog.EssentialsPlugin.Keyboard";

    private final Activity activity;
    private final EssentialsPlugin plugin;
    private volatile boolean isVisible = false;
    private final Rect visibleRect = new Rect();

    private volatile View rootView;
    private volatile ViewTreeObserver.OnGlobalLayoutListener listener;

    public Keyboard(Activity activity, EssentialsPlugin plugin) {
        this.activity = activity;
        this.plugin = plugin;
    }

    /**
     * Starts monitoring for keyboard visibility changes.
     */
    public void startMonitoring() {
        // View lookups and observer registration must run on the UI thread, so this may return
        // before monitoring has started.
        activity.runOnUiThread(() -> {
            try {
                // Starting twice removes the earlier listener before the new one replaces it.
                if (rootView != null && listener != null) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
                rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                listener = () -> {
                    View localRootView = rootView; // Use a local variable to avoid race on volatile
                    if (localRootView == null) return;

                    // visibleRect is reused across layout passes; it is only touched on the UI
                    // thread, so no locking is needed.
                    localRootView.getWindowVisibleDisplayFrame(visibleRect);
                    int screenHeight = localRootView.getRootView().getHeight();
                    // Example: a 2000 px screen whose visible frame ends at 1200 gives 800, above
                    // the 300 px threshold, so the keyboard counts as visible.
                    int keypadHeight = screenHeight - visibleRect.bottom;

                    // Heuristic: If the keyboard takes up more than 15% of the screen, consider it visible.
                    boolean keyboardIsNowVisible = keypadHeight > screenHeight * 0.15;

                    // Listeners are notified only on a change, not on every layout pass.
                    if (keyboardIsNowVisible != isVisible) {
                        isVisible = keyboardIsNowVisible;
                        JSObject ret = new JSObject();
                        ret.put("isVisible", isVisible);
                        ret.put("keyboardHeight", keypadHeight);
                        this.plugin.notifyListeners("keyboardVisibilityChange", ret, false);
                        PluginLogger.d(TAG,"Keyboard visibility changed: " + isVisible);
                    }
                };
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                PluginLogger.d(TAG,"Keyboard monitoring started.");
            } catch (Exception e) {
                PluginLogger.e(TAG,"Failed to start keyboard monitoring.", e);
            }
        });
    }

    /**
     * Stops monitoring for keyboard visibility changes and cleans up resources.
     */
    public void stopMonitoring() {
        // Take local copies and clear the references.
        final View localRootView = rootView;
        final ViewTreeObserver.OnGlobalLayoutListener localListener = listener;
        // Clearing the fields first makes a listener that is still registered return early once it
        // sees a null root view.
        rootView = null;
        listener = null;

        if (localRootView != null && localListener != null) {
            activity.runOnUiThread(() -> {
                try {
                    // Check if the ViewTreeObserver is still alive before trying to use it.
                    if (localRootView.getViewTreeObserver().isAlive()) {
                        localRootView.getViewTreeObserver().removeOnGlobalLayoutListener(localListener);
                    }
                    PluginLogger.d(TAG,"Keyboard monitoring stopped.");
                } catch (Exception e) {
                    PluginLogger.e(TAG,"Failed to stop keyboard monitoring.", e);
                }
            });
        }
    }
}
