/*
 * Stand-in for the app's update feed server (it cannot be had here): an HTTPS server on the JDK's
 * own classes, with the certificate of updates.example from feed/feed-tls.p12. Given a release
 * APK, its version code and name, it computes the APK's size and SHA-256, builds the release
 * manifest (see ApkRelease), signs it with the release key feed/release-signing.pem, and serves it
 * at ApkUpdater.FEED's path, and the APK at the manifest's url. Runs and tests reach it through
 * -Djdk.net.hosts.file=feed/hosts (updates.example is 127.0.0.1) and the trust store
 * feed/trust.p12.
 */
package kddhost;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class KddFeedServer implements AutoCloseable {
    public static final File FOLDER = new File(System.getProperty("kdd.feed", "stubs/host/kddhost/feed"));
    public static final String PATH = "/player-updates/android/";
    private final HttpsServer server;
    /** The manifest and the APK bytes served; a test may replace either. */
    public volatile byte[] manifest, apk;

    public KddFeedServer(File apkFile, long code, String version, int port) throws Exception {
        apk = Files.readAllBytes(apkFile.toPath());
        String url = "https://updates.example" + (port == 443 ? "" : ":" + port) + PATH + "kdd-player-" + code + ".apk";
        JSONObject release = new JSONObject().put("package", "com.calmetro.lglike").put("code", code).put("version", version)
            .put("displayVersion", version).put("bytes", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
            .put("abi", "universal").put("minSdk", 24).put("url", url);
        manifest = sign(release.toString()).getBytes(StandardCharsets.UTF_8);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(FOLDER, "feed-tls.p12"))) { keys.load(in, "kddfeed".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "kddfeed".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            byte[] body = name.equals("apk.json") ? manifest : url.endsWith("/" + name) ? apk : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    /** The signed envelope of a release text, as ApkRelease.verify reads it. */
    public static String sign(String release) throws Exception {
        String pem = new String(Files.readAllBytes(new File(FOLDER, "release-signing.pem").toPath()), StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
            Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""))));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(release.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("release", release).put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString();
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 255));
        return text.toString();
    }

    @Override public void close() { server.stop(0); }
}
