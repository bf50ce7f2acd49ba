/*
 * Checks a self-update before it is installed. parse turns a manifest header and one release entry
 * into a Release, and rejects bad fields or a channel mismatch. decide compares that Release with
 * the installed version and the device SDK. checkApk re-checks a downloaded package against the
 * same Release, and each failure throws Bad with a short code.
 */
package com.calteren.classroom;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

final class UpdateRules {
    static final String PACKAGE = "com.calteren.classroom";
    static final String MODERN = "modern";
    static final String ANDROID6 = "android6";
    static final String SUFFIX6 = "-api23";
    /**
     * 80 MiB is 83,886,080 bytes, and parse rejects any declared size above it.
     */
    static final long MAX_BYTES = 80L * 1024L * 1024L;
    private static final int MAX_NOTES = 2000;
    interface Fields { String text(String k); long number(String k); }
    static final class Bad extends Exception { final String code; Bad(String c){super(c);code=c;} }
    enum Decision { UPDATE, CURRENT, INCOMPATIBLE }
    static final class Release {
        long versionCode, size; int minSdk, targetSdk;
        String versionName, url, sha256, cert, notes;
    }
    static final class Apk {
        String packageName; long versionCode; String versionName;
        int minSdk = -1, targetSdk; Set<String> certs = new HashSet<>();
    }
    /**
     * A name like "2.1-api23" selects android6, while null or any other name selects modern.
     */
    static String channel(String v) { return v != null && v.endsWith(SUFFIX6) ? ANDROID6 : MODERN; }
    /**
     * Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
     */
    private static boolean hex64(String s) { return s.matches("[0-9a-f]{64}"); }
    /**
     * Any URI syntax error gives false rather than an exception.
     */
    private static boolean httpsUrl(String s) {
        try { URI u = new URI(s);
            return "https".equals(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null
                && u.getPath() != null && u.getPath().endsWith(".apk");
        } catch (Exception ignored) { return false; }
    }
    // The release's channel suffix must match the channel the app was installed from.
    static Release parse(Fields header, Fields entry, String installChannel) throws Bad {
        if (header.number("schema") != 1 || !PACKAGE.equals(header.text("packageId")) || entry == null)
            throw new Bad("manifest");
        Release r = new Release();
        r.versionCode = entry.number("versionCode"); r.size = entry.number("sizeBytes");
        r.minSdk = (int) entry.number("minSdk"); r.targetSdk = (int) entry.number("targetSdk");
        r.versionName = entry.text("versionName"); r.url = entry.text("url");
        r.sha256 = entry.text("sha256"); r.cert = entry.text("certSha256"); r.notes = entry.text("notes");
        boolean suffixed = r.versionName.endsWith(SUFFIX6);
        // A suffixed name passes only for the android6 channel, and an unsuffixed name passes for
        // any other channel, including null.
        if (r.versionCode <= 0 || r.versionName.isEmpty() || r.minSdk <= 0
            || r.targetSdk < r.minSdk || r.size <= 0 || r.size > MAX_BYTES
            || !httpsUrl(r.url) || !hex64(r.sha256) || !hex64(r.cert)
            || r.notes.length() > MAX_NOTES || suffixed != ANDROID6.equals(installChannel))
            throw new Bad("manifest");
        return r;
    }
    static Decision decide(long installed, Release r, int sdk) {
        // A release that is not newer is CURRENT even when its minSdk is above the device's SDK.
        return r.versionCode <= installed ? Decision.CURRENT
            : r.minSdk > sdk ? Decision.INCOMPATIBLE : Decision.UPDATE;
    }
    static void checkApk(Release r, Apk p, String sha, long size, long installed,
                         Set<String> installedCerts, int sdk) throws Bad {
        // Size and hash come first, so a bad download fails with "size" or "sha256" even when p is
        // null.
        if (size != r.size) throw new Bad("size");
        if (!r.sha256.equals(sha)) throw new Bad("sha256");
        if (p == null) throw new Bad("apk");
        if (!PACKAGE.equals(p.packageName)) throw new Bad("package");
        if (p.versionCode != r.versionCode || p.versionCode <= installed)
            throw new Bad("version");
        if (p.versionName == null || p.versionName.endsWith(SUFFIX6)
            != r.versionName.endsWith(SUFFIX6)) throw new Bad("channel");
        // When p.minSdk is unknown (0 or the default -1), only the release's minSdk is checked
        // against the device.
        if ((p.minSdk > 0 && (p.minSdk > sdk || p.minSdk != r.minSdk))
            || r.minSdk > sdk || p.targetSdk != r.targetSdk) throw new Bad("sdk");
        // Signing certificates must be identical to the installed app's and include the announced one.
        if (p.certs.isEmpty() || !p.certs.equals(installedCerts) || !p.certs.contains(r.cert))
            throw new Bad("cert");
    }
    static String installScheme(int sdk) { return sdk >= 24 ? "content" : "file"; }
    static boolean needsInstallPermission(int sdk, boolean granted) {
        // Below SDK 26, granted is ignored.
        return sdk >= 26 && !granted;
    }
    private UpdateRules() {}
}
