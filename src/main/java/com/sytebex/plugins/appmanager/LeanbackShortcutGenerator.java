/*
 * Builds an installable shortcut APK by copying a bundled template APK entry by entry into a new
 * zip in the cache directory, patching or replacing content on the way, then signing the result
 * with AppSigner. Manifest, label and config strings are rewritten; launcher icon and banner
 * images are re-encoded from the supplied bitmaps at each density. Signature files are dropped
 * from the copy because AppSigner signs the rebuilt archive. A byte-counting stream under the
 * ZipOutputStream lets resources.arsc be placed at a 4-byte aligned offset. getUriForFile exposes
 * the finished file through the host's FileProvider.
 */
package com.sytebex.plugins.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LeanbackShortcutGenerator {

    private static final String TAG = "CustomLog.ShortcutGen";
    private static final String TEMPLATE_FILENAME = "leanback_template.apk";
    private static final String SHORTCUT_PREFIX = "com.sytebex.leanback.";
    /**
     * Label string searched for inside resources.arsc; its length is the cap applied to the new
     * display name before replacement.
     */
    private static final String TEMPLATE_APP_NAME = "LeanbackShortcutStubPlaceholderForNameReplacement";

    /**
     * Placeholder package in the template manifest; any replacement must be no longer than this
     * string, which is why the new package name is capped at its length.
     */
    private static final String PLACEHOLDER_PACKAGE = "com.sytebex.shortcut.stub.padding.xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
    private static final String PLACEHOLDER_PROVIDER_AUTHORITY = PLACEHOLDER_PACKAGE + ".androidx-startup";
    
    /**
     * Shared paint with bitmap filtering so the icon is resampled smoothly when drawn into a
     * generated banner.
     */
    private static final Paint FILTER_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Context context;

    public LeanbackShortcutGenerator(Context context) {
        this.context = context;
    }

    /**
     * Generates a shortcut APK for the given target application.
     *
     * @param packageId The package of the target app to launch.
     * @param appName   The label name of the target app.
     * @param icon      The icon bitmap.
     * @param banner    The banner bitmap (optional, can be null to auto-generate default).
     * @return The generated APK file.
     */
    public File generateShortcutApk(String packageId, String appName, Bitmap icon, Bitmap banner) throws Exception {
        // A zero-sized icon is rejected up front because generateDefaultBanner divides by the icon
        // height and every icon entry is rescaled from it.
        if (icon == null || icon.getWidth() == 0 || icon.getHeight() == 0) {
            throw new Exception("INVALID ICON BITMAP PROVIDED.");
        }

        // When the banner is generated here, this method owns it and recycles it once all entries
        // are written; a caller-supplied banner is never recycled.
        Bitmap effectiveBanner = banner;
        
        if (banner == null) {
            PluginLogger.d(TAG + ".generateShortcutApk", "No banner provided, generating default white banner");
            effectiveBanner = generateDefaultBanner(icon);
        }

        // For example, packageId "org.example.app" yields "com.sytebex.leanback.org.example.app",
        // so the stub never shares the target's package name.
        String newPackageName = SHORTCUT_PREFIX + packageId;
        String newProviderAuthority = newPackageName + ".androidx-startup";
        
        PluginLogger.d(TAG + ".generateShortcutApk", "Generating shortcut for: " + appName + " (" + packageId + ")");
        
        // The new package name must fit into the template's placeholder package name
        if (newPackageName.length() > PLACEHOLDER_PACKAGE.length()) {
            throw new Exception("PACKAGE NAME TOO LONG.");
        }

        File cacheDir = context.getCacheDir();
        File tempUnsigned = new File(cacheDir, "temp_shortcut_unsigned.apk");
        // The signed file is named per target package, so a later call for the same package
        // replaces it; the unsigned file keeps one fixed name and is removed again after signing.
        File tempSigned = new File(cacheDir, "shortcut_" + packageId + ".apk");
        
        if (tempUnsigned.exists()) {
            if (!tempUnsigned.delete()) PluginLogger.w(TAG + ".generateShortcutApk", "Failed to delete old unsigned APK");
        }
        if (tempSigned.exists()) {
            if (!tempSigned.delete()) PluginLogger.w(TAG + ".generateShortcutApk", "Failed to delete old signed APK");
        }

        // Resources close in reverse order, so the ZipOutputStream writes its central directory
        // through the counter before the file stream closes.
        try (InputStream fis = context.getAssets().open(TEMPLATE_FILENAME);
             FileOutputStream fos = new FileOutputStream(tempUnsigned);
             CountingOutputStream cos = new CountingOutputStream(fos);
             ZipOutputStream zos = new ZipOutputStream(cos);
             ZipInputStream zis = new ZipInputStream(fis)) {

            zos.setLevel(Deflater.BEST_COMPRESSION);
            
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            boolean bannerProcessed = false;

            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();

                // Old signature entries would no longer match the modified content, so they are
                // left out and AppSigner produces new ones.
                if (name.startsWith("META-INF/")) {
                    continue;
                }

                // Each entry is read fully into memory so it can be patched as a whole byte array
                // before being rewritten.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int count;
                while ((count = zis.read(buffer)) > 0) {
                    bos.write(buffer, 0, count);
                }
                byte[] data = bos.toByteArray();
                byte[] newData = data;

                if (name.equals("AndroidManifest.xml")) {
                    PluginLogger.d(TAG + ".generateShortcutApk", "Patching AndroidManifest.xml...");
                    newData = BinaryXmlEditor.replaceString(data, PLACEHOLDER_PACKAGE, newPackageName);
                    newData = BinaryXmlEditor.replaceString(newData, PLACEHOLDER_PROVIDER_AUTHORITY, newProviderAuthority);
                }
                else if (name.equals("assets/target_config.txt")) {
                    PluginLogger.d(TAG + ".generateShortcutApk", "Injecting target config...");
                    // The template's config entry is replaced entirely by the UTF-8 bytes of the
                    // target package name.
                    newData = packageId.getBytes(StandardCharsets.UTF_8);
                }
                else if (name.equals("resources.arsc")) {
                    // A null or empty appName leaves resources.arsc unchanged, keeping the
                    // template label.
                    if (appName != null && !appName.isEmpty()) {
                        String displayName = appName + " Shortcut";
                        // The template label is 49 characters, so for example a 45-character
                        // appName becomes 54 characters with " Shortcut" and is cut to its first
                        // 49 characters.
                        if (displayName.length() > TEMPLATE_APP_NAME.length()) {
                             displayName = displayName.substring(0, TEMPLATE_APP_NAME.length());
                             PluginLogger.w(TAG + ".generateShortcutApk", "App name truncated: " + displayName);
                        }
                        
                        PluginLogger.d(TAG + ".generateShortcutApk", "Patching resources.arsc: '" + TEMPLATE_APP_NAME + "' -> '" + displayName + "'");
                        newData = BinaryXmlEditor.replaceString(data, TEMPLATE_APP_NAME, displayName);
                    }
                }
                else if (name.contains("anydpi") && (name.contains("ic_launcher") || name.contains("banner")) && name.endsWith(".xml")) {
                    PluginLogger.d(TAG + ".generateShortcutApk", "Skipping XML: " + name);
                    continue; 
                }
                else if ((name.contains("mipmap") || name.contains("drawable")) && 
                         (name.contains("ic_launcher") || name.contains("ic_launcher_round")) && 
                         (name.endsWith(".png") || name.endsWith(".webp"))) {
                    PluginLogger.d(TAG + ".generateShortcutApk", "Replacing icon: " + name);
                    Bitmap scaled = scaleIconForDensity(icon, name);
                    if (scaled != null) {
                        newData = compressBitmapForFile(scaled, name);
                        // The caller's icon is recycled only if scaling produced a distinct copy,
                        // since the same icon is reused for every later density entry.
                        if (scaled != icon) scaled.recycle();
                    }
                }
                else if ((name.contains("mipmap") || name.contains("drawable")) && 
                         name.contains("banner") && 
                         (name.endsWith(".png") || name.endsWith(".webp"))) {
                    PluginLogger.d(TAG + ".generateShortcutApk", "Replacing banner: " + name);
                    Bitmap scaled = scaleBannerForDensity(effectiveBanner, name);
                    if (scaled != null) {
                        newData = compressBitmapForFile(scaled, name);
                        bannerProcessed = true;
                        // effectiveBanner is reused for every banner entry, so only a freshly
                        // scaled copy is recycled here.
                        if (scaled != effectiveBanner) scaled.recycle();
                    }
                }

                ZipEntry newEntry = new ZipEntry(name);

                // resources.arsc is written uncompressed and shifted so its data begins on a
                // 4-byte boundary.
                if (name.equals("resources.arsc")) {
                    // Stored uncompressed with its data aligned to 4 bytes via the extra field
                    newEntry.setMethod(ZipEntry.STORED);
                    newEntry.setSize(newData.length);
                    newEntry.setCompressedSize(newData.length);
                    
                    CRC32 crc = new CRC32();
                    crc.update(newData);
                    newEntry.setCrc(crc.getValue());

                    // A local file header has 30 fixed bytes plus the UTF-8 name; the extra field
                    // length is added after this and is what creates the shift.
                    long headerSize = 30 + name.getBytes(StandardCharsets.UTF_8).length;
                    long dataStart = cos.getBytesWritten() + headerSize;
                    
                    // For example, with 1001 bytes already written and the 14-byte name, dataStart
                    // is 1045, 1045 % 4 is 1 and paddingNeeded is 3; a start of 1044 needs none.
                    long paddingNeeded = (4 - (dataStart % 4)) % 4;
                    
                    if (paddingNeeded > 0) {
                        byte[] extra = new byte[(int)paddingNeeded];
                        newEntry.setExtra(extra);
                    }
                } else {
                    // Every other entry, including replaced images, is deflated at the level set
                    // above.
                    newEntry.setMethod(ZipEntry.DEFLATED);
                }

                zos.putNextEntry(newEntry);
                zos.write(newData);
                zos.closeEntry();
            }
            
            // A missing banner entry is only logged; the APK is still built and signed.
            if (!bannerProcessed) {
                 PluginLogger.e(TAG + ".generateShortcutApk", "Warning: banner bitmap generated but no 'banner' file found in template to replace");
            }

            // Only the banner generated inside this method is recycled here.
            if (banner == null && effectiveBanner != null) {
                effectiveBanner.recycle();
            }
        }

        PluginLogger.d(TAG + ".generateShortcutApk", "Signing APK...");
        // AppSigner reads the unsigned zip and writes the signed file that this method returns.
        AppSigner.signApk(tempUnsigned, tempSigned);
        
        if (tempUnsigned.exists()) {
            if (!tempUnsigned.delete()) PluginLogger.w(TAG + ".generateShortcutApk", "Failed to cleanup unsigned APK");
        }

        return tempSigned;
    }

    public Uri getUriForFile(File file) {
        // FileProvider accepts this authority only if the host declares a provider with it and the
        // file lies under one of its configured paths.
        String authority = context.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Draws the icon centered on a white 320x180 canvas at 60% of the height, with the width
     * scaled proportionally; a 192x192 icon becomes 108x108 at x=106, y=36.
     */
    private Bitmap generateDefaultBanner(Bitmap icon) {
        int width = 320;
        int height = 180;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        canvas.drawColor(Color.WHITE);
        
        int targetHeight = (int) (height * 0.60f);
        float scale = (float) targetHeight / icon.getHeight();
        int targetWidth = (int) (icon.getWidth() * scale);
        
        int x = (width - targetWidth) / 2;
        int y = (height - targetHeight) / 2;
        
        Rect dst = new Rect(x, y, x + targetWidth, y + targetHeight);
        canvas.drawBitmap(icon, null, dst, FILTER_PAINT);
        
        return bitmap;
    }

    private byte[] compressBitmapForFile(Bitmap bitmap, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (filename.endsWith(".webp")) {
            // On API 30 and later lossless WebP is chosen; older versions fall back to the plain
            // WEBP format at quality 100.
            format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
        }
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // For PNG the quality argument has no effect because PNG is lossless.
        bitmap.compress(format, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Picks the launcher icon size from the density qualifier in the entry path, checking the
     * longest qualifiers first because "xxxhdpi" also contains "xxhdpi", "xhdpi" and "hdpi".
     */
    private Bitmap scaleIconForDensity(Bitmap bitmap, String filename) {
        int targetSize;
        
        if (filename.contains("xxxhdpi")) {
            targetSize = 192;
        } else if (filename.contains("xxhdpi")) {
            targetSize = 144;
        } else if (filename.contains("xhdpi")) {
            targetSize = 96;
        } else if (filename.contains("hdpi")) {
            targetSize = 72;
        } else if (filename.contains("mdpi")) {
            targetSize = 48;
        } else {
            // Paths with no known density keep the original bitmap, and returning the same
            // instance tells the caller not to recycle it.
            return bitmap;
        }
        
        if (bitmap.getWidth() == targetSize && bitmap.getHeight() == targetSize) {
            return bitmap;
        }
        
        return Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
    }

    /**
     * Banner sizes follow the same density steps from 160x90 up to 640x360; createScaledBitmap
     * stretches to these exact sizes without keeping the source aspect ratio.
     */
    private Bitmap scaleBannerForDensity(Bitmap bitmap, String filename) {
        int targetWidth;
        int targetHeight;
        
        if (filename.contains("xxxhdpi")) {
            targetWidth = 640; targetHeight = 360;
        } else if (filename.contains("xxhdpi")) {
            targetWidth = 480; targetHeight = 270;
        } else if (filename.contains("xhdpi")) {
            targetWidth = 320; targetHeight = 180;
        } else if (filename.contains("hdpi")) {
            targetWidth = 240; targetHeight = 135;
        } else if (filename.contains("mdpi")) {
            targetWidth = 160; targetHeight = 90; 
        } else {
            return bitmap;
        }
        
        if (bitmap.getWidth() == targetWidth && bitmap.getHeight() == targetHeight) {
            return bitmap;
        }
        
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    /**
     * Counts every byte passed to the underlying stream so generateShortcutApk can compute where
     * the next zip entry's data will start.
     */
    private static class CountingOutputStream extends FilterOutputStream {
        private long bytesWritten = 0;

        public CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            bytesWritten++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writing the slice directly avoids FilterOutputStream's default byte-by-byte path;
            // write(byte[]) arrives here too, so each byte is counted once.
            out.write(b, off, len);
            bytesWritten += len;
        }

        public long getBytesWritten() {
            return bytesWritten;
        }
    }
}
