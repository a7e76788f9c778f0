/*
 * Checks a fixed HTTPS feed for a newer build of this app and downloads the APK, accepting it only
 * after size, checksum, package, version and signing-certificate checks. connect limits requests
 * to https on the feed host, turns off redirects and requires HTTP 200. readJson and download both
 * build on connect. release checks and normalizes the feed metadata, check compares it with the
 * installed version code, and download reads the feed again and requires a match with the release
 * object from check before fetching. The verified file goes to a Saver, and the cache copy is
 * deleted afterwards.
 */
package ph.quavovel.grade3ecr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class Grade3Updater {
    private Grade3Updater() {}

    private static final String PRODUCT = "grade3-android";
    private static final String PKG = "ph.quavovel.grade3ecr";
    /**
     * Size caps for one feed response (32 KiB) and one APK download (160 MiB).
     */
    private static final int MAX_JSON_BYTES = 32 * 1024;
    private static final int MAX_APK_BYTES = 160 * 1024 * 1024;
    public static final String FEED_BASE =
        "https://app-feed.example/grade3/android";

    private static HttpURLConnection connect(String address) throws Exception {
        URL url = new URL(address);
        // Only https on the single feed host is accepted. Because redirects are turned off below,
        // a 3xx response is not followed and fails the HTTP 200 check.
        if (!"https".equals(url.getProtocol())
            || !"app-feed.example".equals(url.getHost())) {
            throw new IOException("Untrusted Grade 3 update server");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "ExampleApps-Grade3-Android-Updater/1");
        // getResponseCode sends the request, so a connection that is returned already has status
        // 200 and a body ready to read.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update server returned HTTP " + status);
        }
        return connection;
    }

    static JSONObject readJson(String path) throws Exception {
        HttpURLConnection connection = connect(FEED_BASE + path);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                // The size check runs after each chunk, so reading stops as soon as the body
                // passes 32 KiB. The body is then decoded as UTF-8 and must parse as a JSON
                // object, or JSONObject throws.
                if (output.size() > MAX_JSON_BYTES) throw new IOException("Oversized update response");
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static boolean validHash(String value) {
        // A SHA-256 digest is 32 bytes, which is 64 hex characters in either case.
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }

    private static long code(PackageInfo info) {
        // getLongVersionCode exists only from API 28; older releases fall back to the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    private static JSONObject release(JSONObject payload) throws Exception {
        // product and packageId must match exactly. versionCode and bytes are read with getInt and
        // getLong, so a missing or non-numeric value throws a JSONException.
        if (!PRODUCT.equals(payload.optString("product")) || !PKG.equals(payload.optString("packageId"))) {
            throw new IOException("Wrong product in update feed");
        }
        int versionCode = payload.getInt("versionCode");
        String version = payload.optString("version", "");
        long bytes = payload.getLong("bytes");
        String hash = payload.optString("sha256", "").toLowerCase(Locale.ROOT);
        // Only a positive code, a three-part numeric version such as 1.4.2, a size from 100,000
        // bytes up to the APK cap, and a valid hash are accepted.
        if (versionCode < 1 || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
            || bytes < 100_000 || bytes > MAX_APK_BYTES || !validHash(hash)) {
            throw new IOException("Invalid Grade 3 update metadata");
        }
        // Returns a new object with only the checked fields and the hash in lowercase, matching
        // the lowercase output of hex.
        return new JSONObject()
            .put("version", version).put("versionCode", versionCode)
            .put("bytes", bytes).put("sha256", hash)
            .put("notes", payload.optString("notes", ""));
    }

    private static long installedCode(Context context) throws Exception {
        return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    public static JSONObject check(Context context) throws Exception {
        JSONObject payload = readJson("/latest");
        long installed = installedCode(context);
        // When the feed reports nothing available, its reason (or a default) is passed on without
        // checking any release fields.
        if (!payload.optBoolean("available", false)) {
            return new JSONObject().put("available", false).put("installedVersionCode", installed)
                .put("reason", payload.optString("reason", "No Grade 3 Android update is published yet."));
        }
        JSONObject latest = release(payload);
        // A release whose code is equal to or below the installed code counts as no update.
        if (latest.getInt("versionCode") <= installed) {
            return new JSONObject().put("available", false).put("installedVersionCode", installed)
                .put("reason", "You're using the latest Grade 3 Android release.");
        }
        return new JSONObject().put("available", true).put("release", latest)
            .put("installedVersionCode", installed);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 turns negative bytes into 0 to 255, so each byte prints as exactly two
        // lowercase hex digits.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    private static byte[] signatureBytes(Signature[] signatures) throws Exception {
        // Exactly one certificate is required; zero or several throw instead of comparing a
        // subset.
        if (signatures == null || signatures.length != 1) {
            throw new IOException("Unexpected APK signing certificate count");
        }
        return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo info) throws Exception {
        // On API 28 and later, a single-signer package returns its certificate history, and
        // signatureBytes rejects a history longer than one, so a package whose signing key was
        // rotated also fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) throw new IOException("APK has no signing info");
            return info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    // The downloaded APK must be this package, the announced newer version, and signed like the installed app
    @SuppressWarnings("deprecation")
    private static void validateArchive(Context context, File file, long expectedCode) throws Exception {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        if (archive == null || !PKG.equals(archive.packageName) || !PKG.equals(installed.packageName)) {
            throw new IOException("Downloaded APK is not Grade 3 E-Class Record");
        }
        // The archive must carry exactly the code the feed announced and must still be newer than
        // the installed app.
        if (code(archive) != expectedCode || code(archive) <= code(installed)) {
            throw new IOException("Downloaded APK version does not match update feed");
        }
        // Compares the SHA-256 digests of the two single certificates with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(signatureBytes(signers(archive)), signatureBytes(signers(installed)))) {
            throw new IOException("APK signing certificate differs from installed Grade 3 app");
        }
    }

    public interface Saver {
        void save(File source, String displayName, String mimeType) throws Exception;
    }

    /**
     * checked must hold the versionCode and sha256 from check's release object. If the feed now
     * announces a different code or hash, the download is refused until the caller checks again.
     */
    public static JSONObject download(Context context, JSONObject checked, Saver saver) throws Exception {
        JSONObject payload = readJson("/latest");
        if (!payload.optBoolean("available", false)) {
            throw new IOException("No Grade 3 update is currently published");
        }
        JSONObject latest = release(payload);
        int versionCode = latest.getInt("versionCode");
        if (versionCode <= installedCode(context)) {
            throw new IOException("Current Grade 3 version is already up to date");
        }
        if (checked == null || checked.optInt("versionCode", -1) != versionCode
            || !latest.getString("sha256").equalsIgnoreCase(checked.optString("sha256"))) {
            throw new IOException("Update changed; check for updates again before downloading");
        }
        // The file is created before connecting, so the finally block can delete it on every path.
        File file = File.createTempFile("grade3_verified_update_", ".apk", context.getCacheDir());
        HttpURLConnection connection = null;
        try {
            connection = connect(FEED_BASE + "/apk?versionCode=" + versionCode);
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Reading fails as soon as the running total passes the declared size or the
                    // cap, before the extra chunk is written.
                    if (total > MAX_APK_BYTES || total > latest.getLong("bytes")) {
                        throw new IOException("APK download exceeds declared size");
                    }
                    hash.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // sync forces the bytes to disk before the package manager parses the file.
                output.getFD().sync();
            }
            // A short download also fails here: the total must equal the declared size exactly,
            // and the hex digest must equal the feed hash.
            if (total != latest.getLong("bytes") || !latest.getString("sha256").equals(hex(hash.digest()))) {
                throw new IOException("Update checksum or download size did not match; APK discarded");
            }
            validateArchive(context, file, versionCode);
            String name = "Grade3_EClass_Record_Android_v" + latest.getString("version") + "_Verified.apk";
            // saver must copy or move the file during this call, because the finally block deletes
            // the cache file afterwards.
            saver.save(file, name, "application/vnd.android.package-archive");
            return new JSONObject().put("downloaded", true).put("verified", true)
                .put("bytes", total).put("fileName", name).put("versionCode", versionCode);
        } finally {
            if (connection != null) connection.disconnect();
            // The temporary APK is removed whether the download succeeded or failed.
            if (file.exists()) file.delete();
        }
    }
}
