/*
 * Detects playback where presented frames stop while audio keeps advancing. It reports this once
 * the condition has held for 7000 units of the caller's clock.
 */
package com.calmetro.lglike;

final class TubeVideoWatchdog {
  /**
   * A value of -1 means no sample yet, so the first call after a reset always counts as movement.
   */
  private long frames = -1;
  private long audio = -1;
  private long since;

  void reset() {
    frames = -1;
    audio = -1;
    since = 0;
  }

  boolean stalled(long now,long presentedFrames,long audioMicroseconds,boolean requested) {
    // Stalled means: frames stopped while audio keeps advancing.
    boolean moved = presentedFrames != frames || audioMicroseconds <= audio;
    if (!requested || moved) since = 0;
    else if (since == 0) since = now;
    frames = presentedFrames;
    audio = audioMicroseconds;
    if (since <= 0 || now - since < 7000) return false;
    // Clearing since means another full 7000 must pass before a second report.
    since = 0;
    return true;
  }
}
