/*
 * Keeps a rolling log of event codes in app-private shared preferences and builds report JSON.
 * record appends a timestamped code from the fixed CODES set, and info wraps the stored log with
 * the device model and OS. safe builds a new object from a given report, copying over only
 * whitelisted fields and checked values. Device details come from info, but events come from the
 * report passed in.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class KddSupportReport {
    private static final String STORE = "kdd_support_v1";
    private static final int MAX = 64;
    static final Set<String> CODES = new HashSet<>(Arrays.asList(
        "PLAYING", "OFFLINE", "ONLINE", "HTTP_AUTH", "HTTP_MISSING", "HTTP_BUSY",
        "HTTP_SERVER", "NETWORK", "FORMAT", "DECODE", "PLAYBACK", "RETRY",
        "SOURCES", "CATALOG_OK", "CATALOG_ERROR"
    ));

    /**
     * Gives local time with a numeric offset, or Z at UTC. A new formatter is made on each call
     * because SimpleDateFormat instances are not thread-safe.
     */
    static String timestamp() {
        return new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.ROOT
        ).format(new Date());
    }

    /**
     * synchronized keeps two in-process read-modify-write cycles from losing an entry. Unknown
     * codes are ignored, and any parse or storage error silently drops the event.
     */
    static synchronized void record(final Context context, final String code) {
        if (!CODES.contains(code)) return;
        try {
            final SharedPreferences preferences = context
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
            final JSONArray source = new JSONArray(
                preferences.getString("events", "[]")
            );
            final JSONArray updated = new JSONArray();
            // Only the newest MAX - 1 = 63 stored entries are kept, so the list holds at most 64
            // after the append. For example, 70 stored entries start copying at index 7.
            for (int index = Math.max(0, source.length() - (MAX - 1));
                 index < source.length(); ++index
            ) updated.put(source.get(index));
            updated.put(
                new JSONObject().put("at", timestamp()).put("code", code)
            );
            preferences.edit().putString("events", updated.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Throws if the stored string is not a JSON array.
     */
    static JSONObject info(final Context context) throws Exception {
        return new JSONObject()
            .put("model", Build.MANUFACTURER + " " + Build.MODEL)
            .put("os", "Android " + Build.VERSION.RELEASE)
            .put("events", new JSONArray(context
                .getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getString("events", "[]")));
    }

    static JSONObject safe(
        final Context context,
        final JSONObject report,
        final String code
    ) throws Exception {
        final JSONObject app = info(context);
        final JSONObject result = new JSONObject()
            .put("schema", 1)
            .put("createdAt", timestamp())
            .put("codeKdd", code.matches("(?i)([a-f0-9]{2}:){5}[a-f0-9]{2}")
                ? code.toUpperCase(Locale.ROOT) : "non disponible")
            .put("platform", "android")
            .put("technicalVersion", context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName)
            .put("model", app.getString("model"))
            .put("os", app.getString("os"));
        // At most the last 100 report events are examined. Entries that are not objects, or whose
        // code is outside CODES, are skipped.
        final JSONArray source = report.optJSONArray("events");
        final JSONArray events = new JSONArray();
        if (source != null) for (
            int index = Math.max(0, source.length() - 100);
            index < source.length(); ++index
        ) {
            final JSONObject item = source.optJSONObject(index);
            if (item == null || !CODES.contains(item.optString("code"))) continue;
            final String at = item.optString("at", "");
            final JSONObject event = new JSONObject()
                .put("at", at.matches("[0-9TZ:+.\\-]{10,30}") ? at : "")
                .put("code", item.getString("code"));
            // optInt gives 0 when the field is missing, so status is written only for values in
            // the HTTP range 100 to 599.
            final int status = item.optInt("status");
            if (status >= 100 && status <= 599) event.put("status", status);
            events.put(event);
        }
        return result.put("events", events);
    }
}
