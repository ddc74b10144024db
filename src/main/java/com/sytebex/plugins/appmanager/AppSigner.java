package com.sytebex.plugins.appmanager;

import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * A utility class for handling the APK signing process.
 * It manages the creation and retrieval of a cryptographic key pair within the AndroidKeyStore
 * and uses it to sign APK files with the APKSig library.
 */
public class AppSigner {

    private static final String TAG = "CustomLog.AppSigner";
    /**
     * The alias names one persistent keystore entry; every signed APK shares this key, so renaming
     * it would create a new key and signatures would stop matching earlier installs.
     */
    private static final String KEY_ALIAS = "LeanbackShortcutKey";

    /**
     * Digitally signs an APK file using a key retrieved from or generated in the AndroidKeyStore.
     *
     * This method will automatically create a new key pair if one doesn't already exist
     * under the predefined alias. It then uses this key to sign the input APK and save the
     * result to the specified output file.
     *
     * <p><b>Warning:</b> This is a blocking I/O operation and must be called on a background thread.</p>
     *
     * @param inputApk  The APK file to be signed. Must exist and not be empty.
     * @param outputApk The destination path for the signed APK.
     * @throws Exception if any error occurs, such as being called on the main thread,
     * an invalid input file, or a failure in the signing process.
     */
    public static void signApk(File inputApk, File outputApk) throws Exception {
        // Keystore access and APK rewriting both block; the check refuses to run on the UI thread
        // instead of only warning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("SIGNING APK ON MAIN THREAD WILL CAUSE ANR.");
        }
        if (inputApk == null || !inputApk.exists() || inputApk.length() == 0) {
            throw new IOException("INVALID INPUT APK FILE.");
        }
        if (outputApk == null) {
            throw new IllegalArgumentException("OUTPUT APK FILE CANNOT BE NULL.");
        }

        PluginLogger.d(TAG, "Starting APK signing process using AndroidKeyStore + APKSig..");

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore takes no stream or password; load(null) only initializes it.
            keyStore.load(null);

            // The key pair is generated once and reused on later calls, so the signing identity
            // stays stable across runs.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                PluginLogger.d(TAG, "Generating new signing key pair in AndroidKeyStore..");
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                keyPairGenerator.initialize(
                        new KeyGenParameterSpec.Builder(
                                KEY_ALIAS,
                                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                                .setCertificateSubject(new X500Principal("CN=LeanbackShortcut"))
                                .setCertificateSerialNumber(BigInteger.ONE)
                                .build()
                );
                keyPairGenerator.generateKeyPair();
            }

            KeyStore.PrivateKeyEntry privateKeyEntry =
                    (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

            if (privateKeyEntry == null) {
                throw new Exception("PRIVATE KEY ENTRY IS NULL.");
            }

            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            X509Certificate certificate = (X509Certificate) privateKeyEntry.getCertificate();

            if (privateKey == null || certificate == null) {
                throw new Exception("FAILED TO RETRIEVE GENERATED KEY OR CERTIFICATE FROM ANDROIDKEYSTORE.");
            }

            ApkSigner.SignerConfig signerConfig = new ApkSigner.SignerConfig.Builder(
                    "leanback_shortcut", privateKey, Collections.singletonList(certificate))
                    .build();
            List<ApkSigner.SignerConfig> signerConfigs = new ArrayList<>();
            signerConfigs.add(signerConfig);

            ApkSigner apkSigner = new ApkSigner.Builder(signerConfigs)
                    .setInputApk(inputApk)
                    .setOutputApk(outputApk)
                    .setV1SigningEnabled(true)
                    .setV2SigningEnabled(true)
                    .build();

            apkSigner.sign();
            PluginLogger.d(TAG, "Xprot0x signed successfully using AndroidKeyStore credential");

        } catch (Exception e) {
            PluginLogger.e(TAG, "An error occurred while signing the APK", e);
            // The error is logged and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }
}
