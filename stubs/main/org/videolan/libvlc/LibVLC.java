/*
 * Stand-in for libVLC's engine (the real one is an AAR whose native code cannot load here). It
 * keeps nothing but the options; the players built from it play on a clock, see MediaPlayer.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) { this.options = new ArrayList<>(options); }

    public void release() {}
}
