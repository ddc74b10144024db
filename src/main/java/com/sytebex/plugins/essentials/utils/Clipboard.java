package com.sytebex.plugins.essentials.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Reads and writes plain text on the system clipboard for the EssentialsPlugin.
 */
public class Clipboard {

    private static final String TAG = "CustomLog.EssentialsPlugin.Clipboard";

    private final Context context;
    private final ExecutorService executor;

    public Clipboard(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Reads the text of the primary clip.
     * Resolves with <code>text</code>: the first item's text (a URI or intent item is turned into
     * text), or an empty string when the clipboard holds nothing.
     * @param call The plugin call from the user.
     */
    public void readClipboardText(PluginCall call) {
        executor.execute(() -> {
            try {
                ClipboardManager clipboard = getClipboardManager();
                if (clipboard == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.clipboard_not_available");
                    return;
                }
                String text = "";
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence itemText = clip.getItemAt(0).coerceToText(context);
                    text = itemText != null ? itemText.toString() : "";
                }
                JSObject ret = new JSObject();
                ret.put("text", text);
                call.resolve(ret);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".readClipboardText", "Error reading the clipboard", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.read_failed", e);
            }
        });
    }

    /**
     * Puts <code>text</code> on the clipboard as a plain-text clip. An empty string is written as
     * is; a missing <code>text</code> is rejected.
     * @param call The plugin call from the user.
     */
    public void writeClipboardText(PluginCall call) {
        String text = call.getString("text");
        if (text == null) {
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.text_required");
            return;
        }
        executor.execute(() -> {
            try {
                ClipboardManager clipboard = getClipboardManager();
                if (clipboard == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.clipboard_not_available");
                    return;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
                call.resolve();
            } catch (Exception e) {
                PluginLogger.e(TAG + ".writeClipboardText", "Error writing the clipboard", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.write_failed", e);
            }
        });
    }

    private ClipboardManager getClipboardManager() {
        return context == null ? null : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
