/*
 * Checks on a background executor whether the default Bluetooth adapter has a connected headset
 * (HFP) or A2DP profile, and resolves the plugin call with an isConnected flag. A missing or
 * disabled adapter resolves false instead of failing. A SecurityException and any other exception
 * each reject with their own error key and are logged through PluginLogger.
 */
package com.sytebex.plugins.essentials.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Manages all Bluetooth-related logic for the EssentialsPlugin.
 */
public class Bluetooth {

    /**
     * Callers append the method name to this tag, giving tags such as ".isBluetoothConnected".
     */
    private static final String TAG = "CustomLog.EssentialsPlugin.Bluetooth";

    private final Context context;
    private final ExecutorService executor;

    public Bluetooth(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Checks if a device is connected to a Bluetooth headset (HFP) or A2DP profile.
     * @param call The plugin call from the user.
     */
    public void isBluetoothConnected(PluginCall call) {
        // The caller returns at once; every path in the task ends with exactly one resolve or
        // reject on the executor thread.
        executor.execute(() -> {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter means no Bluetooth hardware; this resolves false rather than
                // rejecting.
                if (bluetoothAdapter == null) {
                    PluginLogger.w(TAG + ".isBluetoothConnected", "Bluetooth is not supported on this device.");
                    JSObject ret = new JSObject();
                    ret.put("isConnected", false);
                    call.resolve(ret);
                    return;
                }

                // A disabled adapter also resolves false, but without a log entry.
                if (!bluetoothAdapter.isEnabled()) {
                    JSObject ret = new JSObject();
                    ret.put("isConnected", false);
                    call.resolve(ret);
                    return;
                }

                // Check for headset (HFP) and A2DP profiles
                int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);

                // Either profile is enough; a CONNECTING or DISCONNECTING state counts as not
                // connected.
                boolean isConnected = (headsetState == BluetoothProfile.STATE_CONNECTED) ||
                        (a2dpState == BluetoothProfile.STATE_CONNECTED);


                JSObject ret = new JSObject();
                ret.put("isConnected", isConnected);
                call.resolve(ret);

            } catch (SecurityException e) {
                // This catch comes before the general one so a missing permission gets its own
                // error key.
                PluginLogger.e(TAG + ".isBluetoothConnected", "Security exception checking bluetooth state. Permission might be missing.", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.BLUETOOTH.permission_denied", e);
            } catch (Exception e) {
                PluginLogger.e(TAG + ".isBluetoothConnected", "Error checking bluetooth connection state.", e);
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.BLUETOOTH.unknown_error", e);
            }
        });
    }
}
