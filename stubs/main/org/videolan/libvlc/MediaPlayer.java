/*
 * Stand-in for libVLC's MediaPlayer. It decodes nothing: it plays a Media on the main looper's
 * clock, and the Media's URI chooses what happens, so that runs and tests decide the outcome.
 *   file: URI of a missing file          EncounteredError
 *   hwfail=1 with hardware decoding       EncounteredError
 *   hang=1                                Opening, and nothing after it
 *   dur=S                                 length S seconds, EndReached at the end; without it the
 *                                         stream is live: length -1, not seekable
 *   height=H                              current video track height (1080 without it)
 *   audio=a,b / spu=x,y                   track names, listed after 'Disable' (id -1)
 *   stall=S with hardware decoding        pictures stop after S seconds of play, audio goes on
 * Otherwise play() sends Opening, Playing, ESAdded and SeekableChanged, then TimeChanged every
 * 500 ms while time runs. Events reach the listener on the main looper.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int ESAdded = 0x114;

        public final int type;

        public Event(int type) { this.type = type; }
    }

    public interface EventListener { void onEvent(Event event); }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType { SURFACE_BEST_FIT }

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean started, playing, failed;
    private long position, played, since;
    private int audioTrack = -1, spuTrack = -1, volume = 100, run;
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (!playing) return;
            settle();
            long length = getLength();
            if (length > 0 && position >= length) {
                playing = false;
                send(Event.EndReached);
                return;
            }
            send(Event.TimeChanged);
            main.postDelayed(this, 500);
        }
    };

    /**
     * The engine and its options are ignored here, while libVLC creates the native player from
     * them.
     */
    public MediaPlayer(LibVLC engine) {}

    /**
     * Nothing is attached and no picture or subtitle is drawn, unlike libVLC, which renders into
     * the layout.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

    public void detachViews() {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    /**
     * The scale is ignored here, while libVLC applies it to the rendered video.
     */
    public void setVideoScale(ScaleType type) {}

    public void setMedia(IMedia value) {
        stop();
        media = (Media) value;
        media.player = this;
        TrackDescription[] audio = getAudioTracks();
        audioTrack = audio.length > 1 ? audio[1].id : -1;
        spuTrack = -1;
    }

    public IMedia getMedia() { return media; }

    public void play() {
        if (media == null || playing || failed) return;
        if (started) {
            if (getLength() > 0 && position >= getLength()) position = 0;
            since = SystemClock.uptimeMillis();
            playing = true;
            send(Event.Playing);
            main.postDelayed(clock, 500);
            return;
        }
        Uri uri = media.uri;
        send(Event.Opening);
        boolean missing = "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists();
        if (missing || media.hardware && "1".equals(parameter("hwfail"))) {
            failed = true;
            send(Event.EncounteredError);
            return;
        }
        if ("1".equals(parameter("hang"))) return;
        started = true;
        position = played = 0;
        since = SystemClock.uptimeMillis();
        playing = true;
        send(Event.Playing);
        send(Event.ESAdded);
        send(Event.SeekableChanged);
        main.postDelayed(clock, 500);
    }

    public void pause() {
        if (!playing) return;
        settle();
        playing = false;
        send(Event.Paused);
    }

    public void stop() {
        settle();
        boolean was = started || failed;
        playing = started = failed = false;
        position = played = 0;
        run++;
        main.removeCallbacks(clock);
        if (was) send(Event.Stopped);
    }

    public void release() {
        stop();
        listener = null;
        if (media != null) media.player = null;
        media = null;
    }

    public boolean isPlaying() { return playing; }

    public boolean isSeekable() { return started && getLength() > 0; }

    public long getTime() {
        settle();
        return started ? position : -1;
    }

    public long setTime(long time) {
        if (!isSeekable()) return -1;
        settle();
        position = Math.max(0, Math.min(time, getLength()));
        return position;
    }

    public long getLength() {
        try {
            return media == null ? -1 : (long) (Double.parseDouble(parameter("dur")) * 1000);
        } catch (Exception absent) {
            return -1;
        }
    }

    /**
     * The width is always height * 16 / 9 (height 720 gives 1280) and the codec is always h264,
     * whereas libVLC reports the decoded track's own values.
     */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        if (!started) return null;
        int height = 1080;
        try { height = Integer.parseInt(parameter("height")); } catch (Exception absent) {}
        return new IMedia.VideoTrack(height * 16 / 9, height, "h264");
    }

    public TrackDescription[] getAudioTracks() { return tracks("audio"); }

    public TrackDescription[] getSpuTracks() { return tracks("spu"); }

    public int getAudioTrack() { return audioTrack; }

    public boolean setAudioTrack(int id) {
        if (!listed(getAudioTracks(), id)) return false;
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (!listed(getSpuTracks(), id)) return false;
        spuTrack = id;
        return true;
    }

    public int getVolume() { return volume; }

    /**
     * Always returns 0, whereas libVLC passes on the native call's result, which is -1 on failure.
     */
    public int setVolume(int value) {
        volume = Math.max(0, Math.min(200, value));
        return 0;
    }

    /**
     * Counts are computed from play time at fixed rates, not from decoding as in libVLC: 2000 ms
     * played gives 50 pictures and, with an audio track chosen, 96000 decoded audio; with stall=1
     * and hardware decoding the pictures stop at 25.
     */
    IMedia.Stats stats() {
        settle();
        long pictures = played;
        try {
            long stall = (long) (Double.parseDouble(parameter("stall")) * 1000);
            if (media.hardware) pictures = Math.min(pictures, stall);
        } catch (Exception absent) {}
        return new IMedia.Stats((int) (pictures * 25 / 1000), (int) (audioTrack >= 0 ? played * 48 : 0));
    }

    private void settle() {
        if (!playing) return;
        long now = SystemClock.uptimeMillis(), length = getLength();
        position += now - since;
        played += now - since;
        since = now;
        if (length > 0) position = Math.min(position, length);
    }

    private String parameter(String name) {
        try {
            return media.uri.isOpaque() ? null : media.uri.getQueryParameter(name);
        } catch (Exception none) {
            return null;
        }
    }

    private TrackDescription[] tracks(String name) {
        String value = media == null ? null : parameter(name);
        String[] names = value == null || value.isEmpty() ? new String[0] : value.split(",");
        TrackDescription[] tracks = new TrackDescription[names.length + 1];
        tracks[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < names.length; i++) tracks[i + 1] = new TrackDescription(i + 1, names[i]);
        return tracks;
    }

    private static boolean listed(TrackDescription[] tracks, int id) {
        for (TrackDescription track : tracks) if (track.id == id) return true;
        return false;
    }

    private void send(int type) {
        int current = run;
        main.post(() -> {
            if (listener != null && current == run) listener.onEvent(new Event(type));
        });
    }
}
