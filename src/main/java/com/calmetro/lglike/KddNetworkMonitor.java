/*
 * Tracks whether the device has a usable default network and tells the listener only when that
 * yes/no answer flips. The system's network callbacks only post a recheck to the main looper, so
 * the stored state and the listener run on the main thread. The constructor takes an initial
 * reading before it registers, and close stops queued rechecks and unregisters.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class KddNetworkMonitor implements AutoCloseable {
    interface Listener { void changed(boolean connected); }

    private final ConnectivityManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { update(); }
        @Override public void onLost(Network network) { update(); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { update(); }
    };
    private boolean registered;
    private boolean closed;
    private boolean last;

    KddNetworkMonitor(Context context, Listener listener) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
        // This baseline is taken before registering, so the first callback reports a change only
        // if the answer now differs from it.
        last = connected();
        try {
            // If registration throws, registered stays false, no updates ever arrive, and close
            // skips unregistering.
            manager.registerDefaultNetworkCallback(callback);
            registered = true;
        } catch (RuntimeException ignored) {}
    }

    boolean connected() {
        try {
            Network network = manager.getActiveNetwork();
            return network != null && manager.getNetworkCapabilities(network) != null;
        } catch (RuntimeException ignored) {
            // Any failure to query counts as connected, so a failing lookup is never reported as
            // going offline.
            return true;
        }
    }

    private void update() {
        handler.post(() -> {
            // A recheck posted just before close is dropped here as well as by the queue clearing
            // in close.
            if (closed) return;
            boolean now = connected();
            if (now != last) {
                last = now;
                listener.changed(now);
            }
        });
    }

    @Override
    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        if (!registered) return;
        try { manager.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) {}
    }
}
