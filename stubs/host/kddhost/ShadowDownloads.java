/*
 * Stand-in for the system's download service (Robolectric records requests but transfers nothing,
 * and openDownloadedFile has no provider): a Robolectric shadow that really transfers each
 * request's URI to its destination on a thread of its own, reports bytes, total and status as it
 * goes, and opens the finished file. Registered for every run in robolectric.properties.
 */
package kddhost;

import android.app.DownloadManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {
    private static final Map<Long, Thread> transfers = new ConcurrentHashMap<>();

    @Implementation
    @Override protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        shadow.setStatus(DownloadManager.STATUS_PENDING);
        Thread transfer = new Thread(() -> transfer(shadow), "KddDownload-" + id);
        transfers.put(id, transfer);
        transfer.start();
        return id;
    }

    private static void transfer(ShadowRequest request) {
        File file = destination(request);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // Any status other than 200, or any error during the copy, fails the download at once
            // in this stub; the platform DownloadManager instead pauses and retries after network
            // errors.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            request.setTotalSize(connection.getContentLengthLong());
            request.setStatus(DownloadManager.STATUS_RUNNING);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("removed");
                    out.write(buffer, 0, count);
                    request.setBytesSoFar(total += count);
                }
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            file.delete();
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }

    @Implementation
    @Override protected int remove(long... ids) {
        for (long id : ids) {
            Thread transfer = transfers.remove(id);
            if (transfer != null) transfer.interrupt();
            DownloadManager.Request request = getRequest(id);
            if (request != null) destination(Shadow.extract(request)).delete();
        }
        return super.remove(ids);
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        DownloadManager.Request request = getRequest(id);
        if (request == null) throw new FileNotFoundException("download " + id);
        return ParcelFileDescriptor.open(destination(Shadow.extract(request)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static File destination(ShadowRequest request) { return new File(request.getDestination().getPath()); }
}
