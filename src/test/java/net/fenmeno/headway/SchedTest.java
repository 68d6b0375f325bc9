/*
 * Pins the pure helpers in Sched without Robolectric: the unpacking of 16-bit times, the
 * collection, ordering and de-duplication of departures, 12-hour clock text, name tidying, and the
 * service-day check.
 */
package net.fenmeno.headway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SchedTest {

    @Test public void unpackIgnoresOddByteAndNull() {
        // Pairs are read little-endian and unsigned: 0x2C,0x01 gives 300 and -1,-1 gives 65535,
        // while the unpaired trailing 7 is dropped.
        assertArrayEquals(new int[] {300, 65535}, Sched.unpack(new byte[] {0x2C, 0x01, -1, -1, 7}));
        assertEquals(0, Sched.unpack(null).length);
    }

    @Test public void collectShiftsByBaseDayWithInclusiveBounds() {
        List<Sched.Dep> out = new ArrayList<>();
        // Base day 1 adds 1440 minutes, turning 29, 30, 50 and 51 into 1469, 1470, 1490 and 1491,
        // and the inclusive bounds 1470..1490 keep only the two ends.
        Sched.collect(out, "B41", 0, "X", new byte[] {29, 0, 30, 0, 50, 0, 51, 0}, 1, 1470, 1490);
        assertEquals(2, out.size());
        assertEquals(1470, out.get(0).min);
        assertEquals(1490, out.get(1).min);
    }

    @Test public void sortedIsStableAndCollapsesRepeats() {
        Sched.Dep a = new Sched.Dep("B41", 0, "X", 600), b = new Sched.Dep("B35", 0, "Y", 600);
        // The last Dep repeats a's fields and collapses into it, ties at minute 600 keep their
        // input order, and the input list stays unchanged.
        List<Sched.Dep> in = List.of(new Sched.Dep("B44", 1, "Z", 700), a, b, new Sched.Dep("B41", 0, "X", 600));
        List<Sched.Dep> out = Sched.sorted(in);
        assertEquals(3, out.size());
        assertSame(a, out.get(0));
        assertSame(b, out.get(1));
        assertEquals(4, in.size());
    }

    @Test public void clockWrapsIntoOneDay() {
        // 1470 wraps to 00:30 and -30 to 23:30, and noon is written 12:00 PM.
        assertEquals("12:30 AM", Sched.clock(1470));
        assertEquals("11:30 PM", Sched.clock(-30));
        assertEquals("12:00 PM", Sched.clock(720));
    }

    @Test public void niceKeepsViaDigitsAndShortTokens() {
        // Words are title-cased, while "via", tokens with digits and two-letter tokens keep their
        // case, and extra spaces go.
        assertEquals("Livingston AV via Schwab R40ST NJ", Sched.nice("  LIVINGSTON  AV via SCHWAB R40ST NJ "));
        assertEquals("", Sched.nice(null));
    }

    @Test public void runsHonoursServiceModDatesAndWeekdayBit() {
        assertTrue(Sched.runs(0, 20260101, 20260102, 20270101, 3, 1));
        assertFalse(Sched.runs(127, 20260101, 20301231, 20261216, 2, 2));
        // With only bit 2 set, a range starting on 20261216 is accepted with 2, but it is rejected
        // when it starts a day later or with 3.
        assertTrue(Sched.runs(1 << 2, 20261216, 20261216, 20261216, 2, 0));
        assertFalse(Sched.runs(1 << 2, 20261217, 20301231, 20261216, 2, 0));
        assertFalse(Sched.runs(1 << 2, 20260101, 20301231, 20261216, 3, 0));
    }
}
