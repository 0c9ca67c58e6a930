/*
 * Keeps one JSON checkpoint per playback session in a private SharedPreferences file, keyed by the
 * session string. save overwrites a session's entry and gives it a fresh random revision. pending
 * returns every stored checkpoint, and acknowledge deletes an entry only while its revision still
 * matches the one returned, so a later save survives. clear removes every checkpoint with a
 * matching scope, and all four methods hold one shared static lock.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackJournal {
    /**
     * Static, so separate instances over the same preferences file still serialize their
     * read-modify-write steps.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    PlaybackJournal(Context context) {
        prefs = context.getSharedPreferences("kdd_playback_journal_v1", Context.MODE_PRIVATE);
    }

    void save(String session, String scope, JSONObject item, long position, long duration, boolean ended, boolean durable, long watchedMs, String watchDay) throws Exception {
        // An entry lacking a session, scope, item or non-empty item key is dropped silently
        // instead of stored.
        if (session == null || scope == null || item == null || item.optString("key").isEmpty()) return;
        // Negative position, duration and watched time are clamped to zero, and watched
        // milliseconds become whole seconds, so 1999 ms stores 1.
        JSONObject payload = new JSONObject()
            .put("session", session)
            .put("revision", UUID.randomUUID().toString())
            .put("scope", scope)
            .put("item", item)
            .put("position", Math.max(0L, position))
            .put("duration", Math.max(0L, duration))
            .put("ended", ended)
            .put("watchSeconds", Math.max(0L, watchedMs) / 1000)
            .put("watchDay", watchDay)
            .put("updated", System.currentTimeMillis());
        synchronized (LOCK) {
            SharedPreferences.Editor editor = prefs.edit().putString(session, payload.toString());
            // Durable saves block on commit and throw IOException if the write fails, while others
            // use apply, which writes asynchronously and reports nothing.
            if (durable) {
                if (!editor.commit()) throw new IOException("Playback checkpoint unavailable");
            } else {
                editor.apply();
            }
        }
    }

    JSONArray pending() throws Exception {
        synchronized (LOCK) {
            JSONArray result = new JSONArray();
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // Non-string values are skipped, and a stored string that is not valid JSON makes
                // the constructor throw.
                if (entry.getValue() instanceof String) result.put(new JSONObject((String) entry.getValue()));
            }
            return result;
        }
    }

    void acknowledge(JSONArray completed) throws Exception {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < completed.length(); i++) {
                JSONObject marker = completed.getJSONObject(i);
                String session = marker.getString("session");
                String current = prefs.getString(session, null);
                if (current != null && new JSONObject(current).optString("revision")
                    .equals(marker.getString("revision"))) editor.remove(session);
            }
            editor.apply();
        }
    }

    void clear(String scope) throws Exception {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getValue() instanceof String && scope.equals(
                    new JSONObject((String) entry.getValue()).optString("scope")))
                    editor.remove(entry.getKey());
            }
            if (!editor.commit()) throw new IOException("Playback history unavailable");
        }
    }
}
