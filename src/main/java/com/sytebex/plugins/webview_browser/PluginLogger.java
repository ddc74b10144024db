/*
 * Static logging helper that writes each message to logcat and, when a WebViewBrowserPlugin is
 * registered and still reachable, also passes the level name, tag and message to that plugin's
 * forwardLog. The plugin is held through a volatile weak reference that setPlugin replaces and
 * clearPlugin nulls, so calls made before registration, after clearing, or after the plugin is
 * collected reach logcat only.
 */
package com.sytebex.plugins.webview_browser;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * PluginLogger utility that provides centralized logging for the plugin.
 * Logs are both sent to logcat (via android.util.Log) and forwarded to
 * the JavaScript context via the parent plugin.
 */
public class PluginLogger {
    private static volatile WeakReference<WebViewBrowserPlugin> pluginRef;

    public static void setPlugin(WebViewBrowserPlugin plugin) {
        pluginRef = new WeakReference<>(plugin);
    }

    public static void clearPlugin() {
        pluginRef = null;
    }

    private static WebViewBrowserPlugin getPlugin() {
        // The volatile field is read once into a local, so a clearPlugin running on another thread
        // between the null check and get() cannot cause a NullPointerException.
        WeakReference<WebViewBrowserPlugin> ref = pluginRef;
        return ref != null ? ref.get() : null;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        WebViewBrowserPlugin plugin = getPlugin();
        if (plugin != null) {
            plugin.forwardLog("DEBUG", tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        WebViewBrowserPlugin plugin = getPlugin();
        if (plugin != null) {
            plugin.forwardLog("WARN", tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        WebViewBrowserPlugin plugin = getPlugin();
        if (plugin != null) {
            plugin.forwardLog("ERROR", tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        WebViewBrowserPlugin plugin = getPlugin();
        if (plugin != null) {
            // Only the throwable's message is forwarded, and it prints as null when the throwable
            // has none; the stack trace goes to logcat only.
            plugin.forwardLog("ERROR", tag, message + ": " + throwable.getMessage());
        }
    }
}
