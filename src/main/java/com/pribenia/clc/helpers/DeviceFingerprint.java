/*
 * Derives a per-device hash and uses it to sign and check a small license marker file kept in the
 * app's external files directory. getDeviceId hashes the Android ID, manufacturer, model, brand
 * and package name. signValue hashes that id plus a constant salt and the value, so a marker
 * signed on one device or package does not verify on another. writeMarker writes expiry,
 * activation and expired flag followed by a signature, and readMarker splits the file, recomputes
 * the signature from the parsed fields and returns a LicenseInfo only when it matches.
 */
package com.pribenia.clc.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import app.ui.LicenseInfo;

public class DeviceFingerprint {

    /**
     * Fixed file name inside getExternalFilesDir(null); writeMarker, readMarker and deleteMarker
     * all build the same path from it.
     */
    private static final String MARKER_NAME = ".lic_marker";
    // Constant salt used in value signatures.

    private static final String SECRET_SALT = "REPLACE_WITH_SECRET_SALT";

    /**
     * Builds androidId|manufacturer|model|brand|package and returns its SHA-256 hex, so the id
     * stays the same while these values do. A null Android ID becomes the text "null" and a lookup
     * failure becomes "unknown", so the payload always has five fields.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context ctx) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) androidId = "null";
        } catch (Exception e) {
            androidId = "unknown";
        }
        String payload = androidId + "|" +
                safe(Build.MANUFACTURER) + "|" +
                safe(Build.MODEL) + "|" +
                safe(Build.BRAND) + "|" +
                ctx.getPackageName();
        return sha256(payload);
    }

    /**
     * Maps null build fields to an empty string; plain string concatenation would otherwise insert
     * the text "null".
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits with Locale.US, e.g.
     * byte 0x0A gives "0a", for 64 characters in all. If the digest cannot be created, it returns
     * the hex of String.hashCode instead, which is at most 8 characters.
     */
    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /**
     * General value signature (not just for the marker itself).
     */
    public static String signValue(Context ctx, String value) {
        // The salt sits between the device id and the value, so changing the device fields, the
        // package name or the value changes the hash that readMarker compares exactly.
        String payload = getDeviceId(ctx) + SECRET_SALT + "|" + safe(value);
        return sha256(payload);
    }

    /**
     * Writes the expired flag as false for callers that only pass expiry and activation.
     */
    public static boolean writeMarker(Context ctx, long expiresAt, boolean activated) {
        return writeMarker(ctx, expiresAt, activated, false);
    }

    /**
     * Overwrites the marker with expiresAt|activated|expired|sig, with booleans written as 1 or 0,
     * e.g. "500|1|0|" followed by 64 hex characters. Returns false if external storage is
     * unavailable or any step throws.
     */
    public static boolean writeMarker(Context ctx, long expiresAt, boolean activated,
                                      boolean expiredFlag) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) return false;
            if (!dir.exists()) dir.mkdirs();
            File marker = new File(dir, MARKER_NAME);

            String payload = expiresAt + "|" + (activated ? 1 : 0) + "|" + (expiredFlag ? 1 : 0);
            String sig = signValue(ctx, payload);
            String content = payload + "|" + sig;

            try (FileOutputStream fos = new FileOutputStream(marker)) {
                fos.write(content.getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the marker if it exists; missing storage and delete errors are ignored, so the
     * caller gets no sign of failure.
     */
    public static void deleteMarker(Context ctx) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir != null) {
                File marker = new File(dir, MARKER_NAME);
                if (marker.exists()) marker.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns null when storage, the file, its content or its signature is missing or does not
     * match; otherwise returns a LicenseInfo built only from the verified fields.
     */
    public static LicenseInfo readMarker(Context ctx) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) return null;
            File marker = new File(dir, MARKER_NAME);
            if (!marker.exists()) return null;

            StringBuilder content = new StringBuilder();
            try (FileInputStream fis = new FileInputStream(marker)) {
                // Sizes the buffer from File.length() and reads it in one call; an empty file
                // gives n of 0 and returns null.
                byte[] buf = new byte[(int) marker.length()];
                int n = fis.read(buf);
                if (n <= 0) return null;
                content.append(new String(buf, "UTF-8"));
            }

            // trim drops a trailing newline before the split, so "500|1|0|abc\n" still gives four
            // parts and a clean signature.
            String[] parts = content.toString().trim().split("\\|");

            String payload;
            String sig;
            boolean activated;
            long expires;
            int expired = 0;

            // Only "1" counts as true. The payload is rebuilt from the parsed values, so a
            // three-part file verifies only if it was signed over expires|activated with no
            // expired field.
            if (parts.length == 3) {
                // Legacy format: expires|activated|sig
                expires = Long.parseLong(parts[0]);
                activated = "1".equals(parts[1]);
                sig = parts[2];
                payload = expires + "|" + (activated ? 1 : 0);
                String expectedSig = signValue(ctx, payload);
                if (!expectedSig.equals(sig)) return null; // forged or corrupted file
            } else if (parts.length == 4) {
                // New format: expires|activated|expired|sig
                expires = Long.parseLong(parts[0]);
                activated = "1".equals(parts[1]);
                expired = "1".equals(parts[2]) ? 1 : 0;
                sig = parts[3];
                // Rebuilds exactly the string writeMarker signs. Because parseLong normalises the
                // number, a stored "0500" is rebuilt as "500" and fails the check.
                payload = expires + "|" + (activated ? 1 : 0) + "|" + expired;
                String expectedSig = signValue(ctx, payload);
                if (!expectedSig.equals(sig)) return null;
            } else {
                // Any other field count, for example a file with an extra delimiter, is rejected.
                return null;
            }

            LicenseInfo info = new LicenseInfo();
            info.expiresAt = expires;
            info.activated = activated;
            info.expired = expired == 1;
            return info;
        } catch (Exception e) {
            // A non-numeric expiry makes parseLong throw, and that case also ends here as null.
            return null;
        }
    }
}
