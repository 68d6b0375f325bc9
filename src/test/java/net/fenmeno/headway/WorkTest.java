/*
 * Tracks the widget refresh, held as unique work named "headway-widget", through WorkManager's
 * reported state. Opening the app with a key and favourites must draw the widget, warm the cache
 * of the other favourite and leave the work enqueued. Updating with no widget placed must cancel
 * the work.
 */
package net.fenmeno.headway;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import bustime.BusTime;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkTest {

    /**
     * get() blocks on the future, and any failure there becomes a test failure; with no work
     * entry, the state is null.
     */
    static WorkInfo.State state() {
        try {
            List<WorkInfo> w = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork("headway-widget").get();
            return w.isEmpty() ? null : w.get(0).getState();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void refreshDrawsWidgetAndWarmsOtherFavourites() throws Exception {
        BusTime.serve(BusTime.defaultState());
        Host.startProcess();
        Context c = Host.app();
        Store.key(c, "DEMOKEY");
        Store.toggleFav(c, 301);
        Store.toggleFav(c, 304);
        // Nothing is enqueued before the app is opened.
        assertNull(state());
        Host.open(0);
        assertTrue(Host.placeWidget().startsWith("Flatbush Av / Church Av\n"));
        // Stop 304 is not on the widget, so its cache filling shows that the refresh also fetches
        // the other favourites.
        Host.await(() -> Store.cachedLive(c, 304) != null);
        Host.await(() -> state() == WorkInfo.State.ENQUEUED);
    }

    @Test public void refreshWithNoWidgetLeftCancelsItself() throws Exception {
        Host.startProcess();
        Host.updateWidget();
        Host.await(() -> state() == WorkInfo.State.CANCELLED);
    }
}
