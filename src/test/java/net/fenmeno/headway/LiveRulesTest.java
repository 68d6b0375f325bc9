package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class LiveRulesTest {

    static String stop(String delivery) {
        return "{\"Siri\":{\"ServiceDelivery\":{\"StopMonitoringDelivery\":[" + delivery + "]}}}";
    }

    @Test public void errorConditionThrowsOnlyWithoutData() throws Exception {
        assertEquals("bad key", assertThrows(Exception.class, () -> Live.parseArrivals(stop(
            "{\"ErrorCondition\":{\"OtherError\":{\"ErrorText\":\"bad key\"},\"Description\":\"d\"}}"))).getMessage());
        assertEquals("d", assertThrows(Exception.class, () -> Live.parseArrivals(stop(
            "{\"ErrorCondition\":{\"Description\":\"d\"}}"))).getMessage());
        assertEquals("Bus Time sent no StopMonitoringDelivery", assertThrows(Exception.class, () ->
            Live.parseArrivals("{\"Siri\":{\"ServiceDelivery\":{}}}")).getMessage());
        assertEquals(1, Live.parseArrivals(stop("{\"ErrorCondition\":{\"Description\":\"d\"},"
            + "\"MonitoredStopVisit\":[{\"MonitoredVehicleJourney\":{}},{}]}")).size());
    }

    @Test public void visitValuesUnwrapFauxArraysAndBadTimes() throws Exception {
        Live.Arrival a = Live.parseArrivals(stop("{\"MonitoredStopVisit\":[{\"RecordedAtTime\":\"soon\","
            + "\"MonitoredVehicleJourney\":{\"PublishedLineName\":[\"M86\"],\"DestinationName\":[],\"VehicleRef\":null,"
            + "\"Occupancy\":\"full\",\"MonitoredCall\":{\"ExpectedDepartureTime\":\"2026-12-16T10:00:00-05:00\","
            + "\"Extensions\":{\"Capacities\":{\"EstimatedPassengerCount\":-1}}}}}]}")).get(0);
        assertEquals("M86", a.route);
        assertEquals("", a.dest);
        assertEquals("", a.vehicle);
        assertEquals(-1, a.recordedMs);
        assertEquals(1797433200000L, a.etaMs);
        assertEquals("Full", a.crowd);
    }

    @Test public void wordingAtItsBounds() {
        assertEquals("~29 aboard (seats free)", Live.crowd("full", 29, 60));
        assertEquals("~30 aboard (standing room)", Live.crowd(null, 30, 60));
        assertEquals("~51 aboard (crowded)", Live.crowd(null, 51, 60));
        assertEquals("~5 aboard", Live.crowd(null, 5, 0));
        assertEquals("", Live.crowd("unknown", -1, 60));
        Live.Arrival a = new Live.Arrival();
        assertEquals("on the way", Live.when(a, 0));
        a.distance = "2 stops away";
        assertEquals("2 stops away", Live.when(a, 0));
        a.etaMs = 89_000;
        assertEquals("1 min", Live.when(a, 0));
        assertEquals("Now", Live.when(a, 60_000));
        assertEquals("", Live.age(0, 1));
        assertEquals("", Live.age(1, 59_999));
        assertEquals("59 min ago", Live.age(1, 59 * 60_000 + 1));
        assertEquals("2 h 5 min ago", Live.age(1, 125 * 60_000 + 1));
        assertEquals("age unknown", Live.posAge(0, 1));
        assertEquals("0 s old", Live.posAge(5_000, 1_000));
        assertEquals("89 s old", Live.posAge(1, 89_001));
        assertEquals("1 min old", Live.posAge(1, 90_001));
        a.recordedMs = 1;
        assertFalse(Live.stale(a, 1 + Live.STALE_MS));
        assertTrue(Live.stale(a, 2 + Live.STALE_MS));
        a.recordedMs = 0;
        assertFalse(Live.stale(a, Long.MAX_VALUE));
    }

    @Test public void situationsNeedSummaryOnceAndTrimLineRef() {
        List<Live.Situation> s = Live.parseSituations("{\"Siri\":{\"ServiceDelivery\":{\"SituationExchangeDelivery\":[{\"Situations\":"
            + "{\"PtSituationElement\":[{\"Description\":\"Detour\\nmore\",\"PublicationWindow\":{\"StartTime\":\"x\"},"
            + "\"Affects\":{\"VehicleJourneys\":{\"AffectedVehicleJourney\":[{\"LineRef\":\"MTA NYCT_B41\"},{\"LineRef\":\"B41\"},"
            + "{\"LineRef\":\"S79+\"}]}}},{\"Summary\":\"Detour\"},{\"Summary\":\" \"},{\"Summary\":\"Later\"},7]}}]}}}");
        assertEquals(2, s.size());
        assertEquals("Detour", s.get(0).summary);
        assertEquals(0, s.get(0).fromMs);
        assertEquals(List.of("B41", "S79+"), List.copyOf(s.get(0).routes));
        assertEquals("Later", s.get(1).summary);
        assertTrue(Live.parseSituations("{}").isEmpty());
    }

    @Test public void routeUrlEncodesSpacesAsPercent20() throws Exception {
        assertEquals(Live.BASE + "vehicle-monitoring.json?key=a%2Bb&LineRef=MTA%20NYCT_B41_1",
            Live.routeUrl("a+b", "MTA NYCT_B41", "1"));
    }
}
