/*
 * Launches the app whose package id is stored in a bundled asset and then closes. The TV
 * (leanback) launch intent is tried first and the ordinary launcher intent second; if neither
 * exists or the asset can't be read, nothing is started. The activity finishes on every path.
 */
package com.sytebex.leanback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The TV shortcut's only activity: opens the app named in assets/target_config.txt (which
 * LeanbackShortcutGenerator writes) and finishes, with no screen of its own.
 */
public class ShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String packageId = readTarget();
            PackageManager packageManager = getPackageManager();
            Intent intent = packageManager.getLeanbackLaunchIntentForPackage(packageId);
            if (intent == null) {
                intent = packageManager.getLaunchIntentForPackage(packageId);
            }
            if (intent != null) {
                // The target starts in its own task, apart from this one, which finishes right
                // after.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (IOException e) {
            // No target to open: the shortcut just closes.
        }
        // Reached after a launch, after no launch intent was found, or after a read error.
        finish();
    }

    private String readTarget() throws IOException {
        try (InputStream in = getAssets().open("target_config.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Trimming drops a trailing newline or spaces, so the id matches the package name
            // exactly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }
}
