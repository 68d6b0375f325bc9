package net.fenmeno.headway;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** Everything a departure board needs for one stop: live arrivals, service
 *  alerts and scheduled times. */
final class Board {

    final List<Live.Arrival> live = new ArrayList<>();
    final List<Live.Situation> alerts = new ArrayList<>();
    List<Sched.Dep> sched = new ArrayList<>();
    /**
     * liveAt stays -1 unless a live answer or cache reading was used.
     */
    long liveAt = -1, at = System.currentTimeMillis();
    boolean hasKey, fromCache, emptyAnswer;
    String liveError;

    /** midnight-anchored clock conventions */
    static long base(LocalDate date, ZoneId zone) {
        // Anchors at noon minus 12 hours rather than local midnight, so minute 720 is always noon
        // even on days the clocks change.
        return ZonedDateTime.of(date, LocalTime.NOON, zone).minusHours(12).toInstant().toEpochMilli();
    }
    static int nowMin() { return nowMin(System.currentTimeMillis(), ZoneId.systemDefault()); }
    static int nowMin(long at, ZoneId zone) {
        LocalDate today = Instant.ofEpochMilli(at).atZone(zone).toLocalDate();
        // floorDiv keeps times just before the anchor at -1 rather than 0; 08:30 on an ordinary
        // day gives 510.
        return (int) Math.floorDiv(at - base(today, zone), 60_000L);
    }
    static long epoch(int nowMin) { return epoch(nowMin, System.currentTimeMillis(), ZoneId.systemDefault()); }
    static long epoch(int nowMin, long at, ZoneId zone) {
        // Minutes past 1440 land on the next day: 1500 is 01:00 tomorrow on an ordinary day.
        return base(Instant.ofEpochMilli(at).atZone(zone).toLocalDate(), zone) + nowMin * 60_000L;
    }

    /** the honest word for a live reading, decided once for everyone */
    String label(Live.Arrival a, long now) {
        // Any cached reading says LAST KNOWN, however recent.
        if (fromCache) return "LAST KNOWN";
        return Live.stale(a, now) ? "STALE" : "LIVE";
    }

    /** the whole gathering effort, network included; call off the main thread */
    static Board load(Context ctx, int stop, int horizonMin) {
        Board b = new Board();
        int now = nowMin();
        b.sched = Db.departures(ctx, stop, null, now, now + horizonMin);
        b.hasKey = Store.hasKey(ctx);
        if (b.hasKey) try {
            String json = Db.http(Live.stopUrl(Store.key(ctx), stop));
            b.live.addAll(Live.parseArrivals(json));
            b.liveAt = System.currentTimeMillis();
            b.alerts.addAll(Live.parseSituations(json));
            Store.Cached c = null;
            // The cache is only consulted when the feed answered with no arrivals.
            if (b.live.isEmpty()) c = Store.cachedLive(ctx, stop);
            // an empty answer falls back to the cache only while the cache is
            // under five minutes old
            if (c != null && b.liveAt - c.at < 300_000) {
                List<Live.Arrival> old = new ArrayList<>();
                for (Live.Arrival a : Live.parseArrivals(c.json))
                    if (a.etaMs > b.liveAt + 60_000) old.add(a);
                if (!old.isEmpty()) {
                    b.live.addAll(old);
                    // liveAt takes the cache time so the shown age is the cache's.
                    b.fromCache = true; b.emptyAnswer = true; b.liveAt = c.at;
                }
            }
            // Every answer not padded from the cache replaces it, an empty one included.
            if (!b.fromCache) Store.saveLive(ctx, stop, json);
        } catch (Exception e) {
            // The key is masked out of the message before it can be shown.
            b.liveError = e.getMessage() == null ? "no answer"
                : e.getMessage().replace(Store.key(ctx), "(key)");
            Store.Cached c = Store.cachedLive(ctx, stop);
            if (c != null) try {
                long lateCutoff = System.currentTimeMillis() - 60_000;
                // a cached reading shows if it has no eta or is not more than
                // a minute past
                List<Live.Arrival> old = new ArrayList<>();
                for (Live.Arrival a : Live.parseArrivals(c.json))
                    if (a.etaMs < 0 || a.etaMs > lateCutoff) old.add(a);
                b.live.addAll(old);
                // emptyAnswer stays false, telling a failed request apart from an empty answer.
                b.fromCache = true; b.liveAt = c.at;
            } catch (Exception ignored) {}
        }
        return b;
    }
}
