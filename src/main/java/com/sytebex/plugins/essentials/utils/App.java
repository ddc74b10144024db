package com.sytebex.plugins.essentials.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Opens other apps' screens for the EssentialsPlugin: the downloads view, a Google Play store
 * page and deep links.
 */
public class App {

    private static final String TAG = "CustomLog.EssentialsPlugin.App";

    private final Context context;
    private final AppCompatActivity activity;
    private final ExecutorService executor;

    public App(Context context, AppCompatActivity activity, ExecutorService executor) {
        this.context = context;
        this.activity = activity;
        this.executor = executor;
    }

    /**
     * Opens the system's downloads view.
     * @param call The plugin call from the user.
     */
    public void showDownloadsFolder(PluginCall call) {
        PluginLogger.d(TAG + ".showDownloadsFolder", "showDownloadsFolder called");
        executor.execute(() -> {
            try {
                if (context == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.context_is_null");
                    return;
                }
                start(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                call.resolve();
            } catch (ActivityNotFoundException e) {
                PluginLogger.w(TAG + ".showDownloadsFolder", "No activity handles the downloads view");
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.downloads_folder_unopenable", e);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".showDownloadsFolder", "Error opening the downloads view", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.could_not_open_downloads_folder", e);
            }
        });
    }

    /**
     * Opens a package's store page: the Play Store app through market://, or the store's web page
     * when no app handles that. Takes <code>packageName</code>, this app's own when missing, and
     * resolves with <code>opened</code>: "google_play" or "web".
     * @param call The plugin call from the user.
     */
    public void openAppOnGooglePlay(PluginCall call) {
        PluginLogger.d(TAG + ".openAppOnGooglePlay", "openAppOnGooglePlay called");
        executor.execute(() -> {
            try {
                if (context == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.context_is_null");
                    return;
                }
                String packageName = call.getString("packageName");
                if (packageName == null || packageName.isEmpty()) {
                    packageName = context.getPackageName();
                }
                JSObject result = new JSObject();
                try {
                    start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    result.put("opened", "google_play");
                } catch (ActivityNotFoundException e) {
                    PluginLogger.w(TAG + ".openAppOnGooglePlay", "No store app, opening the web page");
                    start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    result.put("opened", "web");
                }
                call.resolve(result);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openAppOnGooglePlay", "Error opening the store page", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.could_not_open_google_play", e);
            }
        });
    }

    /**
     * Opens <code>uri</code> with ACTION_VIEW in whichever app handles it.
     * @param call The plugin call from the user.
     */
    public void openDeepLink(PluginCall call) {
        String uri = call.getString("uri");
        if (uri == null || uri.isEmpty()) {
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.uri_required");
            return;
        }
        executor.execute(() -> {
            try {
                if (context == null) {
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.context_is_null");
                    return;
                }
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                call.resolve();
            } catch (ActivityNotFoundException e) {
                PluginLogger.w(TAG + ".openDeepLink", "No activity handles: " + uri);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.no_app_for_uri", e);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openDeepLink", "Error opening deep link: " + uri, e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.could_not_open_deep_link", e);
            }
        });
    }

    /**
     * Starts the intent from the activity, in this app's task, or from the context in a new task
     * when there is no activity. Throws ActivityNotFoundException when nothing handles it.
     */
    private void start(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
