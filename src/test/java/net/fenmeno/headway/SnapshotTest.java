/*
 * Drives the snapshot broadcast as another app would: ask() sends an ordered broadcast to this
 * package and waits for the JSON that the app's receiver leaves as result data. The app must
 * answer "off" until the allowSnapshot preference is set, and only then judge the stop. Live
 * arrivals that passed too long ago are left out of the answer.
 */
package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {

    /** Another app's ordered request; the JSON that comes back as its result data. */
    static JSONObject ask(Object stop) throws Exception {
        Intent i = new Intent(Snapshot.ACTION).setPackage("net.fenmeno.headway");
        if (stop instanceof String s) i.putExtra("stop", s); else i.putExtra("stop", (Integer) stop);
        String[] result = new String[1];
        // This final receiver runs after the app's receiver, so result data already holds the
        // answer.
        Host.app().sendOrderedBroadcast(i, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent r) { result[0] = getResultData(); }
        }, null, 0, null, null);
        Host.await(() -> result[0] != null);
        return new JSONObject(result[0]);
    }

    @Test public void offComesBeforeABadStop() throws Exception {
        assertEquals("off", ask("none").getString("error"));
        Store.sp(Host.app()).edit().putBoolean("allowSnapshot", true).apply();
        assertEquals("stop", ask("none").getString("error"));
    }

    @Test public void textStopCodeAndBusesThatLeftDropped() throws Exception {
        Context c = Host.app();
        Store.sp(c).edit().putBoolean("allowSnapshot", true).apply();
        String visits = "";
        // The buses arrived 120 and 30 seconds ago or arrive in 300 seconds, and each route name
        // carries its offset, for example "B-30".
        for (int s : new int[] {-120, -30, 300})
            visits += ",{\"MonitoredVehicleJourney\":{\"PublishedLineName\":\"B" + s + "\",\"MonitoredCall\":"
                + "{\"ExpectedArrivalTime\":\"" + OffsetDateTime.now().plusSeconds(s) + "\"}}}";
        Store.saveLive(c, 301, LiveRulesTest.stop("{\"MonitoredStopVisit\":[" + visits.substring(1) + "]}"));
        // The text "stop 301" must still resolve to stop 301.
        JSONObject j = ask("stop 301");
        assertEquals(301, j.getInt("stop"));
        JSONArray live = j.getJSONArray("live");
        // Only the bus 120 seconds past is dropped while the one 30 seconds past stays, so the
        // cut-off lies between the two.
        assertEquals(2, live.length());
        assertEquals("B-30", live.getJSONObject(0).getString("route"));
        assertEquals("B300", live.getJSONObject(1).getString("route"));
    }
}
