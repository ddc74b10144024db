package com.sytebex.plugins.appmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test APKs and bundles, made by Debian's aapt as the build makes the app's, and aapt's reading of an APK. */
final class Apks {
    /**
     * aapt resolves the manifest's android: attributes against this framework APK; without it,
     * packaging fails.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private Apks() {
    }

    /** An APK of the given package; with a launcher activity unless it is a split (split != null). */
    static File build(File dir, String name, String packageName, String split) throws Exception {
        // Each call gets a fresh temp directory, so builds never share a manifest file.
        File manifest = Files.createTempDirectory("apk").resolve("AndroidManifest.xml").toFile();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\"" + (split == null
                ? "><application android:label=\"Example\"><activity android:name=\".Main\" android:exported=\"true\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application>"
                : " split=\"" + split + "\"><application android:hasCode=\"false\"/>") + "</manifest>");
        File apk = new File(dir, name);
        // -f overwrites an APK of the same name, since tests reuse names like example.apk in
        // shared storage.
        aapt("package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", apk.getPath());
        return apk;
    }

    /** A zip bundle holding the given files under their names. */
    static File bundle(File dir, String name, File... files) throws IOException {
        File bundle = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            for (File file : files) {
                // Entries sit at the zip's root under the bare file name. Two files of one name
                // make ZipOutputStream throw.
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bundle;
    }

    /** aapt's "dump badging" of an APK: its package name, label and launchable activities. */
    static String badging(File apk) throws Exception {
        return aapt("dump", "badging", apk.getPath());
    }

    /** aapt's "dump xmltree" of an APK's manifest. */
    static String manifest(File apk) throws Exception {
        return aapt("dump", "xmltree", apk.getPath(), "AndroidManifest.xml");
    }

    private static String aapt(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "aapt";
        System.arraycopy(args, 0, command, 1, args.length);
        // stderr is merged so that a failure carries aapt's own errors. The output is read in full
        // before waitFor, so a full pipe cannot stall aapt.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        return output;
    }
}
