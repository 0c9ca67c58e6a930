/*
 * Plays one video full-screen in an embedded libVLC player and hands a result back to the caller
 * when it stops. The flow is onCreate, then open, which runs TubeExtractor on a background thread,
 * then startMedia on the UI thread, which builds a MediaPlayer for the returned TubeMedia. A
 * generation counter is shared by all of these steps, so results and player events from an earlier
 * open are dropped. A one-second tick updates the clock and seek bar, resumes a saved position,
 * restarts in software decoding when playback stalls, and ends with a fallback result after 25
 * seconds without progress. done and onDestroy set closing, which stops every later callback from
 * acting.
 */
package com.calmetro.lglike;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class TubeNativeActivity extends Activity {

    /**
     * Every callback that touches views or the player is posted here, so all of this state is only
     * changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so extractions queue one after another rather than overlapping; onDestroy
     * interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private FrameLayout frame;
    private VLCVideoLayout surface;
    private FrameLayout controls;
    private TubeControl play;
    private SeekBar seek;
    private TextView title;
    private TextView time;
    private TextView quality;
    private TextView status;
    private ImageButton back;
    private LibVLC engine;
    private MediaPlayer player;
    private TubeExtractor extractor;
    private TubeMedia media;
    private String videoId;
    /**
     * Times in milliseconds. resume is a seek target still waiting to be applied (0 means none).
     * lastPosition is the last known playback time. lastProgress and opened are elapsedRealtime
     * stamps read by the timeout check in tick. lastHistorySave throttles history writes.
     */
    private long resume, lastPosition, lastProgress, opened, lastHistorySave;
    /**
     * generation is bumped by open, done and onDestroy, and async work compares its captured token
     * against it. height is the maximum quality passed to the extractor.
     */
    private int generation, height = 1080, accent = 0xffffd75a;
    /**
     * cinema means the controls are hidden. backgroundPaused is set between onPause and onResume
     * and keeps the timeout and stall checks from firing while the activity is not visible.
     */
    private boolean dragging, cinema, closing, userPaused, backgroundPaused,
            loading = true, software;
    private final TubeVideoWatchdog videoWatchdog = new TubeVideoWatchdog();
    private Runnable removeBack;

    /**
     * Hides the controls only while video is actually playing and the user is not dragging, so a
     * paused or loading screen keeps its buttons. Focus moves to the frame so the next D-pad key
     * can bring them back.
     */
    private final Runnable hideControls = () -> {
        if (!loading && !userPaused && !dragging && !isFinishing()) {
            cinema = true;
            controls.setVisibility(View.GONE);
            frame.requestFocus();
        }
    };
    /**
     * Repeats every second until closing. The watchdog, timeout, clock and seek bar are all driven
     * from here, not from player events.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closing) {
                return;
            }
            if (player != null && media != null) {
                long position = player.getTime();
                long duration = player.getLength();
                long now = SystemClock.elapsedRealtime();
                IMedia.VideoTrack track = player.getCurrentVideoTrack();
                // Progress counts only once the pending resume seek has been applied and a video
                // track exists. A player that reports a changing time without pictures therefore
                // still trips the 25-second timeout.
                if (resume == 0L && position >= 0L && position != lastPosition
                        && track != null) {
                    lastProgress = now;
                    lastPosition = position;
                }
                // A deliberate pause or a background pause keeps refreshing the stamp, so resuming
                // after a long pause is not treated as a stall.
                if (userPaused || backgroundPaused) {
                    lastProgress = now;
                }
                // A recovery restart already reset the timers, so the rest of this tick is
                // skipped.
                if (recoverVideo(now, position)) {
                    ui.postDelayed(this, 1_000L);
                    return;
                }
                // Two timeouts. Loading longer than 25 s after startMedia, or no new position for
                // 25 s while not user-paused, both end with a fallback result.
                if (!backgroundPaused
                        && ((loading && now - opened > 25_000L)
                        || (!userPaused && now - lastProgress > 25_000L))) {
                    done(true, "playback-timeout");
                    return;
                }
                time.setText(media.live ? "DIRECT" : clock(lastPosition)
                        + " / " + clock(duration));
                seek.setEnabled(!media.live && !loading && player.isSeekable());
                if (!dragging && duration > 0L) {
                    // The seek bar runs from 0 to 1000. Example: lastPosition 150000 of a 600000
                    // ms video gives 150000*1000/600000 = 250.
                    seek.setProgress((int) (lastPosition * 1_000L / duration));
                }
                // Debug builds write a playback snapshot for inspection.
                if ((getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && track != null) {
                    proof(track, position, duration);
                }
            }
            ui.postDelayed(this, 1_000L);
        }
    };

    /**
     * Rounds to the nearest pixel. At density 2.0, dp(16) is 16*2.0+0.5 = 32.5, which truncates to
     * 32.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView text(String value, int size) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(0xffffffff);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    private TubeControl control(String icon, String label, Runnable action) {
        return new TubeControl(this, icon, label, accent, action);
    }

    /**
     * MATCH_PARENT and WRAP_CONTENT, which are negative, pass through unchanged. Only positive
     * values are converted from dp.
     */
    private FrameLayout.LayoutParams box(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(
                width < 0 ? width : dp(width), height < 0 ? height : dp(height),
                gravity);
    }

    /**
     * Builds the overlay on top of the video: a bottom gradient panel with title, seek bar and a
     * row of time, quality, volume and settings, plus a centered rewind/play/forward cluster. It
     * must run after frame exists and after accent is final, because the colors are read here.
     */
    private void createControls() {
        boolean tv = KddDeviceLayout.isTv(this);
        int side = tv ? 32 : 16;
        controls = new FrameLayout(this);
        frame.addView(controls, box(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.BOTTOM);
        bottom.setPadding(dp(side), dp(34), dp(side), dp(tv ? 16 : 8));
        bottom.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00000000, 0xb8000000, 0xec000000}));
        controls.addView(bottom, box(MATCH_PARENT, 158, Gravity.BOTTOM));

        title = text("", tv ? 22 : 18);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        bottom.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(34)));

        seek = new SeekBar(this);
        // A 1000-step scale. seekToProgress and tick both convert with the same per-mille factor.
        seek.setMax(1000);
        seek.setPadding(0, 0, 0, 0);
        seek.setContentDescription("Position dans la vidéo");
        GradientDrawable seekTrack = new GradientDrawable();
        seekTrack.setColor(0x66ffffff);
        seekTrack.setCornerRadius(dp(2));
        GradientDrawable seekProgress = new GradientDrawable();
        seekProgress.setColor(accent);
        seekProgress.setCornerRadius(dp(2));
        LayerDrawable progress = new LayerDrawable(new Drawable[] {
                seekTrack, new ClipDrawable(seekProgress, Gravity.LEFT,
                ClipDrawable.HORIZONTAL)});
        // These ids let SeekBar find the track and the clipped progress layer inside the custom
        // LayerDrawable.
        progress.setId(0, android.R.id.background);
        progress.setId(1, android.R.id.progress);
        for (int i = 0; i < 2; i++) {
            progress.setLayerHeight(i, dp(3));
            progress.setLayerGravity(i, Gravity.CENTER_VERTICAL);
        }
        seek.setProgressDrawable(progress);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(accent);
        thumb.setSize(dp(10), dp(10));
        seek.setThumb(thumb);
        seek.setThumbOffset(0);
        bottom.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(24)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Key presses change progress without a drag and seek at once. A touch drag seeks
                // only once, on release, through onStopTrackingTouch.
                if (fromUser && !dragging) {
                    seekToProgress(value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                seekToProgress(bar.getProgress());
                scheduleHide();
            }
        });

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
        time = text("0:00 / —", 13);
        row.addView(time, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        quality = text("1080p ▾", 13);
        quality.setGravity(Gravity.CENTER);
        quality.setFocusable(true);
        quality.setClickable(true);
        quality.setOnClickListener(value -> chooseQuality());
        quality.setOnFocusChangeListener((value, focused) -> {
            quality.setTextColor(focused ? accent : 0xffffffff);
            quality.setBackgroundColor(focused ? 0x55333333 : 0x00000000);
        });
        row.addView(quality, new LinearLayout.LayoutParams(dp(76), MATCH_PARENT));
        row.addView(control("volume", "Volume", this::volume),
                new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout.LayoutParams settingsSize =
                new LinearLayout.LayoutParams(dp(38), dp(38));
        settingsSize.leftMargin = dp(14);
        row.addView(control("settings", "Réglages", this::options), settingsSize);

        LinearLayout center = new LinearLayout(this);
        center.setGravity(Gravity.CENTER);
        controls.addView(center, box(WRAP_CONTENT, 86, Gravity.CENTER));
        center.addView(control("rewind", "Reculer de 10 secondes",
                () -> jump(-10_000L)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        play = control("play", "Pause", this::toggle);
        LinearLayout.LayoutParams playSize =
                new LinearLayout.LayoutParams(dp(72), dp(72));
        playSize.leftMargin = playSize.rightMargin = dp(28);
        center.addView(play, playSize);
        center.addView(control("forward", "Avancer de 10 secondes",
                () -> jump(10_000L)), new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * The intent must carry a valid videoId, or the activity finishes at once. The optional
     * position is clamped to zero or more, and a saved instance state overrides both position and
     * chosen height.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        KddDeviceLayout.apply(this);
        removeBack = TubeBack.install(this, this::onBackPressed);
        videoId = getIntent().getStringExtra("videoId");
        if (!TubeMedia.validId(videoId)) {
            finish();
            return;
        }
        // Set before createControls, so the seek bar, thumb and focus colors use this value rather
        // than the field default.
        accent = 0xffff0033;
        resume = Math.max(0L, getIntent().getLongExtra("position", 0L));
        if (saved != null) {
            resume = saved.getLong("position", resume);
            height = saved.getInt("height", 1080);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TubeChrome.immersive(this);

        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xff000000);
        frame.setFocusable(true);
        frame.setFocusableInTouchMode(true);
        setContentView(frame);

        surface = new VLCVideoLayout(this);
        frame.addView(surface,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        status = text("Préparation de la vidéo…", 18);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0xff000000);
        // Covers the video with an opaque message until the Playing event hides it.
        frame.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        createControls();
        // The on-screen back button returns straight to the caller with returnHome, without the
        // fallback extras that done sets.
        back = TubeChrome.back(this, () -> {
            setResult(RESULT_OK, new Intent().putExtra("returnHome", true));
            finish();
        });
        frame.addView(back, TubeChrome.backPosition(this));
        frame.setOnClickListener(value -> fullscreen());
        back.setOnLongClickListener(value -> {
            options();
            return true;
        });

        ArrayList<String> options = new ArrayList<>(Arrays.asList(
                "--network-caching=2500", "--no-video-title-show", "--quiet"));
        // The engine is created once per activity and shared by every MediaPlayer that startMedia
        // builds. It is released last in onDestroy.
        engine = new LibVLC(this, options);
        open(resume);
        // Starts the one-second loop, which keeps reposting itself until closing.
        ui.post(tick);
        play.requestFocus();
    }

    /**
     * Starts a fresh extraction for the current videoId and height and resumes at position. The
     * new token makes any earlier extraction result or player event stale. Each open resets
     * software decoding to off, so a quality change retries hardware decoding.
     */
    private void open(long position) {
        int token = ++generation;
        loading = true;
        lastPosition = position;
        resume = position;
        software = false;
        quality.setEnabled(false);
        controls.setVisibility(View.GONE);
        frame.requestFocus();
        status.setText("Préparation de la vidéo…");
        status.setVisibility(View.VISIBLE);
        // Cancels the earlier extractor and releases the old player before the new request, so
        // only one stream is alive at a time.
        if (extractor != null) {
            extractor.cancel();
        }
        releasePlayer();
        TubeExtractor current = extractor = new TubeExtractor(this);
        worker.execute(() -> {
            try {
                // Runs on the worker thread. The result and any failure are posted back to the UI
                // thread, and both are ignored there if the activity is closing or another open
                // has started.
                TubeMedia ready = current.extract(videoId, height);
                ui.post(() -> {
                    if (closing || token != generation) {
                        return;
                    }
                    media = ready;
                    title.setText(media.title);
                    quality.setText(media.height + "p ▾");
                    quality.setEnabled(true);
                    startMedia(token);
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (closing || token != generation) {
                        return;
                    }
                    // Only a failure whose message is exactly account-required keeps that reason.
                    // Every other exception is reported as direct-unavailable.
                    done(true, "account-required".equals(failure.getMessage())
                            ? "account-required" : "direct-unavailable");
                });
            }
        });
    }

    /**
     * Builds and starts a MediaPlayer for the current media. It is used by open and again, with
     * the same token, by both software-decoding retries, so events from the replacement player are
     * still accepted.
     */
    private void startMedia(int token) {
        releasePlayer();
        player = new MediaPlayer(engine);
        player.attachViews(surface, null, true, false);
        player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        player.setEventListener(event -> {
            if (closing || token != generation || player == null) {
                return;
            }
            // The player starts even when the user or the system has paused, so it is paused again
            // here once playback begins. The pending resume seek is attempted at this point too.
            if (event.type == MediaPlayer.Event.Playing) {
                loading = false;
                status.setVisibility(View.GONE);
                controls.setVisibility(cinema ? View.GONE : View.VISIBLE);
                if (!cinema) {
                    play.requestFocus();
                }
                applyResume();
                play.setText(userPaused ? "Lecture" : "Pause");
                if (userPaused || backgroundPaused) {
                    player.pause();
                } else {
                    scheduleHide();
                }
            }
            // Seeking can fail before the stream is seekable, so the resume is retried on these
            // events until setTime succeeds.
            if (event.type == MediaPlayer.Event.SeekableChanged
                    || event.type == MediaPlayer.Event.TimeChanged) {
                applyResume();
            }
            // At most one history write per ten seconds of playback events.
            if (event.type == MediaPlayer.Event.TimeChanged
                    && SystemClock.elapsedRealtime() - lastHistorySave > 10_000L) {
                lastHistorySave = SystemClock.elapsedRealtime();
                recordHistory();
            }
            if (event.type == MediaPlayer.Event.EncounteredError) {
                // First failure retries with software decoding.
                if (!software) {
                    software = true;
                    // Restarts at the last known position instead of the original resume point.
                    resume = lastPosition;
                    startMedia(token);
                } else {
                    done(true, "playback-error");
                }
            }
            if (event.type == MediaPlayer.Event.EndReached) {
                play.setText("Rejouer");
                userPaused = true;
            }
        });
        // The local Media reference is released in finally once it is handed to the player,
        // including when setting options throws.
        Media vlcMedia = new Media(engine, Uri.parse(media.video));
        try {
            vlcMedia.setHWDecoderEnabled(!software, false);
            vlcMedia.addOption(":network-caching=2500");
            if (!media.userAgent.isEmpty()) {
                vlcMedia.addOption(":http-user-agent=" + media.userAgent);
            }
            if (!media.referer.isEmpty()) {
                vlcMedia.addOption(":http-referrer=" + media.referer);
            }
            // A separate audio stream, when the extractor returns one, is attached as an audio
            // slave of the video.
            if (media.audio != null) {
                vlcMedia.addSlave(new IMedia.Slave(IMedia.Slave.Type.Audio, 4,
                        media.audio));
            }
            player.setMedia(vlcMedia);
        } finally {
            vlcMedia.release();
        }
        // Volume comes from this activity's private preferences as last set in the volume dialog,
        // or 100 by default.
        player.setVolume(getPreferences(MODE_PRIVATE).getInt("volume", 100));
        // Both timeout clocks restart here, and the watchdog counters are cleared, so a restart
        // gets a full 25 s.
        opened = lastProgress = SystemClock.elapsedRealtime();
        videoWatchdog.reset();
        player.play();
    }

    /**
     * Skipped while loading and during the first two seconds. Times are stored in seconds as
     * doubles, so 95500 ms becomes 95.5.
     */
    private void recordHistory() {
        if (player == null || media == null || loading || player.getTime() <= 2_000L) {
            return;
        }
        TubeHistory.record(this, videoId, media.title,
                player.getTime() / 1000.0, player.getLength() / 1000.0);
    }

    /**
     * History is written first, while the player still reports its time. The listener is removed
     * before stop, so stop does not trigger this activity's event handling, and release runs even
     * if stop or detach throws.
     */
    private void releasePlayer() {
        recordHistory();
        if (player == null) {
            return;
        }
        player.setEventListener(null);
        try {
            player.stop();
            player.detachViews();
        } finally {
            player.release();
            player = null;
        }
    }

    /**
     * Applies the pending resume once the player is seekable, then clears it only when setTime
     * succeeds. Live streams jump to 0. Otherwise the target stays 2 s before the known end:
     * resume 299500 with durationMs 300000 gives 298000. When durationMs is 2000 or less, resume
     * is used as is.
     */
    private void applyResume() {
        if (player == null || media == null || resume <= 0L || !player.isSeekable()) {
            return;
        }
        long target = media.live ? 0L : Math.min(resume, media.durationMs > 2_000L
                ? media.durationMs - 2_000L : resume);
        if (player.setTime(target) >= 0L) {
            lastPosition = target;
            resume = 0L;
            lastProgress = SystemClock.elapsedRealtime();
        }
    }

    private void chooseQuality() {
        new AlertDialog.Builder(this).setTitle("Qualité maximale")
                .setItems(new String[] {"720p", "1080p", "4K · 2160p"}, (value, index) -> {
                    // The list index maps to the height passed to the extractor. Reopening at
                    // position() keeps the viewer's place.
                    height = new int[] {720, 1080, 2160}[index];
                    open(position());
                }).show();
    }

    /**
     * A pending resume wins over the player clock. Otherwise the larger of lastPosition and the
     * player time is used, so a just-issued seek is not lost to a stale getTime.
     */
    private long position() {
        return resume > 0L ? resume : player != null
                ? Math.max(lastPosition, Math.max(0L, player.getTime())) : lastPosition;
    }

    /**
     * Ignored until the first Playing event. Pausing cancels auto-hide so the controls stay up.
     * Resuming refreshes lastProgress so the stall timer starts fresh.
     */
    private void toggle() {
        if (player == null || loading) {
            return;
        }
        if (player.isPlaying()) {
            userPaused = true;
            player.pause();
            play.setText("Lecture");
            ui.removeCallbacks(hideControls);
        } else {
            userPaused = false;
            player.play();
            play.setText("Pause");
            lastProgress = SystemClock.elapsedRealtime();
            scheduleHide();
        }
    }

    private void jump(long offset) {
        if (player == null || !player.isSeekable() || media.live) {
            return;
        }
        // Clamped to between 0 and 500 ms before the end. From 5000 ms, jumping back 10000 gives
        // max(0, -5000) = 0.
        long target = Math.max(0L, Math.min(player.getTime() + offset,
                Math.max(0L, player.getLength() - 500L)));
        player.setTime(target);
        lastPosition = target;
        lastProgress = SystemClock.elapsedRealtime();
    }

    private void seekToProgress(int value) {
        if (player == null || !player.isSeekable() || media == null || media.live) {
            return;
        }
        // Converts per-mille to milliseconds. Value 250 on a 600000 ms video seeks to 150000.
        long target = player.getLength() * value / 1_000L;
        player.setTime(target);
        lastPosition = target;
        lastProgress = SystemClock.elapsedRealtime();
    }

    /**
     * Changes apply live to the player and are saved right away, so the next startMedia starts at
     * the same level.
     */
    private void volume() {
        SeekBar audio = new SeekBar(this);
        audio.setMax(100);
        audio.setProgress(player != null ? player.getVolume() : 100);
        audio.setPadding(dp(20), dp(12), dp(20), dp(12));
        audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) {
                    if (player != null) {
                        player.setVolume(value);
                    }
                    getPreferences(MODE_PRIVATE).edit().putInt("volume", value).apply();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        new AlertDialog.Builder(this).setTitle("Volume TUBE").setView(audio)
                .setPositiveButton("Fermer", null).show();
    }

    /**
     * Restarts the 4.5-second auto-hide timer. Nothing is scheduled while the controls are already
     * hidden.
     */
    private void scheduleHide() {
        ui.removeCallbacks(hideControls);
        if (!cinema) {
            ui.postDelayed(hideControls, 4_500L);
        }
    }

    /**
     * Toggles between hidden and visible controls. Showing them gives focus to the play button and
     * starts the auto-hide timer.
     */
    private void fullscreen() {
        cinema = !cinema;
        controls.setVisibility(cinema ? View.GONE : View.VISIBLE);
        if (cinema) {
            frame.requestFocus();
        } else {
            play.requestFocus();
            scheduleHide();
        }
    }

    /**
     * Auto-hide is cancelled while the dialog is open and rescheduled when it is dismissed.
     */
    private void options() {
        ui.removeCallbacks(hideControls);
        new AlertDialog.Builder(this).setTitle("Lecture TUBE")
                .setItems(new String[] {"Qualité vidéo", "Volume", "Lire dans YouTube",
                        "Masquer les commandes"}, (value, index) -> {
                    if (index == 0) {
                        chooseQuality();
                    } else if (index == 1) {
                        volume();
                    } else if (index == 2) {
                        // Ends with fallback requested and no reason, just as the failure paths
                        // do.
                        done(true, null);
                    } else {
                        // Forces cinema off so the toggle that follows always hides the controls.
                        cinema = false;
                        fullscreen();
                    }
                }).setOnDismissListener(value -> scheduleHide()).show();
    }

    /**
     * Any touch restarts the auto-hide delay. The event still reaches the views as usual.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scheduleHide();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                options();
                return true;
            }
            scheduleHide();
            // While hidden, any key in the D-pad range from up through center only reveals the
            // controls and is consumed, so it does not also move focus or activate a button.
            if (cinema && event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP
                    && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_CENTER) {
                fullscreen();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Re-applies immersive mode when focus returns, for example after a dialog closes. Auto-hide
     * is paused while focus is elsewhere.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            TubeChrome.immersive(this);
            scheduleHide();
        } else {
            ui.removeCallbacks(hideControls);
        }
    }

    /**
     * Uses hours only when needed. 3725000 ms becomes 1:02:05 and 65000 ms becomes 1:05. Negative
     * input shows 0:00.
     */
    private static String clock(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1_000L);
        return seconds >= 3_600L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600L,
                (seconds / 60L) % 60L, seconds % 60L)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Checks the watchdog only during active playback. Any other state resets it, so paused time
     * never counts as a stall. The media reference from getMedia is released in finally, and
     * missing stats skip the check. A return value of true means a restart or done has already
     * happened.
     */
    private boolean recoverVideo(long now, long position) {
        if (player == null || loading || userPaused || backgroundPaused
                || !player.isPlaying()) {
            videoWatchdog.reset();
            return false;
        }
        IMedia media = player.getMedia();
        IMedia.Stats stats;
        try {
            stats = media == null ? null : media.getStats();
        } finally {
            if (media != null) {
                media.release();
            }
        }
        if (stats == null) {
            return false;
        }
        if (videoWatchdog.stalled(now, stats.displayedPictures,
                stats.decodedAudio, true)) {
            // A stalled picture first falls back to software decoding.
            if (!software) {
                software = true;
                resume = Math.max(0L, position);
                startMedia(generation);
            } else {
                done(true, "video-stalled");
            }
            return true;
        }
        return false;
    }

    /**
     * Writes a JSON snapshot of the track size, position and decoder counters to a private file,
     * replacing it every tick. The counters stay -1 when stats are unavailable, and every
     * exception is swallowed so the snapshot never disturbs playback.
     */
    private void proof(IMedia.VideoTrack track, long position, long duration) {
        try {
            IMedia media = player.getMedia();
            long pictures = -1;
            long audio = -1;
            try {
                IMedia.Stats stats = media == null ? null : media.getStats();
                if (stats != null) {
                    pictures = stats.displayedPictures;
                    audio = stats.decodedAudio;
                }
            } finally {
                if (media != null) {
                    media.release();
                }
            }
            JSONObject proof = new JSONObject()
                    .put("videoId", videoId)
                    .put("width", track.width)
                    .put("height", track.height)
                    .put("positionMs", position)
                    .put("durationMs", duration)
                    .put("playing", player.isPlaying())
                    .put("decodedAudio", audio)
                    .put("displayedFrames", pictures)
                    .put("selectedHeight", height)
                    .put("software", software);
            try (FileOutputStream output = openFileOutput(
                    "tube-playback-proof.json", MODE_PRIVATE)) {
                output.write(proof.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs only once, because closing is checked first. The position is read before the state
     * changes. Bumping generation and cancelling the extractor discard pending results, and the
     * caller receives fallback, position and reason.
     */
    private void done(boolean fallback, String reason) {
        if (closing) {
            return;
        }
        long position = position();
        closing = true;
        generation++;
        if (extractor != null) {
            extractor.cancel();
        }
        setResult(RESULT_OK, new Intent().putExtra("fallback", fallback)
                .putExtra("position", position).putExtra("reason", reason));
        finish();
    }

    /**
     * Back first reveals hidden controls. A second back closes the activity without a fallback.
     */
    @Override public void onBackPressed() {
        if (cinema) {
            fullscreen();
        } else {
            done(false, null);
        }
    }

    /**
     * Media play/pause and space toggle playback. Rewind and fast-forward jump 10 s, as the
     * on-screen buttons do.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            toggle();
            return true;
        }
        if (cinema && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            fullscreen();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            jump(-10_000L);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            jump(10_000L);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reapplies best-fit scaling so the picture is fitted again after a rotation or resize.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (player != null) {
            player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        }
    }

    /**
     * Stores position() so a pending resume survives recreation, and stores height so the same
     * quality is requested again.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putLong("position", position());
        state.putInt("height", height);
        super.onSaveInstanceState(state);
    }

    @Override protected void onPause() {
        backgroundPaused = true;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        super.onPause();
    }

    /**
     * Restarts playback unless the user paused it. The progress stamp is reset so the 25-second
     * timeout does not fire on return.
     */
    @Override protected void onResume() {
        super.onResume();
        backgroundPaused = false;
        if (player != null && !userPaused) {
            player.play();
        }
        lastProgress = SystemClock.elapsedRealtime();
    }

    /**
     * Sets closing and bumps generation first, so queued posts and player events do nothing. It
     * then removes callbacks, stops the extractor and worker, and releases the player before the
     * shared engine.
     */
    @Override protected void onDestroy() {
        closing = true;
        generation++;
        if (removeBack != null) {
            removeBack.run();
        }
        ui.removeCallbacksAndMessages(null);
        if (extractor != null) {
            extractor.cancel();
        }
        worker.shutdownNow();
        releasePlayer();
        if (engine != null) {
            engine.release();
        }
        super.onDestroy();
    }
}
