/*
 * Stand-in for the MTA Bus Time SIRI feed, which can't be reached here. It serves the two calls
 * that the app's Live makes, stop-monitoring.json and vehicle-monitoring.json, over HTTPS on
 * 127.0.0.1:443, and computes each answer at the time of the request from its state: the keys it
 * accepts, its buses (route, direction, destination, position, load, when each last reported, and
 * its stops with the minutes to each) and its service alerts. stubs/bustime/state.json is the
 * state of a run; a test may hand in its own. Minutes and the "reported" seconds count from the
 * moment a state is handed in. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * trusts the certificate that the build makes with keytool through -Djavax.net.ssl.trustStore.
 */
package bustime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BusTime {
    private static final char[] PASS = "headway".toCharArray();
    private static HttpsServer server;
    private static JSONObject state;
    private static long since;

    private BusTime() {}

    public static String defaultState() throws Exception {
        return Files.readString(Path.of("stubs/bustime/state.json"));
    }

    /** Serves the given state from now on; the first call starts the server. */
    public static synchronized void serve(String json) throws Exception {
        state = new JSONObject(json);
        since = System.currentTimeMillis();
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/bustime.p12")) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/siri/", BusTime::handle);
        server.start();
    }

    private static void handle(HttpExchange x) {
        try (x) {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            JSONObject a = answer(x.getRequestURI().getPath(), q, System.currentTimeMillis());
            byte[] body = a == null ? new byte[0] : a.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(a == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the real Bus Time service, which takes DirectionRef as its own parameter and also
     * filters stop-monitoring by LineRef, this stub reads only key, MonitoringRef and LineRef.
     * Stop-monitoring ignores LineRef and lists every bus that still has the stop ahead, and
     * vehicle-monitoring takes the direction only from the suffix of LineRef.
     */
    private static synchronized JSONObject answer(String path, Map<String, String> q, long now) throws Exception {
        boolean atStop = path.endsWith("/stop-monitoring.json");
        if (!atStop && !path.endsWith("/vehicle-monitoring.json")) return null;
        JSONObject delivery = new JSONObject().put("ResponseTimestamp", time(now));
        JSONObject service = new JSONObject().put("ResponseTimestamp", time(now))
            .put(atStop ? "StopMonitoringDelivery" : "VehicleMonitoringDelivery", new JSONArray().put(delivery));
        JSONObject out = new JSONObject().put("Siri", new JSONObject().put("ServiceDelivery", service));
        String key = q.getOrDefault("key", "");
        boolean known = false;
        JSONArray keys = state.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) known |= keys.getString(i).equals(key);
        if (!known) {
            delivery.put("ErrorCondition", new JSONObject().put("OtherError",
                new JSONObject().put("ErrorText", "API key " + key + " is not authorized.")));
            return out;
        }
        // Unlike the real feed, which tracks live positions, the stub moves buses only by the
        // minutes passed since the state was served, and a stop stays ahead while its offset
        // exceeds this value.
        double at = (now - since) / 60_000.0;
        String stop = q.getOrDefault("MonitoringRef", ""), line = q.getOrDefault("LineRef", "");
        // LineRef is the line and the direction joined by "_"; the line may carry the agency ("MTA NYCT_B41").
        String dir = line.substring(line.lastIndexOf('_') + 1);
        line = line.contains("_") ? line.substring(0, line.lastIndexOf('_')) : line;
        line = line.substring(line.lastIndexOf('_') + 1);
        JSONArray found = new JSONArray(), buses = state.getJSONArray("buses");
        Set<String> routes = new HashSet<>();
        for (int i = 0; i < buses.length(); i++) {
            JSONObject b = buses.getJSONObject(i);
            JSONArray ahead = new JSONArray(), stops = b.getJSONArray("stops");
            for (int s = 0; s < stops.length(); s++) {
                if (atStop && stops.getJSONArray(s).getString(0).equals(stop)) routes.add(b.getString("route"));
                if (stops.getJSONArray(s).getDouble(1) > at) ahead.put(stops.getJSONArray(s));
            }
            JSONObject j = new JSONObject()
                .put("LineRef", "MTA NYCT_" + b.getString("route")).put("DirectionRef", "" + b.getInt("dir"))
                .put("PublishedLineName", new JSONArray().put(b.getString("route")))
                .put("DestinationName", new JSONArray().put(b.getString("dest")))
                .put("VehicleRef", b.getString("vehicle")).put("Bearing", b.getDouble("bearing"))
                .put("VehicleLocation", new JSONObject().put("Latitude", b.getDouble("lat")).put("Longitude", b.getDouble("lon")))
                .putOpt("Occupancy", b.optString("occupancy", null));
            JSONObject visit = new JSONObject().put("RecordedAtTime", time(since + b.getLong("reported") * 1000))
                .put("MonitoredVehicleJourney", j);
            if (atStop) {
                for (int s = 0; s < ahead.length(); s++)
                    if (ahead.getJSONArray(s).getString(0).equals(stop)) {
                        j.put("MonitoredCall", call(b, ahead.getJSONArray(s), s));
                        found.put(visit);
                    }
            } else if (b.getString("route").equalsIgnoreCase(line) && dir.equals("" + b.getInt("dir"))) {
                if (ahead.length() > 0) j.put("MonitoredCall", call(b, ahead.getJSONArray(0), 0));
                found.put(visit);
            }
        }
        delivery.put(atStop ? "MonitoredStopVisit" : "VehicleActivity", found);
        if (atStop) {
            JSONArray list = new JSONArray(), alerts = state.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                JSONArray affected = new JSONArray(), rs = a.getJSONArray("routes");
                boolean ours = rs.length() == 0;
                for (int r = 0; r < rs.length(); r++) {
                    ours |= routes.contains(rs.getString(r));
                    affected.put(new JSONObject().put("LineRef", "MTA NYCT_" + rs.getString(r)));
                }
                if (ours && a.getDouble("from") <= at && at <= a.getDouble("to"))
                    list.put(new JSONObject().put("Summary", new JSONArray().put(a.getString("summary")))
                        .put("Description", new JSONArray().put(a.getString("description")))
                        .put("PublicationWindow", new JSONObject()
                            .put("StartTime", time(since + a.getLong("from") * 60_000))
                            .put("EndTime", time(since + a.getLong("to") * 60_000)))
                        .put("Affects", new JSONObject().put("VehicleJourneys",
                            new JSONObject().put("AffectedVehicleJourney", affected))));
            }
            service.put("SituationExchangeDelivery", new JSONArray().put(new JSONObject()
                .put("Situations", new JSONObject().put("PtSituationElement", list))));
        }
        return out;
    }

    /** The bus's call at one stop ahead; stopsAway counts the stops ahead before it. */
    private static JSONObject call(JSONObject b, JSONArray stop, int stopsAway) throws Exception {
        JSONObject ext = new JSONObject().put("Distances", new JSONObject()
            .put("PresentableDistance", stopsAway == 0 ? "approaching" : stopsAway + (stopsAway == 1 ? " stop away" : " stops away"))
            .put("StopsFromCall", stopsAway));
        if (b.has("passengers"))
            ext.put("Capacities", new JSONObject().put("EstimatedPassengerCount", b.getInt("passengers"))
                .put("EstimatedPassengerCapacity", b.getInt("capacity")));
        return new JSONObject().put("StopPointRef", "MTA_" + stop.getString(0))
            .put("StopPointName", new JSONArray().put(state.getJSONObject("stops").optString(stop.getString(0))))
            .put("ExpectedArrivalTime", time(since + Math.round(stop.getDouble(1) * 60_000)))
            .put("Extensions", ext);
    }

    private static String time(long ms) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.of("America/New_York")).toString();
    }
}
