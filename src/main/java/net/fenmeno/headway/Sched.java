package net.fenmeno.headway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// Departure unpacking & filtering.
public final class Sched {

    /**
     * Ordering uses the minute only, so compareTo is not consistent with equals. Collections.sort
     * is stable, so ties keep their input order.
     */
    public static final class Dep implements Comparable<Dep> {
        public final String route, headsign;
        public final int dir, min;      // minutes past midnight
        public Dep(String route, int dir, String headsign, int min) {
            this.route = route; this.dir = dir;
            this.headsign = headsign; this.min = min;
        }
        public int compareTo(Dep o) { return Integer.compare(min, o.min); }
    }

    private Sched() {}

    // Little-endian 16-bit values, two bytes each.
    public static int[] unpack(byte[] b) {
        // A trailing odd byte is ignored and null gives an empty array. Values run 0..65535; for
        // example bytes 0x2C, 0x01 give 300.
        int[] r = new int[b == null ? 0 : b.length / 2];
        for (int i = 0; i < r.length; i++)
            r[i] = (b[i * 2] & 0xff) | ((b[i * 2 + 1] & 0xff) << 8);
        return r;
    }

    // Append one service's departures that land in [fromMin, toMin].
    public static void collect(List<Dep> out, String route, int dir, String headsign,
                               byte[] packed, int baseDay, int fromMin, int toMin) {
        for (int t : unpack(packed)) {
            // baseDay shifts by whole days so windows past midnight compare on one scale. For
            // example 30 with baseDay 1 becomes 1470. Both bounds are inclusive.
            int m = t + baseDay * 1440;
            if (m >= fromMin && m <= toMin) out.add(new Dep(route, dir, headsign, m));
        }
    }

    /**
     * Returns a new list and leaves the input unchanged. Of rows equal in route, dir, headsign and
     * minute, the first is kept.
     */
    public static List<Dep> sorted(List<Dep> in) {
        List<Dep> l = new ArrayList<>(in);
        Collections.sort(l);
        // Collapse identical timetable rows.
        Set<String> seen = new HashSet<>();
        List<Dep> out = new ArrayList<>();
        for (Dep d : l) if (seen.add(d.route + "|" + d.dir + "|" + d.headsign + "|" + d.min))
            out.add(d);
        return out;
    }

    public static String clock(int min) {
        // Wraps into one day, negative values included. 1470 gives "12:30 AM", -30 gives "11:30
        // PM", and 720 gives "12:00 PM".
        int n = ((min % 1440) + 1440) % 1440, h = n / 60, mi = n % 60;
        return (h % 12 == 0 ? 12 : h % 12) + ":" + (mi < 10 ? "0" : "") + mi
            + (h < 12 ? " AM" : " PM");
    }

    // Headsigns in capitals ("LIVINGSTON AV via SCHWAB AV") get the rest of
    // each word lowercased ("Livingston Av via Schwab Av"). Tokens stay put
    // when they are "via", contain a digit (R40ST), or are two letters or less (NJ).
    public static String nice(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (String w : s.trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // The first character is kept as sent, and runs of whitespace become single spaces.
            out.append(w.equals("via") || w.matches(".*\\d.*") || w.length() <= 2 ? w
                : w.charAt(0)
                    + w.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }

    // serviceMod: 1 = runs regardless, 2 = never runs; otherwise the date
    // range and the weekday bit mask decide.
    public static boolean runs(int days, int startDate, int endDate,
                               int today, int weekday, int serviceMod) {
        // serviceMod overrides both the dates and the weekday mask. Dates are inclusive, and
        // weekday is the bit index into days.
        if (serviceMod == 1) return true;
        if (serviceMod == 2) return false;
        return today >= startDate && today <= endDate
            && (days & (1 << weekday)) != 0;
    }
}
