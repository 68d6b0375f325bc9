package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

    static Context loaded() throws Exception {
        Db.load(Host.app());
        return Host.app();
    }

    @Test public void windowAcrossMidnightTakesThePreviousServiceDay() throws Exception {
        List<Sched.Dep> d = Db.departures(loaded(), 301, "B41", -30, 30);
        assertTrue(d.stream().anyMatch(x -> x.min < 0));
        assertTrue(d.stream().anyMatch(x -> x.min >= 0 && x.min <= 30));
        assertTrue(d.stream().allMatch(x -> x.min >= -30 && x.min <= 30 && x.route.equals("B41")));
        for (int i = 1; i < d.size(); i++) assertTrue(d.get(i - 1).min <= d.get(i).min);
    }

    @Test public void addedAndRemovedDates() throws Exception {
        Context c = loaded();
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        try (SQLiteDatabase w = SQLiteDatabase.openDatabase(c.getDatabasePath(Db.FILE).getPath(), null, 0)) {
            w.execSQL("INSERT INTO exceptions SELECT id, ?, 2 FROM services", new Object[] {today});
            assertTrue(Db.departures(c, 304, null, 600, 700).isEmpty());
            w.execSQL("UPDATE exceptions SET type = 1 WHERE date = ?", new Object[] {today});
            w.execSQL("UPDATE services SET days = 0");
            List<Sched.Dep> d = Db.departures(c, 304, null, 600, 700);
            assertFalse(d.isEmpty());
            assertTrue(d.stream().anyMatch(x -> x.route.equals("B44")) && d.stream().anyMatch(x -> x.route.equals("B35")));
        }
    }

    @Test public void unknownStopKeepsAPlainName() throws Exception {
        assertEquals("Nostrand Av / Newkirk Av", Db.stop(loaded(), 305).name);
        assertEquals("Stop 999", Db.stop(Host.app(), 999).name);
    }
}
