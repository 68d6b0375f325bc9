package net.fenmeno.headway;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The timetable (assets/timetable.json, loaded into SQLite on first open) & the HTTP fetch.
final class Db {

    static final class Stop {
        final int id;
        final String name;
        Stop(int id, String name) { this.id = id; this.name = name; }
    }

    static final String FILE = "timetable.db";

    private static final String[] SCHEMA = {
        "CREATE TABLE stops (id INTEGER PRIMARY KEY, name TEXT NOT NULL)",
        // days: bit 0 is Monday ... bit 6 is Sunday; dates are yyyymmdd
        "CREATE TABLE services (id TEXT PRIMARY KEY, days INTEGER, start_date INTEGER, end_date INTEGER)",
        // type: 1 = added on that date, 2 = removed on that date
        "CREATE TABLE exceptions (service TEXT, date INTEGER, type INTEGER)",
        // mins: the minutes past the service day's midnight at this stop, packed as Sched.unpack reads them
        "CREATE TABLE times (stop INTEGER, route TEXT, dir INTEGER, headsign TEXT, service TEXT, mins BLOB)",
        "CREATE INDEX times_stop ON times (stop)",
    };

    private Db() {}

    /**
     * Null until load has committed; the version is set in the same transaction as the rows, so a
     * half-written file never counts as loaded.
     */
    private static SQLiteDatabase open(Context c) {
        File f = c.getDatabasePath(FILE);
        if (!f.exists()) return null;
        SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        if (d.getVersion() > 0) return d;
        d.close();
        return null;
    }

    static boolean ready(Context c) {
        try (SQLiteDatabase d = open(c)) { return d != null; }
    }

    /** Fills the database from the shipped file unless that was done already; call off the main thread. */
    static synchronized void load(Context c) throws Exception {
        if (ready(c)) return;
        JSONObject t;
        try (InputStream in = c.getAssets().open("timetable.json")) {
            t = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        c.deleteDatabase(FILE);
        try (SQLiteDatabase d = c.openOrCreateDatabase(FILE, Context.MODE_PRIVATE, null)) {
            d.beginTransaction();
            try {
                for (String sql : SCHEMA) d.execSQL(sql);
                JSONObject stops = t.getJSONObject("stops");
                for (Iterator<String> i = stops.keys(); i.hasNext(); ) {
                    String id = i.next();
                    d.execSQL("INSERT INTO stops VALUES (?, ?)", new Object[] {Integer.parseInt(id), stops.getString(id)});
                }
                JSONObject services = t.getJSONObject("services");
                for (Iterator<String> i = services.keys(); i.hasNext(); ) {
                    String id = i.next();
                    JSONObject s = services.getJSONObject(id);
                    d.execSQL("INSERT INTO services VALUES (?, ?, ?, ?)",
                        new Object[] {id, s.getInt("days"), s.getInt("start"), s.getInt("end")});
                }
                JSONArray ex = t.getJSONArray("exceptions");
                for (int i = 0; i < ex.length(); i++) {
                    JSONObject e = ex.getJSONObject(i);
                    d.execSQL("INSERT INTO exceptions VALUES (?, ?, ?)",
                        new Object[] {e.getString("service"), e.getInt("date"), e.getInt("type")});
                }
                // A trip pattern gives its departures from the first stop as [first, end, every] runs
                // (end excluded) and each stop's minutes after the first.
                JSONArray trips = t.getJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject p = trips.getJSONObject(i);
                    JSONArray at = p.getJSONArray("stops"), runs = p.getJSONArray("runs");
                    for (int s = 0; s < at.length(); s++) {
                        ByteArrayOutputStream mins = new ByteArrayOutputStream();
                        for (int r = 0; r < runs.length(); r++) {
                            JSONArray run = runs.getJSONArray(r);
                            for (int m = run.getInt(0); m < run.getInt(1); m += run.getInt(2)) {
                                int x = m + at.getJSONArray(s).getInt(1);
                                mins.write(x & 0xff);
                                mins.write(x >> 8);
                            }
                        }
                        d.execSQL("INSERT INTO times VALUES (?, ?, ?, ?, ?, ?)", new Object[] {
                            at.getJSONArray(s).getInt(0), p.getString("route"), p.getInt("dir"),
                            p.getString("headsign"), p.getString("service"), mins.toByteArray()});
                    }
                }
                d.setVersion(1);
                d.setTransactionSuccessful();
            } finally {
                d.endTransaction();
            }
        }
    }

    /**
     * A stop the timetable lacks, or any stop before the timetable is loaded, still has a board
     * from Bus Time, so it gets a plain name rather than null.
     */
    static Stop stop(Context c, int id) {
        try (SQLiteDatabase d = open(c)) {
            if (d != null) try (Cursor k = d.rawQuery("SELECT name FROM stops WHERE id = ?", new String[] {"" + id})) {
                if (k.moveToFirst()) return new Stop(id, k.getString(0));
            }
        }
        return new Stop(id, "Stop " + id);
    }

    /**
     * fromMin and toMin are on Board.nowMin()'s scale. Trips of a service day run past its midnight
     * (minutes over 1440), so the day before the window is asked as well.
     */
    static List<Sched.Dep> departures(Context c, int stop, String route, int fromMin, int toMin) {
        List<Sched.Dep> out = new ArrayList<>();
        try (SQLiteDatabase d = open(c)) {
            if (d == null) return out;
            LocalDate today = LocalDate.now();
            for (int day = Math.floorDiv(fromMin, 1440) - 1; day <= Math.floorDiv(toMin, 1440); day++) {
                LocalDate date = today.plusDays(day);
                int ymd = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                String sql = "SELECT t.route, t.dir, t.headsign, t.mins, s.days, s.start_date, s.end_date,"
                    + " IFNULL((SELECT type FROM exceptions e WHERE e.service = s.id AND e.date = ?), 0)"
                    + " FROM times t JOIN services s ON s.id = t.service WHERE t.stop = ?";
                String[] args = {"" + ymd, "" + stop};
                if (route != null) { sql += " AND t.route = ?"; args = new String[] {args[0], args[1], route}; }
                try (Cursor k = d.rawQuery(sql, args)) {
                    while (k.moveToNext())
                        if (Sched.runs(k.getInt(4), k.getInt(5), k.getInt(6), ymd,
                                date.getDayOfWeek().getValue() - 1, k.getInt(7)))
                            Sched.collect(out, k.getString(0), k.getInt(1), k.getString(2),
                                k.getBlob(3), day, fromMin, toMin);
                }
            }
        }
        return Sched.sorted(out);
    }

    /** GET; the body as text. An HTTP error throws with the URL (and so the key) in its message. */
    static String http(String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(15_000);
        h.setReadTimeout(15_000);
        try (InputStream in = h.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            h.disconnect();
        }
    }
}
