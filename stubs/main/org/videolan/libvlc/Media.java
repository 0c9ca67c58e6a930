/*
 * Stand-in for libVLC's Media: keeps the URI, the decoder choice, options and slaves. Its stats
 * come from the player that plays it, see MediaPlayer.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    final List<Slave> slaves = new ArrayList<>();
    boolean hardware = true;
    MediaPlayer player;

    public Media(LibVLC engine, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardware = enabled; }

    public void addOption(String option) { options.add(option); }

    public void addSlave(Slave slave) { slaves.add(slave); }

    @Override public Stats getStats() { return player == null ? null : player.stats(); }

    @Override public void release() {}
}
