package com.sytebex.plugins.purchase;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * PluginLogger utility that provides centralized logging for the plugin.
 * Logs are both sent to logcat (via android.util.Log) and forwarded to 
 * the JavaScript context via the parent plugin.
 * Uses WeakReference to prevent memory leaks when the plugin is destroyed.
 */
public class PluginLogger {
    /**
     * Volatile so a reference set or cleared on one thread is seen by loggers on any other; the
     * weak reference lets the plugin be collected even if clearPlugin is never called.
     */
    private static volatile WeakReference<PurchasePlugin> plugin;

    /**
     * Set the plugin instance for log forwarding.
     * Creates a weak reference to prevent memory leaks.
     */
    public static void setPlugin(PurchasePlugin pluginInstance) {
        plugin = new WeakReference<>(pluginInstance);
    }
    
    /**
     * Clear the plugin reference.
     * Should be called when the plugin is destroyed.
     */
    public static void clearPlugin() {
        plugin = null;
    }
    
    /**
     * Get the plugin if it's still available, or null otherwise.
     * @return The plugin instance or null if not available
     */
    private static PurchasePlugin getPlugin() {
        // Read the field once into a local so a concurrent clearPlugin cannot null it between the
        // check and get().
        WeakReference<PurchasePlugin> ref = plugin;
        return ref != null ? ref.get() : null;
    }

    /**
     * Log a debug message.
     * @param tag The tag for the log message
     * @param message The message to log
     */
    public static void d(String tag, String message) {
        // Logcat output always happens first, so messages survive even when no plugin is
        // registered or forwarding fails.
        Log.d(tag, message);
        PurchasePlugin p = getPlugin();
        if (p != null) {
            p.forwardLog("DEBUG", tag, message);
        }
    }

    /**
     * Log a warning message.
     * @param tag The tag for the log message
     * @param message The message to log
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
        PurchasePlugin p = getPlugin();
        if (p != null) {
            p.forwardLog("WARN", tag, message);
        }
    }

    /**
     * Log an error message.
     * @param tag The tag for the log message
     * @param message The message to log
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
        PurchasePlugin p = getPlugin();
        if (p != null) {
            p.forwardLog("ERROR", tag, message);
        }
    }

    /**
     * Log an error message with an exception.
     * @param tag The tag for the log message
     * @param message The message to log
     * @param throwable The throwable to log
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        PurchasePlugin p = getPlugin();
        if (p != null) {
            // Only the throwable's message is forwarded, not its stack trace; a throwable with no
            // message yields the text "null". A null throwable throws here after logcat has
            // already received the entry.
            p.forwardLog("ERROR", tag, message + ": " + throwable.getMessage());
        }
    }
}
