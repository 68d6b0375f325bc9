package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void firstOpenLoadsTimetableAndShowsStopBoard() {
        assertFalse(Db.ready(Host.app()));
        MainActivity a = Host.open(301);
        assertTrue(Db.ready(Host.app()));
        String s = Host.screen(a);
        assertTrue(s, s.contains("Flatbush Av / Church Av (301)\n"));
        assertTrue(s, s.contains("Scheduled times only"));
        assertTrue(s, s.matches("(?s).*\n\\d+:\\d\\d [AP]M  B41 to (Kings Plaza|Downtown Brooklyn) via Flatbush AV  sched\n.*"));
    }

    @Test public void starOpensFirstFavouriteAndUnstars() {
        Host.tap(Host.open(304), "☆ Star");
        MainActivity a = Host.open(0);
        assertTrue(Host.screen(a).contains("Nostrand Av / Church Av (304)\n(★ Unstar)"));
        Host.tap(a, "★ Unstar");
        assertEquals(List.of(), Store.favs(Host.app()));
    }

    @Test public void nicknameWinsEverywhereAndBlankClears() {
        MainActivity a = Host.open(301);
        Host.type(a, "Nickname", "  Home ");
        Host.tap(a, "Save nickname");
        Host.tap(a, "☆ Star");
        assertTrue(Host.screen(a).contains("\nHome (301)\n"));
        assertTrue(Host.placeWidget().startsWith("Home\n"));
        Host.type(a, "Nickname", "");
        Host.tap(a, "Save nickname");
        assertTrue(Host.screen(a).contains("\nFlatbush Av / Church Av (301)\n"));
    }

    @Test public void otherAppsReadArrivalsOnceAllowed() throws Exception {
        List<String> replies = new ArrayList<>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { replies.add(i.getStringExtra("json")); }
        }, new IntentFilter(Snapshot.REPLY), Context.RECEIVER_EXPORTED);
        Intent ask = new Intent(Snapshot.ACTION).setPackage("net.fenmeno.headway").putExtra("stop", 301);
        Host.app().sendBroadcast(ask);
        Host.await(() -> replies.size() == 1);
        assertEquals("off", new JSONObject(replies.get(0)).getString("error"));

        Host.tap(Host.open(0), "Let other apps read arrivals");
        Host.app().sendBroadcast(ask);
        Host.await(() -> replies.size() == 2);
        JSONObject j = new JSONObject(replies.get(1));
        assertEquals(301, j.getInt("stop"));
        assertEquals(8, j.getJSONArray("scheduled").length());
        assertTrue(j.toString(), j.getJSONArray("scheduled").getJSONObject(0).getString("dest").contains(" via "));
    }
}
