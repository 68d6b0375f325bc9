/*
 * Turns Bus Time SIRI JSON replies into plain value objects and display strings. stopUrl and
 * routeUrl build request URLs. arrivals and buses send those URLs through a caller-supplied Http
 * and pass the body to parseArrivals or parseBuses. Both parsers go through delivery, which finds
 * the first delivery element and turns service errors into exceptions. str flattens single-element
 * arrays and nulls into strings, and crowd turns counts or occupancy words into a label. age,
 * posAge, stale and when format times against a clock the caller passes in. parseSituations reads
 * service alerts on its own path and never throws.
 */
package net.fenmeno.headway;

import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Parsing of the MTA Bus Time SIRI API; fetching is left to the Http callback.
public final class Live {

    /**
     * Both URL builders append the endpoint file name directly, so the trailing slash is required.
     */
    public static final String BASE = "https://bustime.mta.info/api/siri/";

    /**
     * One visit at a stop. A value of -1 in etaMs, recordedMs or stopsAway means the reply lacked
     * or garbled that value, and lat and lon stay 0 without a VehicleLocation.
     */
    public static final class Arrival {
        public String route = "";
        public String dest = "";
        public String distance = "";
        public String vehicle = "";
        public long etaMs = -1;
        public long recordedMs = -1;
        public int stopsAway = -1;
        public String crowd = "";
        public double lat, lon;
    }

    /**
     * One vehicle on a route. recordedMs stays 0 when the report time is missing or unparsable,
     * and age and posAge treat that as unknown.
     */
    public static final class Bus {
        public double lat, lon;
        public float bearing;
        public String dest = "";
        public String next = "";
        public String vehicle = "";
        public long recordedMs;
    }

    /**
     * The caller supplies this to perform the GET and return the body; any exception it throws
     * propagates unchanged out of arrivals and buses.
     */
    public interface Http { String get(String url) throws Exception; }

    private Live() {}

    /**
     * Returns the first element of the named delivery array, and org.json throws if the Siri or
     * ServiceDelivery object is missing. An ErrorCondition only becomes an exception when the
     * element carries neither visits nor vehicle activity, so a reply with both an error and data
     * still parses. The message prefers OtherError.ErrorText, then Description, then a fixed text.
     */
    static JSONObject delivery(String json, String name) throws Exception {
        JSONObject root = new JSONObject(json).getJSONObject("Siri")
            .getJSONObject("ServiceDelivery");
        JSONArray arr = root.optJSONArray(name);
        if (arr == null || arr.length() == 0)
            throw new Exception("Bus Time sent no " + name);
        JSONObject d = arr.getJSONObject(0);
        JSONObject err = d.optJSONObject("ErrorCondition");
        if (err != null && !d.has("MonitoredStopVisit") && !d.has("VehicleActivity")) {
            JSONObject other = err.optJSONObject("OtherError");
            throw new Exception(other != null ? other.optString("ErrorText", "Bus Time error")
                : err.optString("Description", "Bus Time error"));
        }
        return d;
    }

    // Bus Time sends some single values (PublishedLineName, DestinationName)
    // as faux arrays ["M86"] — unwrap those so routes read plainly.
    static String str(JSONObject o, String name) {
        Object v = o.opt(name);
        // An empty array gives ""; otherwise only the first element is used, so ["M86","X"] reads
        // as M86.
        if (v instanceof JSONArray a) return a.length() == 0 ? "" : String.valueOf(a.opt(0));
        // Absent keys and JSON null both read as ""; numbers and other values become their string
        // form.
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    public static List<Arrival> parseArrivals(String json) throws Exception {
        JSONObject d = delivery(json, "StopMonitoringDelivery");
        JSONArray visits = d.optJSONArray("MonitoredStopVisit");
        List<Arrival> out = new ArrayList<>();
        // A delivery without MonitoredStopVisit yields an empty list rather than an error.
        for (int i = 0; visits != null && i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i);
            JSONObject j = v.optJSONObject("MonitoredVehicleJourney");
            if (j == null) continue;
            Arrival a = new Arrival();
            String rec = v.optString("RecordedAtTime", "");
            // A bad timestamp is skipped and recordedMs stays -1, so stale and age treat it as
            // unknown.
            if (!rec.isEmpty()) try { a.recordedMs = OffsetDateTime.parse(rec).toInstant().toEpochMilli(); } catch (Exception ignored) {}
            a.route = str(j, "PublishedLineName");
            a.dest = str(j, "DestinationName");
            a.vehicle = str(j, "VehicleRef");
            JSONObject loc = j.optJSONObject("VehicleLocation");
            if (loc != null) { a.lat = loc.optDouble("Latitude", 0); a.lon = loc.optDouble("Longitude", 0); }
            JSONObject call = j.optJSONObject("MonitoredCall");
            if (call != null) {
                String eta = call.optString("ExpectedArrivalTime", "");
                // Falls back to the departure time when no arrival time is given; with neither,
                // etaMs stays -1 and when shows the distance text instead.
                if (eta.isEmpty()) eta = call.optString("ExpectedDepartureTime", "");
                if (!eta.isEmpty()) try { a.etaMs = OffsetDateTime.parse(eta).toInstant().toEpochMilli(); } catch (Exception ignored) {}
                JSONObject ext = call.optJSONObject("Extensions");
                JSONObject dist = ext == null ? null : ext.optJSONObject("Distances");
                if (dist != null) {
                    a.distance = dist.optString("PresentableDistance", "");
                    a.stopsAway = dist.optInt("StopsFromCall", -1);
                }
                JSONObject cap = ext == null ? null : ext.optJSONObject("Capacities");
                // With no passenger count, crowd returns "" here because occupancy is null, so the
                // Occupancy fallback below takes over.
                if (cap != null)
                    a.crowd = crowd(null,
                        cap.optInt("EstimatedPassengerCount", -1),
                        cap.optInt("EstimatedPassengerCapacity", -1));
            }
            if (a.crowd.isEmpty())
                a.crowd = crowd(str(j, "Occupancy"), -1, -1);
            out.add(a);
        }
        return out;
    }

    public static List<Bus> parseBuses(String json) throws Exception {
        JSONObject d = delivery(json, "VehicleMonitoringDelivery");
        JSONArray acts = d.optJSONArray("VehicleActivity");
        List<Bus> out = new ArrayList<>();
        for (int i = 0; acts != null && i < acts.length(); i++) {
            // Entries without a journey or a location are skipped.
            JSONObject j = acts.getJSONObject(i).optJSONObject("MonitoredVehicleJourney");
            JSONObject loc = j == null ? null : j.optJSONObject("VehicleLocation");
            if (loc == null) continue;
            Bus b = new Bus();
            String rec = acts.getJSONObject(i).optString("RecordedAtTime", "");
            if (!rec.isEmpty()) try { b.recordedMs = OffsetDateTime.parse(rec).toInstant().toEpochMilli(); } catch (Exception ignored) {}
            b.lat = loc.optDouble("Latitude", 0);
            b.lon = loc.optDouble("Longitude", 0);
            b.bearing = (float) j.optDouble("Bearing", 0);
            b.dest = str(j, "DestinationName");
            b.vehicle = str(j, "VehicleRef");
            JSONObject call = j.optJSONObject("MonitoredCall");
            if (call != null) b.next = str(call, "StopPointName");
            // A latitude of 0, including one defaulted from a missing field, drops the bus, so it
            // never plots at the origin.
            if (b.lat != 0) out.add(b);
        }
        return out;
    }

    /**
     * count takes priority whenever it is 0 or more, and the ratio bands are below 0.5, below
     * 0.85, and the rest. For example, 30 of 60 gives 0.5 and so "~30 aboard (standing room)",
     * while 30 with cap 0 or unknown gives just "~30 aboard". Unknown occupancy words give "".
     */
    static String crowd(String occupancy, int count, int cap) {
        if (count >= 0) {
            String t = "~" + count + " aboard";
            if (cap > 0) {
                double f = (double) count / cap;
                t += f < 0.5 ? " (seats free)"
                    : f < 0.85 ? " (standing room)" : " (crowded)";
            }
            return t;
        }
        if (occupancy == null) return "";
        return switch (occupancy) {
            case "seatsAvailable" -> "Seats free";
            case "standingAvailable" -> "Standing room";
            case "full" -> "Full";
            default -> "";
        };
    }

    public static String stopUrl(String key, int stop) throws Exception {
        // The key is form-encoded; the stop number is an int, so it needs no encoding.
        return BASE + "stop-monitoring.json?key=" + URLEncoder.encode(key, "UTF-8")
            + "&OperatorRef=MTA&MonitoringRef=" + stop
            + "&StopMonitoringDetailLevel=minimum";
    }

    // VehicleMonitoring filtered to one route and direction
    public static String routeUrl(String key, String line, String dir) throws Exception {
        // URLEncoder turns spaces into +; they are sent as %20 instead.
        return BASE + "vehicle-monitoring.json?key=" + URLEncoder.encode(key, "UTF-8")
            + "&LineRef="
            + URLEncoder.encode(line + "_" + dir, "UTF-8").replace("+", "%20");
    }

    /**
     * Builds the stop URL, fetches it through http and parses the body; fetch and parse errors
     * both reach the caller.
     */
    public static List<Arrival> arrivals(Http http, String key, int stop) throws Exception {
        return parseArrivals(http.get(stopUrl(key, stop)));
    }

    public static List<Bus> buses(Http http, String key, String line, String dir) throws Exception {
        return parseBuses(http.get(routeUrl(key, line, dir)));
    }

    /**
     * Counts whole minutes, truncated: 59 s gives "", 45 min gives "45 min ago" and 150 min gives
     * "2 h 30 min ago". Unknown times (0 or -1) give "".
     */
    public static String age(long recordedMs, long nowMs) {
        if (recordedMs <= 0) return "";
        long m = (nowMs - recordedMs) / 60000;
        if (m < 1) return "";
        return (m < 60 ? m + "" : (m / 60) + " h " + (m % 60)) + " min ago";
    }

    // Arrivals whose position report is over 3 min old count as stale.
    public static final long STALE_MS = 180_000;

    public static boolean stale(Arrival a, long nowMs) {
        return a.recordedMs > 0 && nowMs - a.recordedMs > STALE_MS;
    }

    // "30 s old" / "5 min old"
    public static String posAge(long recordedMs, long nowMs) {
        if (recordedMs <= 0) return "age unknown";
        // Clock skew that puts the report in the future reads as 0 s. Up to 89 s shows seconds,
        // and 90 s becomes "1 min old" by truncation.
        long s = Math.max(0, (nowMs - recordedMs) / 1000);
        return s < 90 ? s + " s old" : (s / 60) + " min old";
    }

    public static String when(Arrival a, long nowMs) {
        if (a.etaMs < 0)
            return a.distance.isEmpty() ? "on the way" : a.distance;
        // Rounds to the nearest minute: 150 s ahead gives 3 min. Both 20 s ahead (rounds to 0) and
        // an ETA already passed (negative) show as Now.
        long m = Math.round((a.etaMs - nowMs) / 60000.0);
        return m <= 0 ? "Now" : m + " min";
    }

    // A service alert from SituationExchangeDelivery and the routes it affects.
    public static final class Situation {
        /**
         * Both stay 0 when the publication window or its time is missing or unparsable.
         */
        public long fromMs, toMs;
        public String summary = "", description = "";
        /**
         * Keeps insertion order and collapses duplicate routes.
         */
        public final LinkedHashSet<String> routes = new LinkedHashSet<>();
    }

    /**
     * Never throws: any parse failure ends the loops and returns the alerts gathered so far.
     */
    public static List<Situation> parseSituations(String json) {
        List<Situation> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json).getJSONObject("Siri")
                .getJSONObject("ServiceDelivery");
            JSONArray deliveries = root.optJSONArray("SituationExchangeDelivery");
            for (int i = 0; deliveries != null && i < deliveries.length(); i++) {
                JSONObject sx = deliveries.getJSONObject(i).optJSONObject("Situations");
                JSONArray elements = sx == null ? null : sx.optJSONArray("PtSituationElement");
                for (int e = 0; elements != null && e < elements.length(); e++) {
                    JSONObject el = elements.getJSONObject(e);
                    Situation s = new Situation();
                    s.summary = str(el, "Summary").trim();
                    s.description = str(el, "Description").trim();
                    // Falls back to the description's first line; if that is empty too, the alert
                    // is dropped below.
                    if (s.summary.isEmpty()) s.summary = s.description.split("\\n")[0];
                    JSONObject win = el.optJSONObject("PublicationWindow");
                    if (win != null) {
                        try { s.fromMs = OffsetDateTime.parse(win.optString("StartTime"))
                            .toInstant().toEpochMilli(); } catch (Exception ignored) {}
                        try { s.toMs = OffsetDateTime.parse(win.optString("EndTime"))
                            .toInstant().toEpochMilli(); } catch (Exception ignored) {}
                    }
                    JSONObject affects = el.optJSONObject("Affects");
                    JSONObject journeys = affects == null ? null
                        : affects.optJSONObject("VehicleJourneys");
                    JSONArray aff = journeys == null ? null
                        : journeys.optJSONArray("AffectedVehicleJourney");
                    for (int a = 0; aff != null && a < aff.length(); a++) {
                        String ref = aff.getJSONObject(a).optString("LineRef", "");
                        int us = ref.indexOf('_');
                        // Keeps the part after the first underscore, so a LineRef of "A_B1" is
                        // stored as B1; refs without an underscore are kept whole.
                        if (!ref.isEmpty()) s.routes.add(us >= 0 ? ref.substring(us + 1) : ref);
                    }
                    // Alerts repeated across deliveries are collapsed by summary, keeping the
                    // first one seen.
                    if (!s.summary.isEmpty()
                            && out.stream().noneMatch(x -> x.summary.equals(s.summary)))
                        out.add(s);
                }
            }
        } catch (Exception ignored) {
            // keep whatever was parsed before the error
        }
        return out;
    }
}
