/*
 * Runs the live Bus Time features end to end under Robolectric against the local stub feed, which
 * feed() resets to its default state before each test. Most tests save a key through the UI with
 * withKey, then read the board text, the notifications AlertService posts, the widget, or the
 * results of direct Live calls. startedService builds the service from the start request the app
 * made, so a test must trigger one start for each call. Some tests call BusTime.serve in the
 * middle of the test to swap the feed's state, so that the key is rejected or every bus
 * disappears.
 */
package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import bustime.BusTime;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * serve also resets the stub's clock, so the minute offsets in the state count from the start
     * of each test.
     */
    @Before public void feed() throws Exception { BusTime.serve(BusTime.defaultState()); }

    /**
     * The key goes through the visible field and button, as a user's would, and the result is left
     * on stop 301's board for the caller to read.
     */
    static MainActivity withKey(String key) {
        MainActivity a = Host.open(301);
        Host.type(a, "Bus Time key", key);
        Host.tap(a, "Save key");
        return a;
    }

    /** The host starts the service that the app asked for. */
    static ServiceController<AlertService> startedService() {
        // getNextStartedService takes the next pending start request off Robolectric's queue, so
        // each call must match one start the app made.
        Intent i = shadowOf(Host.app()).getNextStartedService();
        // This delivers the request as start id 1; later commands sent on the same controller use
        // id 2.
        return Robolectric.buildService(AlertService.class, i).create().startCommand(0, 1);
    }

    static Notification posted(int id) {
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // The notification may not yet be posted when startCommand returns, so this polls until it
        // appears.
        Host.await(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Joins the title and the text with " / " so that one assertEquals checks both, for example
     * "B41 arrives in 4 min / Flatbush Av / Church Av · live".
     */
    static String words(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void liveBoardWithLabelsAndAlert() {
        String s = Host.screen(withKey("DEMOKEY"));
        // The default state's B41 detour alert must appear above the direction header, and the
        // rows below it carry LIVE, STALE or sched labels with crowding text.
        assertTrue(s, s.contains("Live\n⚠ B41 buses detoured at Church Av\nSouthbound B41"));
        assertTrue(s, s.contains("\n4 min  B41 to Kings Plaza via Flatbush AV  LIVE  ~24 aboard (seats free)"));
        assertTrue(s, s.contains("\n12 min  B41 to Kings Plaza via Flatbush AV  STALE  Standing room"));
        assertTrue(s, s.contains("  sched\n"));
    }

    @Test public void failedFeedFallsBackToLastKnown() throws Exception {
        MainActivity a = withKey("DEMOKEY");
        // An empty keys array makes the stub reject every key, so this board request fails and the
        // board must fall back on the reading cached by withKey.
        BusTime.serve(new JSONObject(BusTime.defaultState()).put("keys", new JSONArray()).toString());
        Host.type(a, "Stop code", "301");
        Host.tap(a, "Show board");
        String s = Host.screen(a);
        // The stub's error names the key it rejected, but the screen must show "(key)" in its
        // place.
        assertTrue(s, s.contains("Live feed offline: API key (key) is not authorized. · last known reading "));
        assertTrue(s, s.contains("\n4 min  B41 to Kings Plaza via Flatbush AV  LAST KNOWN"));
    }

    @Test public void badKeyShowsFeedErrorMaskedAndBlankClears() {
        MainActivity a = withKey("WRONG-KEY-42");
        String s = Host.screen(a);
        assertTrue(s, s.contains("Live feed offline: API key (key) is not authorized.\n"));
        assertFalse(s, s.contains("WRONG-KEY-42"));
        // A blank key counts as no key, so saving a single space must return the board to
        // scheduled times only.
        Host.type(a, "Bus Time key", " ");
        Host.tap(a, "Save key");
        assertTrue(Host.screen(a).contains("Scheduled times only"));
    }

    @Test public void watchedBusRaisesArrivalAlert() {
        // Tapping the 4 min row starts a watch, and because the bus is already within the alert
        // range, the service is expected to post notification 8 and stop itself.
        Host.tap(withKey("DEMOKEY"), "4 min  B41");
        ServiceController<AlertService> c = startedService();
        assertEquals("B41 arrives in 4 min / Flatbush Av / Church Av · live", words(posted(8)));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void scheduledWatchWithoutKeyAndStopWatching() throws Exception {
        long now = System.currentTimeMillis();
        // No key is saved in this test, so the alert can only come from the scheduled time given
        // here, three minutes ahead, and must be labelled as scheduled.
        AlertService.start(Host.app(), 301, "Flatbush Av / Church Av", "B41", null, now + 3 * 60_000, 5);
        startedService();
        assertEquals("B41 arrives in 3 min / Flatbush Av / Church Av · scheduled time (not live)", words(posted(8)));

        // At 40 minutes out, no arrival alert is due, so notification 7 carries a Stop watching
        // action. Sending that action queues another start, which is delivered as id 2 and must
        // stop the service.
        AlertService.start(Host.app(), 301, "Flatbush Av / Church Av", "B35", null, now + 40 * 60_000, 5);
        ServiceController<AlertService> c = startedService();
        Notification n = posted(7);
        assertEquals("Stop watching", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        c.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void watchLosesTrackAfterFourMisses() throws Exception {
        Host.tap(withKey("DEMOKEY"), "12 min  B41");
        // The buses are removed after the watch starts, so every later poll misses the watched
        // bus.
        BusTime.serve(new JSONObject(BusTime.defaultState()).put("buses", new JSONArray()).toString());
        // The service's private HandlerThread is reached by reflection so that its looper can be
        // advanced in fixed 30-second steps.
        Looper l = ((HandlerThread) ReflectionHelpers.getField(startedService().get(), "thread")).getLooper();
        // Three 30-second advances must be enough for the lost-track text to replace notification
        // 8.
        for (int i = 0; i < 3; i++) shadowOf(l).idleFor(Duration.ofSeconds(30));
        assertEquals("Lost track of the B41 / Bus Time stopped reporting that bus. Open Headway to pick another.",
            words(posted(8)));
    }

    @Test public void secondWatchWhileTickPollsLeavesOneLoop() throws Exception {
        MainActivity a = withKey("DEMOKEY");
        Host.tap(a, "12 min  B41");
        ServiceController<AlertService> c;
        synchronized (BusTime.class) { // the feed holds its answer, so the first tick stays mid-request
            c = startedService();
            // answer is static synchronized on BusTime, so an HTTP-Dispatcher thread in the
            // BLOCKED state means that the first tick's request is stuck inside the stub.
            Host.await(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED));
            Host.tap(a, "7 min  B35");
            // The second watch's start command arrives while the first tick is still waiting for
            // its answer.
            c.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        }
        Looper l = ((HandlerThread) ReflectionHelpers.getField(c.get(), "thread")).getLooper();
        shadowOf(l).idle();
        // Once the lock is released and the looper is drained, exactly one message must remain
        // queued, meaning one polling loop rather than two.
        assertEquals(1, ((ShadowPausedMessageQueue) shadowOf(l.getQueue())).internalGetSize());
    }

    @Test public void widgetWithKeyShowsLiveAndAlert() {
        // Starring stop 301 puts it on the widget; with a key, the widget must show the alert and
        // LIVE rows and no scheduled footer.
        Host.tap(withKey("DEMOKEY"), "☆ Star");
        String w = Host.placeWidget();
        assertTrue(w, w.startsWith("Flatbush Av / Church Av\n⚠ B41 buses detoured at Church Av\n"));
        assertTrue(w, w.contains("  B41  LIVE\n"));
        assertFalse(w, w.contains("scheduled"));
    }

    @Test public void liveCallsWithOwnHttp() throws Exception {
        // Any function from a URL to its body text serves as Live.Http. Here it is a plain URL
        // stream, which reaches the stub through the JVM's hosts file and trust store.
        Live.Http http = url -> {
            try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        };
        // Direction "0" of MTA NYCT_B41 has two buses in the default state, and the first one's
        // next stop is expected to be FLATBUSH AV/CHURCH AV.
        List<Live.Bus> buses = Live.buses(http, "DEMOKEY", "MTA NYCT_B41", "0");
        assertEquals(2, buses.size());
        assertEquals("MTA NYCT_7101", buses.get(0).vehicle);
        assertEquals("FLATBUSH AV/CHURCH AV", buses.get(0).next);
        List<Live.Arrival> at = Live.arrivals(http, "DEMOKEY", 304);
        assertEquals("B44", at.get(0).route);
        assertEquals("Seats free", at.get(0).crowd);
    }
}
