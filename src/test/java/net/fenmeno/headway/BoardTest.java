package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bustime.BusTime;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    static final ZoneId NY = ZoneId.of("America/New_York");

    static void serve(String keys, String buses) throws Exception {
        BusTime.serve(new JSONObject(BusTime.defaultState()).put("keys", new JSONArray(keys))
            .put("buses", new JSONArray(buses)).toString());
    }

    static String bus(String vehicle, double min) {
        return "{\"vehicle\":\"" + vehicle + "\",\"route\":\"B41\",\"dir\":0,\"dest\":\"X\",\"lat\":1,\"lon\":1,"
            + "\"bearing\":0,\"reported\":-10,\"stops\":[[301," + min + "]]}";
    }

    @Test public void minutesKeepNoonAt720WhenClocksChange() {
        long springAt = ZonedDateTime.of(2026, 3, 8, 8, 30, 0, 0, NY).toInstant().toEpochMilli();
        assertEquals(510, Board.nowMin(springAt, NY));
        assertEquals(springAt, Board.epoch(510, springAt, NY));
        assertEquals(-1, Board.nowMin(ZonedDateTime.of(2026, 11, 1, 0, 59, 30, 0, NY).toInstant().toEpochMilli(), NY));
    }

    @Test public void emptyAnswerPadsFromFreshCacheWithBusesOverAMinuteAhead() throws Exception {
        Context c = Host.app();
        Store.key(c, "DEMOKEY");
        serve("[\"DEMOKEY\"]", "[" + bus("SOON", 0.5) + "," + bus("LATER", 4) + "]");
        assertEquals(2, Board.load(c, 301, 60).live.size());
        serve("[\"DEMOKEY\"]", "[]");
        Board b = Board.load(c, 301, 60);
        assertTrue(b.fromCache && b.emptyAnswer);
        assertEquals("LAST KNOWN", b.label(b.live.get(0), 0));
        assertEquals(1, b.live.size());
        assertEquals("LATER", b.live.get(0).vehicle);

        c.getSharedPreferences("livecache", 0).edit().putLong("t301", System.currentTimeMillis() - 301_000).apply();
        b = Board.load(c, 301, 60);
        assertFalse(b.fromCache);
        assertTrue(b.live.isEmpty());
    }

    @Test public void failedFeedKeepsNoEtaAndRecentCachedArrivals() throws Exception {
        Context c = Host.app();
        Store.key(c, "SECRET");
        String visits = "";
        for (String eta : new String[] {null, OffsetDateTime.now().minusSeconds(120).toString(), OffsetDateTime.now().minusSeconds(30).toString()})
            visits += ",{\"MonitoredVehicleJourney\":{\"VehicleRef\":\"" + eta + "\",\"MonitoredCall\":"
                + (eta == null ? "{}" : "{\"ExpectedArrivalTime\":\"" + eta + "\"}") + "}}";
        Store.saveLive(c, 301, LiveRulesTest.stop("{\"MonitoredStopVisit\":[" + visits.substring(1) + "]}"));
        serve("[]", "[]");
        Board b = Board.load(c, 301, 60);
        assertEquals("API key (key) is not authorized.", b.liveError);
        assertTrue(b.fromCache);
        assertFalse(b.emptyAnswer);
        assertEquals(2, b.live.size());
        assertEquals(-1, b.live.get(0).etaMs);
        assertTrue(b.live.get(1).etaMs > System.currentTimeMillis() - 60_000);
    }
}
