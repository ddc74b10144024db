package com.sytebex.plugins.appmanager;

import android.util.Log;

/**
 * A utility class to handle logging within the AppManagerPlugin.
 * It wraps the standard Android Log class and also forwards the log messages
 * to the registered plugin instance.
 */
public class PluginLogger {

    /**
     * A reference to the main plugin instance, used to forward logs.
     */
    private static volatile AppManagerPlugin plugin = null;

    /**
     * Sets the static reference to the active AppManagerPlugin instance.
     *
     * @param appManagerPlugin The active plugin instance.
     */
    public static void setPlugin(final AppManagerPlugin appManagerPlugin) {
        plugin = appManagerPlugin;
    }

    /**
     * Clears the static reference to the plugin instance.
     */
    public static void clearPlugin() {
        plugin = null;
    }

    /**
     * Logs a debug message.
     *
     * @param tag The tag for the log message, typically the location in the code.
     * @param msg The debug message.
     */
    public static void d(final String tag, final String msg) {
        Log.d(tag, msg);
        // When no plugin is registered, messages go only to Logcat.
        final AppManagerPlugin current = plugin;
        if (current != null) {
            current.forwardLog("DEBUG", tag, msg);
        }
    }

    /**
     * Logs a warning message.
     *
     * @param tag The tag for the log message, typically the location in the code.
     * @param msg The warning message.
     */
    public static void w(final String tag, final String msg) {
        Log.w(tag, msg);
        final AppManagerPlugin current = plugin;
        if (current != null) {
            current.forwardLog("WARN", tag, msg);
        }
    }

    /**
     * Logs an error message.
     *
     * @param tag The tag for the log message, typically the location in the code.
     * @param msg The error message.
     */
    public static void e(final String tag, final String msg) {
        Log.e(tag, msg);
        final AppManagerPlugin current = plugin;
        if (current != null) {
            current.forwardLog("ERROR", tag, msg);
        }
    }

    /**
     * Logs an error message with a throwable.
     *
     * @param tag The tag for the log message, typically the location in the code.
     * @param msg The error message.
     * @param t   The throwable to log.
     */
    public static void e(final String tag, final String msg, final Throwable t) {
        Log.e(tag, msg, t);
        final AppManagerPlugin current = plugin;
        if (current != null) {
            // Only the throwable's message is forwarded, not its stack trace; a null message shows
            // as "null".
            final String fullMsg = msg + ": " + t.getMessage();
            current.forwardLog("ERROR", tag, fullMsg);
        }
    }
}
