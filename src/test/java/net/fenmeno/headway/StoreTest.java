/*
 * Checks Store against Robolectric's SharedPreferences: trimming of the saved key, the favourites
 * parser's handling of a bad entry, and the live cache's expiry on read and its pruning on save.
 */
package net.fenmeno.headway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test public void keyIsTrimmedAndBlankIsNone() {
        Context c = Host.app();
        Store.key(c, "  abc ");
        assertEquals("abc", Store.key(c));
        // Writing the preference directly skips the setter's trimming, so hasKey itself must treat
        // whitespace as no key.
        Store.sp(c).edit().putString("mtaKey", "   ").apply();
        assertFalse(Store.hasKey(c));
    }

    @Test public void favouritesKeepEntriesBeforeABadOne() {
        Store.sp(Host.app()).edit().putString("favs", "[301, 302, \"x\", 303]").apply();
        // Parsing stops at "x", keeping 301 and 302 and losing 303 after it.
        assertEquals(List.of(301, 302), Store.favs(Host.app()));
    }

    @Test public void cacheExpiresAfterAnHourAndOldStopsArePruned() {
        Context c = Host.app();
        SharedPreferences lc = c.getSharedPreferences("livecache", 0);
        long now = System.currentTimeMillis();
        // s301 is one second past CACHE_MAX_MS and s302 is 86,401 seconds old. Reading 301 gives
        // null but leaves it stored, and saving 303 prunes only 302.
        lc.edit().putString("s301", "{}").putLong("t301", now - Store.CACHE_MAX_MS - 1000)
            .putString("s302", "{}").putLong("t302", now - 86_401_000L).apply();
        assertNull(Store.cachedLive(c, 301));
        Store.saveLive(c, 303, "{}");
        assertNotNull(lc.getString("s301", null));
        assertFalse(lc.contains("s302") || lc.contains("t302"));
        assertEquals("{}", Store.cachedLive(c, 303).json);
    }
}
