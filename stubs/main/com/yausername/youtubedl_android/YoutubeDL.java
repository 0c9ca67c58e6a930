/*
 * Stand-in for youtubedl-android (its AAR runs a native Python that cannot load here): the
 * members that TubeExtractor calls, with the library's signatures. Each request is handed on to
 * Debian's yt-dlp as a process (system property kdd.ytdlp names another executable). YouTube
 * cannot be reached from here: when the system property kdd.tube.info names a folder, a
 * www.youtube.com watch URL is replaced by --load-info-json <folder>/<id>.info.json, and yt-dlp
 * does its real format selection on that document offline. Destroying a request's process
 * cancels it.
 */
package com.yausername.youtubedl_android;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YoutubeDL {
    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private final Map<String, Process> running = new ConcurrentHashMap<>();

    public static YoutubeDL getInstance() { return INSTANCE; }

    public void init(Context context) throws YoutubeDLException {}

    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId) throws YoutubeDLException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("kdd.ytdlp", "yt-dlp"));
        command.addAll(request.options);
        Uri url = Uri.parse(request.url);
        String folder = System.getProperty("kdd.tube.info");
        if (folder != null && "www.youtube.com".equals(url.getHost()) && "/watch".equals(url.getPath())) {
            command.add("--load-info-json");
            command.add(new File(folder, url.getQueryParameter("v") + ".info.json").getPath());
        } else command.add(request.url);
        Process process;
        try { process = new ProcessBuilder(command).start(); }
        catch (Exception e) { throw new YoutubeDLException(e.getMessage()); }
        if (processId != null) running.put(processId, process);
        try {
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errors = new Thread(() -> copy(process.getErrorStream(), err));
            errors.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            int code = process.waitFor();
            errors.join();
            if (processId != null && running.remove(processId) == null) throw new CanceledException();
            String error = err.toString(StandardCharsets.UTF_8);
            if (code != 0) throw new YoutubeDLException(error.trim());
            return new YoutubeDLResponse(out.toString(StandardCharsets.UTF_8));
        } finally {
            if (processId != null) running.remove(processId);
        }
    }

    public boolean destroyProcessById(String processId) {
        Process process = running.remove(processId);
        if (process == null) return false;
        process.destroy();
        return true;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (InputStream input = in) { input.transferTo(out); } catch (Exception ignored) {}
    }

    public static class CanceledException extends YoutubeDLException {
        public CanceledException() { super("canceled"); }
    }
}
