package net.fenmeno.headway;

import bustime.BusTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command, left out of the test run: Robolectric plays the phone. It starts the
 *  Bus Time stand-in, the app's process and MainActivity with the stop code -Dstop, types the key
 *  -Dkey into the app if one is given, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        BusTime.serve(BusTime.defaultState());
        Host.startProcess();
        MainActivity a = Host.open(Integer.getInteger("stop", 0));
        String key = System.getProperty("key", "");
        if (!key.isEmpty()) {
            Host.type(a, "Bus Time key", key);
            Host.tap(a, "Save key");
        }
        System.out.println(Host.screen(a));
    }
}
