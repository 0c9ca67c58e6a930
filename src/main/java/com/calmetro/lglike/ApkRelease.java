/*
 * One signed release manifest and the checks on its APK. The manifest is a JSON envelope:
 * {"release": "<release JSON as text>", "signature": "<base64 SHA256withRSA over that text>"},
 * and the release names package, code, version, displayVersion, bytes, sha256, abi, minSdk and
 * url. verify refuses a bad signature (SIGNATURE), another package (PACKAGE), a missing or
 * insane field (METADATA) and a url that is not https (URL). copyAndVerify and verifyFile refuse
 * more bytes than announced (SIZE) and another SHA-256 (INTEGRITY).
 */
package com.calmetro.lglike;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

final class ApkRelease {
    final long code, bytes;
    final int minSdk;
    final String version, displayVersion, abi, url, sha256;

    private ApkRelease(JSONObject item) throws IOException {
        try {
            code = item.getLong("code"); bytes = item.getLong("bytes"); minSdk = item.getInt("minSdk");
            version = item.getString("version"); displayVersion = item.getString("displayVersion");
            abi = item.getString("abi"); url = item.getString("url"); sha256 = item.getString("sha256");
        } catch (Exception e) { throw new IOException("METADATA"); }
        if (code <= 0 || bytes <= 0 || minSdk < 1 || version.isEmpty() || displayVersion.isEmpty()
            || !abi.matches("[a-z0-9_-]{1,32}") || !sha256.matches("[a-f0-9]{64}")) throw new IOException("METADATA");
        try { URI uri = new URI(url); if (!"https".equals(uri.getScheme()) || uri.getHost() == null) throw new IOException("URL"); }
        catch (Exception e) { throw new IOException("URL"); }
    }

    static ApkRelease verify(String raw, PublicKey key, String packageName) throws IOException {
        String text; byte[] signature;
        try {
            JSONObject envelope = new JSONObject(raw);
            text = envelope.getString("release"); signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        } catch (Exception e) { throw new IOException("METADATA"); }
        try {
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(key); check.update(text.getBytes(StandardCharsets.UTF_8));
            if (!check.verify(signature)) throw new IOException("SIGNATURE");
        } catch (Exception e) { throw new IOException("SIGNATURE"); }
        JSONObject item;
        try { item = new JSONObject(text); } catch (Exception e) { throw new IOException("METADATA"); }
        if (!packageName.equals(item.optString("package"))) throw new IOException("PACKAGE");
        return new ApkRelease(item);
    }

    /**
     * The staged name that ApkUpdater.clearDownload matches: kdd-update-<code>-<sha-256 hex>.apk.
     */
    String fileName() { return "kdd-update-" + code + "-" + sha256 + ".apk"; }

    void copyAndVerify(InputStream in, File file) throws Exception {
        try (InputStream input = in; OutputStream output = new FileOutputStream(file)) { check(input, output); }
    }

    void verifyFile(File file) throws Exception {
        if (!file.isFile()) throw new IOException("NOT_READY");
        try (InputStream input = new FileInputStream(file)) { check(input, null); }
    }

    /**
     * Reads the whole stream, copying it to output when there is one: more bytes than announced
     * stop it with SIZE, another length or SHA-256 at the end is INTEGRITY.
     */
    private void check(InputStream input, OutputStream output) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
        byte[] buffer = new byte[65536]; int count;
        while ((count = input.read(buffer)) != -1) {
            if ((total += count) > bytes) throw new IOException("SIZE");
            digest.update(buffer, 0, count); if (output != null) output.write(buffer, 0, count);
        }
        if (total != bytes || !hex(digest.digest()).equals(sha256)) throw new IOException("INTEGRITY");
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 255));
        return text.toString();
    }
}
