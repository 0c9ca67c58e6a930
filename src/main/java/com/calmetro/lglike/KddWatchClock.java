/*
 * Adds up watched time from periodic samples, counting each gap only while playing and while the
 * position or frame counter rose. interrupted makes the next sample a new baseline.
 */
package com.calmetro.lglike;

final class KddWatchClock {
    private long watched;
    private long lastAt = -1;
    private long lastPosition = -1;
    private long lastFrames = -1;

    long sample(
        final long at,
        final long position,
        final long frames,
        final boolean playing
    ) {
        final long elapsed = lastAt < 0 ? 0 : at - lastAt;
        final boolean moved = frames >= 0 && lastFrames >= 0
            ? frames > lastFrames
            : position > lastPosition;
        // Gaps over 2.5 s are dropped: samples at 1000 and 2000 with a rising position add 1000
        // ms, but a 4 s gap adds nothing.
        if (playing && lastPosition >= 0 && moved && elapsed > 0 && elapsed <= 2_500) {
            watched += elapsed;
        }
        lastAt = at;
        lastPosition = position;
        lastFrames = frames;
        return watched;
    }

    void interrupted() {
        lastAt = -1;
        lastPosition = -1;
        lastFrames = -1;
    }

    long watchedMs() { return watched; }
}
