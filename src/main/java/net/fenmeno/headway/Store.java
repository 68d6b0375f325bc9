/*
 * Keeps settings, favourites and stop nicknames in the "headway" preferences file, and caches raw
 * live replies per stop in a separate "livecache" file. saveLive writes a reply with its save time
 * and prunes entries older than a day. cachedLive returns an entry only within CACHE_MAX_MS.
 */
package net.fenmeno.headway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// Preferences & live-reply cache.
final class Store {

    /** Cached live replies older than an hour are ignored. */
    static final long CACHE_MAX_MS = 60 * 60_000L;

    /**
     * Holds the raw reply body and the epoch milliseconds it was saved at.
     */
    static final class Cached { String json; long at; }

    private Store() {}

    /**
     * The application context lets callers pass any Context.
     */
    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("headway", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when no key is stored, so hasKey only needs an emptiness check.
     */
    static String key(Context c) { return sp(c).getString("mtaKey", "").trim(); }

    static void key(Context c, String k) { sp(c).edit().putString("mtaKey", k.trim()).apply(); }

    static boolean hasKey(Context c) { return !key(c).isEmpty(); }

    /**
     * Favourites are stored as a JSON array string; a corrupt value yields the numbers read before
     * the failure, or an empty list.
     */
    static List<Integer> favs(Context c) {
        List<Integer> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString("favs", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getInt(i));
        } catch (Exception ignored) {}
        return out;
    }

    // ---- live cache ----

    private static SharedPreferences lc(Context c) {
        return c.getApplicationContext().getSharedPreferences("livecache", Context.MODE_PRIVATE);
    }

    static void saveLive(Context c, int stop, String json) {
        SharedPreferences p = lc(c);
        SharedPreferences.Editor e = p.edit();
        long now = System.currentTimeMillis();
        // Forget any stop not saved in the last day.
        for (String k : p.getAll().keySet())
            if (k.startsWith("t") && now - p.getLong(k, 0) > 86_400_000L) {
                e.remove(k);
                e.remove("s" + k.substring(1));
            }
        e.putString("s" + stop, json).putLong("t" + stop, now).apply();
    }

    static Cached cachedLive(Context c, int stop) {
        SharedPreferences p = lc(c);
        long at = p.getLong("t" + stop, 0);
        String json = p.getString("s" + stop, null);
        // A missing body returns null; an entry past the hour limit stays stored until saveLive's
        // daily pruning removes it.
        if (json == null || System.currentTimeMillis() - at > CACHE_MAX_MS) return null;
        Cached out = new Cached();
        out.json = json;
        out.at = at;
        return out;
    }

    // ---- stop nicknames ----
    // The rider's own names for their stops win over the official name in label().

    static String nick(Context c, int stop) {
        return sp(c).getString("nick" + stop, "").trim();
    }

    static void nick(Context c, int stop, String name) {
        // A null or blank name removes the stored nickname, so label falls back to the official
        // name.
        String n = name == null ? "" : name.trim();
        SharedPreferences.Editor e = sp(c).edit();
        (n.isEmpty() ? e.remove("nick" + stop)
            : e.putString("nick" + stop, n)).apply();
    }

    static String label(Context c, int stop, String cityName) {
        String n = nick(c, stop);
        return n.isEmpty() ? cityName : n;
    }

    static boolean isFav(Context c, int stop) { return favs(c).contains(stop); }

    static void toggleFav(Context c, int stop) {
        List<Integer> f = favs(c);
        // Integer.valueOf makes remove match by value rather than treat stop as an index; a stop
        // not yet present is appended at the end.
        if (!f.remove(Integer.valueOf(stop))) f.add(stop);
        sp(c).edit().putString("favs", new JSONArray(f).toString()).apply();
    }
}
