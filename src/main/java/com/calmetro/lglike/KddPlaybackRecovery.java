/*
 * The caller drives these rules with its own millisecond timestamps. opened, playing, pause, seek
 * and complete mark lifecycle points. observe is polled with position and frame counters and
 * returns a Reason once startup or progress times out. fail turns a Reason into a Retry naming the
 * source, the decoder mode and the delay. pending blocks further results from observe and fail
 * until the next opened, so each failure yields one Retry. A long run of smooth progress clears
 * the failure counters.
 */
package com.calmetro.lglike;

/**
 * Recovery rules for playback: retries with growing delays, falls back to
 * software decoding, then moves to the next source. Live streams keep
 * retrying every 30 s once every source has failed instead of giving up.
 */
final class KddPlaybackRecovery {
    /**
     * observe only returns STARTUP and the three stall reasons; ERROR and LIVE_ENDED reach fail
     * straight from the caller.
     */
    enum Reason { STARTUP, STALLED, VIDEO_STALLED, AUDIO_STALLED, ERROR, LIVE_ENDED }
    /**
     * STABLE_MS is both the smooth-play window that clears failures and the fixed delay a live
     * stream waits after every source has failed.
     */
    static final long STABLE_MS = 30_000L;
    static final long STARTUP_MS = 25_000L;
    static final long STALL_MS = 18_000L;
    static final long SEEK_GRACE_MS = 8_000L;
    static final long TRACK_STALL_MS = 30_000L;
    /**
     * These are indexed by the failure count and capped at the last entry: failures 0 to 4 wait 3
     * s to 30 s, and every later failure waits 30 s.
     */
    private static final long[] DELAYS = {3_000L, 5_000L, 10_000L, 20_000L, 30_000L};
    private final int sourceCount;
    private final boolean live;
    private long openedAt;

    private int source;
    /**
     * When false, fail never moves to another source. Running out of decoder options then ends
     * playback, or for live streams retries the same source.
     */
    private boolean automaticSources = true;
    private boolean software;
    private boolean softwareOnly;
    private boolean pending;
    private boolean ended;
    private boolean paused;
    private boolean started;
    private boolean exhausted;
    private int failures;
    private int sourceFailures;
    /**
     * A value of -1 means no stability window is open.
     */
    private long stableSince = -1;
    private long graceUntil;

    private long lastProgress;
    private long lastVideoProgress;
    private long lastAudioProgress;
    /**
     * A value of -1 marks no sample yet, so the first reading after a reset only sets a baseline
     * and never counts as movement.
     */
    private long position = -1;
    private long videoFrames = -1;
    private long audioFrames = -1;
    private boolean sawVideoProgress;
    private boolean sawAudioProgress;

    KddPlaybackRecovery(int sourceCount) { this(sourceCount, false); }
    KddPlaybackRecovery(int sourceCount, boolean live) {
        if (sourceCount < 1) throw new IllegalArgumentException("No media sources");
        this.sourceCount = sourceCount;
        this.live = live;
    }

    /**
     * graceUntil is set to now here, so a fresh open gets no seek grace. Clearing pending lets the
     * next failure produce a Retry.
     */
    void opened(final long now) {
        pending = false;
        ended = false;
        started = false;
        openedAt = now;
        stableSince = -1;
        resetProgress(now);
        graceUntil = now;
    }

    void playing(final long now) {
        if (started) return;
        started = true;
        resetProgress(now);
    }

    /**
     * Resetting openedAt restarts the startup timeout if Playing has not arrived yet. Only pausing
     * drops a pending retry; resuming leaves it in place.
     */
    void pause(final boolean value, final long now) {
        paused = value;
        if (value) pending = false;
        openedAt = now;
        resetProgress(now);
        graceUntil = now + SEEK_GRACE_MS;
    }

    void seek(final long now) {
        resetProgress(now);
        graceUntil = now + SEEK_GRACE_MS;
    }

    void complete() {
        ended = true;
        pending = false;
    }

    /**
     * The failure counters and exhausted are cleared. Setting both flags to value means a true
     * value pins software decoding, and fail never switches back to hardware.
     */
    void manual(final boolean value, final long now) {
        softwareOnly = value;
        software = value;
        failures = 0;
        sourceFailures = 0;
        pending = false;
        ended = false;
        exhausted = false;
        resetProgress(now);
    }

    void automaticSources(final boolean value) { automaticSources = value; }

    void select(final int value, final boolean softwareOnly, final long now) {
        if (value < 0 || value >= sourceCount) throw new IllegalArgumentException("Invalid source");
        source = value;
        manual(softwareOnly, now);
    }

    boolean exhausted() { return exhausted; }

    /**
     * Any reset also closes the stability window, so the STABLE_MS count starts again after a
     * pause, seek or open.
     */
    private void resetProgress(final long now) {
        position = -1;
        videoFrames = -1;
        audioFrames = -1;
        lastProgress = now;
        lastVideoProgress = now;
        lastAudioProgress = now;
        sawVideoProgress = false;
        sawAudioProgress = false;
        stableSince = -1;
    }

    /**
     * A negative value, decodedVideo or renderedAudio means the caller has no reading. For
     * example, after playing(0), a position of 500 at 1000 only sets the baseline. A position of
     * 1500 at 2000 counts as movement and opens the window at 2000. If the position is still 1500
     * at 20000, then 20000 - 2000 >= 18000 and the result is STALLED.
     */
    Reason observe(
        final long now,
        final long value,
        final long decodedVideo,
        final long renderedAudio,
        final boolean requireVideo,
        final boolean requireAudio
    ) {
        if (paused || ended || pending || exhausted) return null;
        // Before Playing, the only check is the startup timeout: 25 s after opened or the last
        // pause gives STARTUP.
        if (!started) return (now - openedAt) >= STARTUP_MS ? Reason.STARTUP : null;
        boolean moved = false;
        if (value >= 0 && position >= 0 && value != position) moved = true;
        if (value >= 0) position = value;
        if (decodedVideo >= 0 && videoFrames >= 0 && decodedVideo > videoFrames) {
            moved = true;
            sawVideoProgress = true;
            lastVideoProgress = now;
        } else if (decodedVideo >= 0 && videoFrames >= 0 && decodedVideo < videoFrames) {
            sawVideoProgress = false;
            lastVideoProgress = now;
        }
        if (decodedVideo >= 0) videoFrames = decodedVideo;
        if (renderedAudio >= 0 && audioFrames >= 0 && renderedAudio > audioFrames) {
            moved = true;
            sawAudioProgress = true;
            lastAudioProgress = now;
        } else if (renderedAudio >= 0 && audioFrames >= 0 && renderedAudio < audioFrames) {
            sawAudioProgress = false;
            lastAudioProgress = now;
        }
        if (renderedAudio >= 0) audioFrames = renderedAudio;
        if (moved) {
            // A gap in progress restarts the stability window.
            if (now - lastProgress > 5_000L) stableSince = -1;
            lastProgress = now;
            if (stableSince < 0) stableSince = now;
        }
        // During grace, movement is still recorded, but every clock is held at now, so the stall
        // timers only start counting once grace ends.
        if (now < graceUntil) {
            lastProgress = now;
            lastVideoProgress = now;
            lastAudioProgress = now;
            return null;
        }
        if (now - lastProgress >= STALL_MS) return Reason.STALLED;
        // A track stall needs the track to have advanced since the last reset, so a stream that
        // never carries that track cannot trigger it.
        if (requireVideo && sawVideoProgress && now - lastVideoProgress >= TRACK_STALL_MS) {
            return Reason.VIDEO_STALLED;
        }
        if (
            requireAudio
            && sawAudioProgress
            && now - lastAudioProgress >= TRACK_STALL_MS
        ) return Reason.AUDIO_STALLED;
        // A required track idle for 18 s, less than the 30 s track-stall limit, does not fail
        // playback but holds back the counter reset below.
        boolean tracksReady = true;
        if (requireVideo && sawVideoProgress && now - lastVideoProgress >= STALL_MS) {
            tracksReady = false;
        }
        if (requireAudio && sawAudioProgress && now - lastAudioProgress >= STALL_MS) {
            tracksReady = false;
        }
        // For example, with steady movement from a window opened at 2000, the first moving sample
        // at 32000 or later clears both counters.
        if (moved && tracksReady && stableSince >= 0 && now - stableSince >= STABLE_MS) {
            failures = 0;
            sourceFailures = 0;
        }
        return null;
    }

    /**
     * Example with two sources, not live, automatic sources and hardware decoding. Failure one
     * gives (0, hardware, 3 s). Failure two switches to software: (0, software, 5 s). Failure
     * three moves on: (1, hardware, 10 s). Failure four gives (1, hardware, 20 s). Failure five
     * gives (1, software, 30 s). Failure six finds no next source, sets exhausted and returns
     * null.
     */
    Retry fail(final Reason reason) {
        if (paused || ended || pending || exhausted) return null;
        pending = true;
        // The delay uses the count from before this failure, so the first failure waits DELAYS[0].
        final int index = Math.min(failures, DELAYS.length - 1);
        final long delay = DELAYS[index];
        failures = Math.min(failures + 1, DELAYS.length);
        ++sourceFailures;
        // A video stall switches to software at once instead of waiting for the second failure on
        // this source.
        if (reason == Reason.VIDEO_STALLED && !software && !softwareOnly) {
            software = true;
        } else if (sourceFailures >= 2) {
            if (software || softwareOnly) {
                if (!automaticSources || source + 1 >= sourceCount) {
                    // A live stream never becomes exhausted. It wraps to source 0 when sources are
                    // automatic, goes back to the requested decoder mode, and waits STABLE_MS; the
                    // failures count is kept.
                    if (live) {
                        if (automaticSources) source = 0;
                        software = softwareOnly;
                        sourceFailures = 0;
                        return new Retry(source, software, STABLE_MS);
                    }
                    // This state lasts until manual or select; until then observe and fail return
                    // null.
                    exhausted = true;
                    pending = false;
                    return null;
                }
                ++source;
                software = softwareOnly;
                sourceFailures = 0;
            } else {
                software = true;
            }
        }
        return new Retry(source, software, delay);
    }

    /**
     * An immutable instruction: reconnect to source with the given decoder mode after delayMs.
     */
    static final class Retry {
        final int source;
        final boolean software;
        final long delayMs;
        Retry(final int source, final boolean software, final long delayMs) {
            this.source = source;
            this.software = software;
            this.delayMs = delayMs;
        }
    }
}
