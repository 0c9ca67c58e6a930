/*
 * Lets catalogue requests be cancelled as a group: a caller reads generation() before starting,
 * registers each connection with track(), calls check() between steps and untrack() when done.
 * cancel() advances the generation and disconnects every tracked connection outside the lock, and
 * close() makes every later check fail.
 */
package com.calmetro.lglike;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

final class CatalogRequests {
    private final Set<HttpURLConnection> connections = new HashSet<>();
    private int epoch;
    private boolean closed;
    synchronized int generation() { return epoch; }
    synchronized void check(int generation) throws IOException {
        // An interrupted calling thread also fails, so a cancelled worker stops at its next check.
        if (closed || generation != epoch || Thread.currentThread().isInterrupted()) {
            throw new IOException("Catalogue annulé");
        }
    }
    synchronized void track(HttpURLConnection connection, int generation) throws IOException {
        check(generation); connections.add(connection);
    }
    synchronized void untrack(HttpURLConnection connection) { connections.remove(connection); }
    void cancel() {
        HttpURLConnection[] active;
        synchronized (this) {
            epoch++; active = connections.toArray(new HttpURLConnection[0]); connections.clear();
        }
        for (HttpURLConnection connection : active) {
            try { connection.disconnect(); } catch (RuntimeException ignored) {}
        }
    }
    void close() {
        synchronized (this) { closed = true; }
        cancel();
    }
}
