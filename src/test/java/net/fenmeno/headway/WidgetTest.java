/*
 * Checks the widget without a key: it asks for a star until a stop is favoured, then shows the
 * first favourite with scheduled rows. Tapping the widget opens MainActivity on that stop, and an
 * activity already showing another stop must switch to it.
 */
package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test public void showsFirstFavouriteAndOpensIt() throws Exception {
        Host.startProcess();
        String w = Host.placeWidget();
        assertTrue(w, w.contains("Star a stop in the app to see its buses here"));
        Host.tap(Host.open(301), "☆ Star");
        w = Host.placeWidget();
        assertTrue(w, w.startsWith("Flatbush Av / Church Av\n"));
        assertTrue(w, w.contains("  B41  sched"));
        assertTrue(w, w.contains("· scheduled times"));
        // Clicking the root of widget id 1 must start MainActivity with the extra stop=301.
        shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(1).findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(301, open.getIntExtra("stop", 0));
        // The activity starts on stop 304 and only then receives the widget's intent through
        // newIntent, so it must move to 301 rather than keep its first stop.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class,
            new Intent(Host.app(), MainActivity.class).putExtra("stop", 304)).setup();
        shown.newIntent(open);
        Host.settle(shown.get());
        assertTrue(Host.screen(shown.get()).contains("\nFlatbush Av / Church Av (301)\n"));
    }
}
