package com.telratro.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WazzChecker {

    private static final String LOG_TAG = "WazzChecker";

    /**
     * SHA-256 fingerprint (upper-case hex) of the publisher's release certificate. It is not part
     * of this project, so no signature matches it here.
     */
    private static final String RELEASE_FINGERPRINT = "";

    /**
     * True unless one of the app's signing certificates is the publisher's release certificate.
     */
    public static boolean isWrongAppSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // Each certificate is hashed with a digest of its own.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest)
                        hex.append(String.format("%02X", b));
                    if (hex.toString().equals(RELEASE_FINGERPRINT))
                        return false;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "Failed to check signature: " + e.getMessage());
        }
        // Reached when nothing matched, when there were no signatures, or when the lookup failed.
        // All three count as a wrong signature.
        return true;
    }
}
