/*
 * Plays a preview stream with LibVLC in a native view laid over a WebView, placed by rectangles
 * the page supplies, and reports its state to the page through JavaScript calls. open tears down
 * any earlier preview, creates the engine, connects to the first source and starts a one-second
 * tick on the main looper. The tick enforces the deadline, feeds the watch clock and the recovery
 * rules, and emits progress. Failures go through recover, which asks KddPlaybackRecovery for the
 * next source, decoder mode and delay. A generation counter lets callbacks and delayed reconnects
 * belonging to a released player be ignored.
 */
package com.calmetro.lglike;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

class KddTvPreview {
    private final Activity activity;
    private final FrameLayout root;
    private final WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (engine == null) return;
            final long now = SystemClock.elapsedRealtime();
            // The deadline is checked before anything else, so an expired preview emits expired
            // once and is fully torn down.
            if (now >= expiry) {
                emit("expired");
                stop();
                return;
            }
            if (player != null) {
                final long value = player.getTime();
                // Frames are passed as -1, so the clock judges movement by position alone, and
                // time counts only after the Playing event.
                watch.sample(now, value, -1, started && player.isPlaying());
                // With no frame counters and no required tracks, only STARTUP and STALLED can come
                // back.
                final KddPlaybackRecovery.Reason reason = recovery.observe(
                    now, value, -1, -1, false, false
                );
                if (reason != null) recover(reason);
                else if (started) emit("progress");
            }
            // It reschedules only if the engine still exists, because recover or stop may have run
            // during this pass.
            if (engine != null) handler.postDelayed(this, 1_000);
        }
    };

    private LibVLC engine;
    private MediaPlayer player;
    private VLCVideoLayout surface;
    private JSONArray sources;
    private int source;
    private long expiry;
    private boolean software;
    private String id;
    private String audio;
    private String session;
    private String day;
    private KddPlaybackRecovery recovery;
    private KddWatchClock watch;
    private boolean started;
    /**
     * Incremented on every release; listeners and delayed reconnects compare it against the value
     * they captured.
     */
    private int generation;

    KddTvPreview(final Activity activity, final FrameLayout root, final WebView web) {
        this.activity = activity;
        this.root = root;
        this.web = web;
    }

    /**
     * The deadline is compared against SystemClock.elapsedRealtime. nextSources must not be empty,
     * or the recovery constructor throws out of open. Each open gets a new session id, day string,
     * watch clock and recovery state.
     */
    void open(final JSONObject request, final JSONArray nextSources, final long deadline) {
        stop();
        sources = nextSources;
        expiry = deadline;
        id = request.optString("previewId");
        audio = request.optString("audio", "fr");
        session = UUID.randomUUID().toString();
        day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        watch = new KddWatchClock();
        recovery = new KddPlaybackRecovery(sources.length());
        source = 0;
        software = false;
        // The surface is attached before the engine is created, so it already exists for stop to
        // remove if engine creation fails.
        attachSurface(request.optJSONObject("rect"));
        try {
            engine = new LibVLC(activity, new ArrayList<>(Arrays.asList(
                "--network-caching=1500", "--no-video-title-show", "--quiet"
            )));
            connect();
            handler.post(tick);
        } catch (Exception exception) {
            emit("error");
            stop();
        }
    }

    void attachSurface(final JSONObject bounds) {
        surface = new VLCVideoLayout(activity);
        surface.setBackgroundColor(0xff000000);
        surface.setFocusable(false);
        surface.setFocusableInTouchMode(false);
        surface.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Tapping the video asks the page to go fullscreen, calling the global function only if
        // the page defines it.
        surface.setOnClickListener(value -> web.evaluateJavascript(
            "window.KddNativePreviewFullscreen&&KddNativePreviewFullscreen()", null
        ));
        // It starts at 1×1 pixels and is then sized by bounds.
        root.addView(surface, new FrameLayout.LayoutParams(1, 1));
        bounds(bounds);
    }

    /**
     * The rectangle is in page units, with viewport giving the page width, so scale is WebView
     * pixels per page unit. For example, a 1920 px WebView with viewport 960 gives scale 2: left
     * 100 and width 400 become a margin of 200 and a width of 800, capped at 1920 - 200. A hidden,
     * unmeasured or empty result hides the surface.
     */
    void bounds(final JSONObject rectangle) {
        if (surface == null) return;
        if (rectangle == null || rectangle.optBoolean("hidden")) {
            surface.setVisibility(View.GONE);
            return;
        }
        final double viewport = rectangle.optDouble("viewport", 0);
        if (viewport <= 0 || web.getWidth() <= 0) {
            surface.setVisibility(View.GONE);
            return;
        }
        final double scale = web.getWidth() / viewport;
        final int left = Math.max(0, (int) Math.round(rectangle.optDouble("left") * scale));
        final int top = Math.max(0, (int) Math.round(rectangle.optDouble("top") * scale));
        final int width = Math.min(web.getWidth() - left, (int) Math.round(
            rectangle.optDouble("width") * scale
        ));
        final int height = Math.min(web.getHeight() - top, (int) Math.round(
            rectangle.optDouble("height") * scale
        ));
        if (width <= 0 || height <= 0) {
            surface.setVisibility(View.GONE);
            return;
        }
        final FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        layout.leftMargin = left;
        layout.topMargin = top;
        surface.setLayoutParams(layout);
        surface.setVisibility(View.VISIBLE);
    }

    /**
     * The generation rises even with no player, which cancels queued reconnects. The listener is
     * cleared before stop so the old player cannot feed events back.
     */
    private void releasePlayer() {
        ++generation;
        final MediaPlayer old = player;
        player = null;
        if (old == null) return;
        old.setEventListener(null);
        try { old.stop(); } catch (Exception ignored) {}
        try { old.detachViews(); } catch (Exception ignored) {}
        old.release();
    }

    /**
     * Releasing first means every connect starts from a new player; past the deadline it tears
     * everything down instead.
     */
    private void connect() {
        releasePlayer();
        if (engine == null || SystemClock.elapsedRealtime() >= expiry) {
            stop();
            return;
        }
        // Captured after the release, so only this player's events pass the check in the listener.
        final int active = generation;
        started = false;
        watch.interrupted();
        recovery.opened(SystemClock.elapsedRealtime());
        emit("connecting");
        try {
            player = new MediaPlayer(engine);
            player.attachViews(surface, null, true, false);
            player.setEventListener(event -> {
                if (active != generation || player == null) return;
                if (event.type == MediaPlayer.Event.Playing) {
                    started = true;
                    recovery.playing(SystemClock.elapsedRealtime());
                    emit("playing");
                } else if (event.type == MediaPlayer.Event.EncounteredError) {
                    recover(KddPlaybackRecovery.Reason.ERROR);
                } else if (event.type == MediaPlayer.Event.EndReached) {
                    recover(KddPlaybackRecovery.Reason.LIVE_ENDED);
                }
            });
            // The media handle is released in finally, so the local reference is dropped even if
            // an option or setMedia throws.
            final Media media = new Media(
                engine, Uri.parse(sources.getString(source))
            );
            try {
                // Hardware decoding is used unless the recovery rules asked for software.
                media.setHWDecoderEnabled(!software, false);
                media.addOption(":network-caching=1500");
                media.addOption(":http-user-agent=KDD-Player/2.1");
                media.addOption(":audio-language=" + audio);
                player.setMedia(media);
            } finally {
                media.release();
            }
            player.play();
        } catch (Exception exception) {
            // Failing to build or start the player goes through the same recovery path as a
            // runtime error.
            recover(KddPlaybackRecovery.Reason.ERROR);
        }
    }

    /**
     * With a null Retry and exhausted set, a final error is emitted and the player released. Any
     * other null is ignored, because a retry is already pending or playback is paused or ended.
     * error is emitted before release, so its position still comes from the failing player.
     */
    private void recover(final KddPlaybackRecovery.Reason reason) {
        final KddPlaybackRecovery.Retry retry = recovery.fail(reason);
        if (retry == null) {
            if (recovery.exhausted()) {
                emit("error");
                releasePlayer();
                watch.interrupted();
            }
            return;
        }
        emit("error");
        releasePlayer();
        watch.interrupted();
        source = retry.source;
        software = retry.software;
        // The reconnect runs only if nothing released or stopped the player during the delay.
        final int expected = generation;
        handler.postDelayed(() -> {
            if (engine != null && expected == generation) connect();
        }, retry.delayMs);
    }

    /**
     * The JSON object is inserted as a JavaScript literal. Any exception is swallowed, so
     * reporting never breaks playback. watchedSeconds is truncated to whole seconds.
     */
    private void emit(final String state) {
        try {
            final JSONObject event = new JSONObject()
                .put("id", id)
                .put("state", state)
                .put("position", player == null ? 0 : Math.max(0, player.getTime()))
                .put("session", session)
                .put("day", day)
                .put("watchedSeconds", watch != null ? watch.watchedMs() / 1_000L : 0L);
            web.evaluateJavascript(
                "window.KddNativePreviewEvent&&KddNativePreviewEvent(" + event + ")",
                null
            );
        } catch (Exception ignored) {}
    }

    /**
     * Can be called repeatedly. Clearing the handler queue drops both the tick and any delayed
     * reconnect before the player and engine are released.
     */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (engine != null) {
            engine.release();
            engine = null;
        }
        if (surface != null) {
            root.removeView(surface);
            surface = null;
        }
        day = null;
        session = null;
        audio = null;
        id = null;
        sources = null;
        recovery = null;
        watch = null;
        started = false;
        expiry = 0;
    }
}
