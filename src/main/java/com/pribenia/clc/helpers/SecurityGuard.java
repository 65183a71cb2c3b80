/*
 * Offers two separate checks that never throw, leaving the caller to set the policy.
 * isLikelyTampered looks for a fixed list of su binary paths. isSignatureValid hashes the APK
 * signing certificates and compares them with a stored SHA-256 fingerprint. The signature check
 * passes on debuggable builds and whenever signing data cannot be read, so it returns false only
 * after it has read certificates and none of them matched.
 */
package com.pribenia.clc.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;

public class SecurityGuard {

    // ── Release signature (64-char SHA-256) ───────────────────────
    private static final String EXPECTED_SHA256 =
            ("6C23 50B9 9423 7C98 F564 34DE B6F5 B683" +
                    " 9D78 F3D6 18B6 7533 B732 4CE1 4011 1FF1").replace(" ", "");

    /**
     * Returns true if a common root binary is present.
     * Does not throw — the caller decides the policy.
     */
    public static boolean isLikelyTampered(Context ctx) {
        try {
            // 1. Root indicators
            String[] bins = {
                    "/system/app/Superuser.apk",
                    "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su",
                    "/system/sd/xbin/su", "/system/bin/.ext/.su"
            };
            // Stops at the first path that exists; any exception ends the scan and the method
            // reports false.
            for (String p : bins) if (new File(p).exists()) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Verifies the signature only.
     */
    public static boolean isSignatureValid(Context ctx) {
        // Debuggable builds always pass.
        if ((ctx.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        try {
            PackageManager pm  = ctx.getPackageManager();
            String pkg = ctx.getPackageName();

            Signature[] sigs;
            // On Android P and later it reads SigningInfo: with several signers it checks the
            // current signers, otherwise the rotation history, so any certificate in that lineage
            // can match. Earlier versions use the GET_SIGNATURES list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo == null) return true;
                sigs = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory();
            } else {
                sigs = pm.getPackageInfo(pkg,
                        PackageManager.GET_SIGNATURES).signatures;
            }
            if (sigs == null) return true;   // unknown — do not block

            // digest() resets md, so each certificate is hashed on its own. The hash is printed as
            // uppercase hex and compared, ignoring case, with the space-stripped fingerprint; one
            // match is enough.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                byte[] hash = md.digest(s.toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : hash) sb.append(String.format("%02X", b));
                if (EXPECTED_SHA256.equalsIgnoreCase(sb.toString())) return true;
            }
            return false;   // signature mismatch
        } catch (Exception e) {
            return true;   // exception — do not block
        }
    }
}
