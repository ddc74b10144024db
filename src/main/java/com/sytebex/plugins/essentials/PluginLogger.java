package com.sytebex.plugins.essentials;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * A centralized logging class for the EssentialsPlugin.
 * Forwards log messages to both the local Android logcat and the JavaScript layer via the plugin.
 */
public class PluginLogger {

    /**
     * Held weakly so a destroyed plugin can be collected; volatile so every logging thread sees
     * the latest set or clear.
     */
    private static volatile WeakReference<EssentialsPlugin> pluginRef;

    /**
     * Sets the plugin instance for forwarding logs to the JavaScript layer.
     * @param plugin The EssentialsPlugin instance.
     */
    public static void setPlugin(EssentialsPlugin plugin) {
        pluginRef = new WeakReference<>(plugin);
    }

    /**
     * Logs a debug message.
     * @param tag The tag for the log message.
     * @param message The message to log.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
        // Read the field once into a local, because clearPlugin may null it between the check and
        // the get; after collection get returns null and only logcat receives the line.
        EssentialsPlugin plugin = pluginRef != null ? pluginRef.get() : null;
        if (plugin != null) {
            plugin.forwardLog("DEBUG", tag, message);
        }
    }

    /**
     * Logs a warning message.
     * @param tag The tag for the log message.
     * @param message The message to log.
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
        EssentialsPlugin plugin = pluginRef != null ? pluginRef.get() : null;
        if (plugin != null) {
            plugin.forwardLog("WARN", tag, message);
        }
    }

    /**
     * Logs an error message.
     * @param tag The tag for the log message.
     * @param message The message to log.
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
        EssentialsPlugin plugin = pluginRef != null ? pluginRef.get() : null;
        if (plugin != null) {
            plugin.forwardLog("ERROR", tag, message);
        }
    }

    /**
     * Logs an error message with a throwable.
     * @param tag The tag for the log message.
     * @param message The message to log.
     * @param e The throwable to log.
     */
    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
        EssentialsPlugin plugin = pluginRef != null ? pluginRef.get() : null;
        if (plugin != null) {
            // Only the throwable's message is forwarded, so the JavaScript side gets no stack
            // trace, and "null" is appended when the throwable has no message.
            plugin.forwardLog("ERROR", tag, message + ": " + e.getMessage());
        }
    }

    /**
     * Clears the plugin reference to prevent memory leaks.
     */
    public static void clearPlugin() {
        // Later log calls still reach logcat; only forwarding to JavaScript stops until setPlugin
        // is called again.
        pluginRef = null;
    }
}
