/*
 * Keeps one process-wide updater that fetches a signed release manifest, downloads the matching
 * APK through the system DownloadManager, verifies it and hands the verified file back for
 * installation. check() runs the fetch on a single worker thread, download() enqueues the
 * transfer, and status() polls DownloadManager on every call, which is what moves a finished
 * download into verification. All mutable state is guarded by the instance monitor, and epoch lets
 * background work started before a cancel() or download() discard its result. The verified
 * manifest and the pending job id are persisted in SharedPreferences, so a restart resumes with
 * the same release and download.
 */
package com.calmetro.lglike;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class ApkUpdater {
    static final String FEED = "https://updates.example/player-updates/android/apk.json";
    private static ApkUpdater instance;
    private final Context app;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    private final File directory;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PublicKey key;
    private final PackageInfo installed;
    private final boolean universalInstalled;
    /**
     * Last verified manifest; stays null when nothing was stored or the stored text no longer
     * verifies.
     */
    private ApkRelease release;
    /**
     * One of idle, checking, available, current, incompatible, downloading, waiting, verifying,
     * ready or error, reported as-is by status().
     */
    private String phase = "idle";
    private String error = "";
    /**
     * -1 means no DownloadManager job is owned; any other value is also kept in preferences under
     * "downloadId".
     */
    private long downloadId = -1;
    private long received;
    private boolean busy;
    private boolean ready;
    /**
     * Incremented by check(), download() and cancel(); worker tasks capture it and only publish
     * state or clear busy while it is unchanged.
     */
    private long epoch;

    /**
     * Holds the application context, so the singleton never keeps an Activity alive.
     */
    static synchronized ApkUpdater get(Context context) {
        if (instance == null) instance = new ApkUpdater(context.getApplicationContext());
        return instance;
    }

    /**
     * Records the installed signers and whether the installed APK carries native code for several
     * ABIs, loads the PEM key from assets unless one is passed in, then restores the cached
     * manifest. A cached manifest that fails verification leaves release null, which is never
     * eligible, so preferences and staged files are wiped. Any failure becomes
     * IllegalStateException, so get() throws instead of returning a partly built updater.
     */
    ApkUpdater(Context context, PublicKey publicKey) {
        app = context; prefs = context.getSharedPreferences("kdd-apk-updates", Context.MODE_PRIVATE);
        downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        directory = new File(context.getFilesDir(), "apk-updates");
        try {
            installed = app.getPackageManager().getPackageInfo(app.getPackageName(), signatureFlags());
            universalInstalled = hasMultipleAbis(installed.applicationInfo == null ? null : installed.applicationInfo.sourceDir);
            byte[] pem; try (InputStream in = app.getAssets().open("apk-update-public.pem")) { pem = readBounded(in, 16_384); }
            // Strips the BEGIN/END marker lines and all whitespace, leaving only the base64 body
            // for the X.509 key spec.
            String encoded = new String(pem, StandardCharsets.UTF_8).replaceAll("-----[^-]+-----|\\s", "");
            if (publicKey == null) {
                publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)));
            }
            key = publicKey;
            String stored = prefs.getString("release", "");
            if (!stored.isEmpty()) {
                try { release = ApkRelease.verify(stored, key, app.getPackageName()); }
                catch (Exception staleCache) { release = null; }
                downloadId = prefs.getLong("downloadId", -1);
                if (!eligible(release)) { clearDownload(); prefs.edit().clear().commit(); release = null; }
                else phase = "available";
            }
        } catch (Exception e) { throw new IllegalStateException("APK updater initialization failed", e); }
    }

    private ApkUpdater(Context context) {
        this(context, null);
    }

    /**
     * Returns true as soon as lib/<abi>/<name>.so entries name two different ABI folders:
     * lib/arm64-v8a/a.so plus lib/armeabi-v7a/a.so gives true, while entries in one folder only
     * give false. Deeper paths are skipped and an unreadable archive counts as single-ABI.
     */
    static boolean hasMultipleAbis(String sourcePath) {
        if (sourcePath == null) return false;
        Set<String> abis = new HashSet<>();
        try (ZipFile apk = new ZipFile(sourcePath)) {
            for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                if (!name.startsWith("lib/") || !name.endsWith(".so")) continue;
                String[] parts = name.split("/");
                if (parts.length == 3) abis.add(parts[1]);
                if (abis.size() > 1) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * Eligible means the device meets minSdk and either the version code is higher, or code and
     * version name equal the installed build while the installed APK is multi-ABI and the release
     * targets one ABI. Example: installed code 40 and multi-ABI, release code 40 with abi
     * arm64-v8a gives true; the same release with abi universal gives false.
     */
    boolean eligible(ApkRelease item) {
        if (item == null || item.minSdk > Build.VERSION.SDK_INT) return false;
        long current = versionCode(installed);
        return item.code > current || (item.code == current && item.version.equals(installed.versionName)
            && universalInstalled && !"universal".equals(item.abi));
    }
    static int signatureFlags() {
        // Legacy flag requested on every API level so item.signatures is filled where signingInfo
        // does not exist.
        return PackageManager.GET_SIGNATURES | (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
    }
    static long versionCode(PackageInfo item) {
        return Build.VERSION.SDK_INT >= 28
            ? item.getLongVersionCode() : item.versionCode;
    }
    /**
     * Throws IOException("SIZE") as soon as the running total would pass limit, so an oversized
     * body is refused before it is fully buffered.
     */
    private static byte[] readBounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
        while ((count=in.read(buffer)) != -1) {
            if (output.size()+count > limit) throw new IOException("SIZE");
            output.write(buffer,0,count);
        }
        return output.toByteArray();
    }
    private String fetchManifest() throws Exception {
        // Redirects are not followed, so any non-200 answer, a 3xx included, fails with NETWORK;
        // the connection is disconnected on every path.
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED).openConnection();
        connection.setConnectTimeout(12000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("User-Agent", "KDD-APK-Updater/1");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("NETWORK");
            try (InputStream in = connection.getInputStream()) { return new String(readBounded(in, 32_768), StandardCharsets.UTF_8); }
        } finally { connection.disconnect(); }
    }
    synchronized void dismissNotice() {
        // The flag is keyed by version code and ABI, so a newer or different release shows its
        // notice again.
        if (release != null) prefs.edit().putBoolean("notice_" + release.code + "_" + release.abi,true).apply();
    }
    synchronized JSONObject status() throws Exception {
        // Polling here means each status query also advances a running download or starts
        // verification of a finished one.
        pollDownload();
        return new JSONObject().put("phase", phase).put("error", error)
            .put("noticeDismissed", release != null
                && prefs.getBoolean("notice_" + release.code + "_" + release.abi, false))
            .put("installedVersion", "2.2.39".equals(installed.versionName) ? "1.0.21"
                : "2.2.30".equals(installed.versionName) ? "1.0.12"
                : "2.2.25".equals(installed.versionName) ? "1.0.7"
                : "2.2.24".equals(installed.versionName) ? "1.0.6"
                : "2.2.23".equals(installed.versionName) ? "1.0.5"
                : "2.2.19".equals(installed.versionName) ? "1.0.1"
                : "2.2.14".equals(installed.versionName) || "2.2.17".equals(installed.versionName)
                ? "1.0.0" : installed.versionName)
            .put("installedCode", versionCode(installed))
            .put("version", release == null ? "" : release.displayVersion).put("versionCode", release == null ? 0 : release.code)
            .put("bytes", release == null ? 0 : release.bytes).put("received", received).put("available", eligible(release))
            .put("optimized", release != null && release.code == versionCode(installed)
                && eligible(release)).put("abi", release == null ? "" : release.abi)
            .put("lastCheck", prefs.getLong("lastCheck", 0)).put("ready", ready)
            .put("canCancel", downloadId != -1 || ready || "verifying".equals(phase))
            .put("canInstall", (Build.VERSION.SDK_INT < 26 || app.getPackageManager().canRequestPackageInstalls()));
    }
    /**
     * Ignored while another check, a download or a staged file is pending. The manifest is
     * verified before anything is stored, and the raw text is committed synchronously so a failed
     * write surfaces as STORAGE rather than being lost.
     */
    synchronized void check() {
        if (busy || downloadId != -1 || ready) return;
        busy = true; error = ""; phase = "checking"; long taskEpoch=++epoch;
        worker.execute(() -> {
            try {
                String raw = fetchManifest(); ApkRelease checked = ApkRelease.verify(raw, key, app.getPackageName());
                synchronized (ApkUpdater.this) {
                    // A cancel() since the fetch started bumped epoch; returning here keeps its
                    // result from overwriting the reset state.
                    if (epoch != taskEpoch) return;
                    if (!prefs.edit().putString("release", raw).putLong("lastCheck", System.currentTimeMillis()).commit())
                        throw new IOException("STORAGE");
                    release = checked;
                    phase = checked.minSdk > Build.VERSION.SDK_INT ? "incompatible"
                        : eligible(checked) ? "available" : "current";
                }
            } catch (Exception e) {
                // Timeouts and name-resolution failures become NETWORK; every other message is
                // passed through safeError.
                fail(taskEpoch, e instanceof SocketTimeoutException || e instanceof UnknownHostException
                    ? "NETWORK" : safeError(e));
            } finally { synchronized(ApkUpdater.this) { if (epoch == taskEpoch) busy = false; } }
        });
    }
    synchronized void download() throws Exception {
        if (busy || ready || downloadId != -1) return;
        // Throws NO_RELEASE when release is null or not eligible, so the dereferences below never
        // see null.
        if (!eligible(release) || release.minSdk > Build.VERSION.SDK_INT) throw new IOException("NO_RELEASE");
        File publicDirectory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (publicDirectory == null || downloads == null) throw new IOException("DOWNLOAD_SERVICE");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("STORAGE");
        long reserve = 64L*1024*1024;
        // The private directory needs room for the temporary copy and the final file, the download
        // destination for one copy, each plus 64 MiB: a 100 MiB release needs 264 MiB and 164 MiB
        // free.
        if (directory.getUsableSpace() < release.bytes*2L + reserve || publicDirectory.getUsableSpace() < release.bytes + reserve)
            throw new IOException("SPACE");
        // Clears any earlier job and staged APKs first; the random name keeps the new transfer
        // from reusing a leftover partial file.
        clearDownload(); String temporaryName = "kdd-staging-" + UUID.randomUUID() + ".bin";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url)).setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, temporaryName)
            .setTitle("KDD Player " + release.displayVersion).setDescription("Mise à jour de l’application")
            .setMimeType("application/octet-stream").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setAllowedOverRoaming(false);
        long id = downloads.enqueue(request);
        // The id is committed before it is adopted in memory; if the write fails the job is
        // removed so no download runs without a record.
        if (!prefs.edit().putLong("downloadId", id).commit()) { downloads.remove(id); throw new IOException("STORAGE"); }
        // Bumping epoch drops the result of any check still running on the worker.
        downloadId = id; received = 0; phase = "downloading"; error = ""; epoch++;
    }
    private synchronized void pollDownload() {
        if (release == null || busy || ready) return;
        // A final-named file already present, for example from before a restart, is re-verified
        // directly without asking DownloadManager.
        if (new File(directory, release.fileName()).isFile()) { queueVerification(false); return; }
        if (downloadId == -1) return;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) { clearDownload(); phase = "error"; error = "DOWNLOAD_LOST"; return; }
            received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Any byte count above the manifest's size aborts the job as INTEGRITY before the
            // download completes.
            if (received > release.bytes || total > release.bytes) { clearDownload(); phase = "error"; error = "INTEGRITY"; return; }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) queueVerification(true);
            else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                clearDownload(); phase = "error"; error = reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "SPACE" : "NETWORK";
            } else phase = status == DownloadManager.STATUS_PAUSED ? "waiting" : "downloading";
        } catch (Exception e) { phase = "error"; error = "DOWNLOAD_SERVICE"; }
    }
    /**
     * Marks busy and captures epoch, release and job id under the lock, then on the worker either
     * copies the downloaded file into a .tmp that copyAndVerify checks before it is renamed to the
     * final name, or re-checks an existing final file. Success releases the DownloadManager job
     * and sets ready; failure clears every staged APK. The .tmp is deleted on every path.
     */
    private void queueVerification(boolean fromDownloadManager) {
        synchronized(this){busy=true;phase="verifying"; long taskEpoch=epoch; ApkRelease current=release; long downloadedId=downloadId;
        worker.execute(() -> {
            File temporary = new File(directory, current.fileName() + ".tmp"); File target = new File(directory, current.fileName());
            try {
                if (fromDownloadManager) {
                    ParcelFileDescriptor descriptor = downloads.openDownloadedFile(downloadedId);
                    if (descriptor == null) throw new IOException("DOWNLOAD_LOST");
                    current.copyAndVerify(new ParcelFileDescriptor.AutoCloseInputStream(descriptor), temporary);
                    validateArchive(temporary, current);
                    // Renaming under the lock after the epoch check keeps a cancelled verification
                    // from publishing a final file.
                    synchronized(this){if(epoch!=taskEpoch)return;if(!temporary.renameTo(target))throw new IOException("STORAGE");}
                } else { current.verifyFile(target); validateArchive(target, current); }
                synchronized(this){if(epoch!=taskEpoch)return;if(downloadId!=-1)downloads.remove(downloadId);downloadId=-1;
                    prefs.edit().remove("downloadId").commit();ready=true;received=current.bytes;phase="ready";error="";}
            } catch (Exception e) { synchronized(ApkUpdater.this){if(epoch==taskEpoch){clearDownload();fail(taskEpoch,safeError(e));}}
            } finally { temporary.delete(); synchronized(this){if(epoch==taskEpoch)busy=false;} }
        });
        }
    }
    /**
     * Hex SHA-256 of each signer certificate; a missing or empty list throws SIGNER, so two empty
     * sets can never compare equal.
     */
    static Set<String> signers(PackageInfo item) throws Exception {
        Signature[] values = Build.VERSION.SDK_INT >= 28 && item.signingInfo != null
            ? item.signingInfo.getApkContentsSigners() : item.signatures;
        if (values == null || values.length == 0) throw new IOException("SIGNER");
        Set<String> result = new HashSet<>();
        for (Signature value : values)
            result.add(ApkRelease.hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())));
        return result;
    }
    /**
     * The archive must have the same package name, the manifest's exact version code and name,
     * still be eligible, and carry exactly the installed app's signer set.
     */
    void validateArchive(File file, ApkRelease expected) throws Exception {
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(
            file.getAbsolutePath(), signatureFlags());
        if (archive == null || !app.getPackageName().equals(archive.packageName)
            || versionCode(archive) != expected.code
            || !expected.version.equals(archive.versionName) || !eligible(expected))
            throw new IOException("PACKAGE");
        if (!signers(archive).equals(signers(installed))) throw new IOException("SIGNER");
    }
    /**
     * Verifies the file again at hand-off because it may have changed on disk since it was marked
     * ready; on failure the staged state is cleared, the error is recorded and the exception is
     * rethrown.
     */
    synchronized File installationFile() throws Exception {
        if (!ready || release == null) throw new IOException("NOT_READY"); File file=new File(directory, release.fileName());
        try { release.verifyFile(file); validateArchive(file, release); return file; }
        catch (Exception e) { clearDownload(); phase="error"; error=safeError(e); throw e; }
    }
    /**
     * Bumping epoch makes in-flight worker tasks drop their results and leave busy alone.
     */
    synchronized void cancel() { ++epoch;busy=false;clearDownload();error="";phase=release==null?"idle":"available"; }
    private synchronized void clearDownload() {
        ready=false; received=0; if(downloadId!=-1&&downloads!=null)try{downloads.remove(downloadId);}catch(Exception ignored){}
        downloadId=-1; prefs.edit().remove("downloadId").commit(); File[] files=directory.listFiles();
        // Only files matching the staged APK pattern, with or without .tmp, are deleted; other
        // contents of the directory are kept.
        if(files!=null)for(File file:files)if(file.getName().matches("kdd-update-[0-9]+-[a-f0-9]{64}\\.apk(\\.tmp)?"))file.delete();
    }
    /**
     * Ignored when epoch has moved on, so a stale failure never replaces newer state.
     */
    private synchronized void fail(long taskEpoch,String code){if(epoch==taskEpoch){phase="error";error=code;}}
    /**
     * Messages outside this fixed list, null included, become UPDATE_FAILED, so status() never
     * exposes arbitrary exception text.
     */
    static String safeError(Exception e){String m=e.getMessage();return Arrays.asList("NETWORK","STORAGE","SPACE","SIGNATURE","PACKAGE","SIGNER","INTEGRITY","SIZE","METADATA","URL","DOWNLOAD_LOST","DOWNLOAD_SERVICE","NOT_READY","NO_RELEASE").contains(m)?m:"UPDATE_FAILED";}
}
