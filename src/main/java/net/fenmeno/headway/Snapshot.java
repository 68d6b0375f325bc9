package net.fenmeno.headway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

// Lets other apps ask for a stop's board as a JSON string.
//
//   request:  action net.fenmeno.headway.GET_ARRIVALS, extra "stop" = N
//   reply:    action net.fenmeno.headway.ARRIVALS carrying extras "stop"
//             and "json". For ordered broadcasts the JSON is also the
//             broadcast's result data.
//
// The payload holds the cached live arrivals (minus buses that left over a
// minute ago) plus up to 8 scheduled departures in the next two hours.
// The feature has to be switched on in Headway's settings.
public final class Snapshot extends BroadcastReceiver {
    static final String ACTION = "net.fenmeno.headway.GET_ARRIVALS";
    static final String REPLY = "net.fenmeno.headway.ARRIVALS";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Intents with any other action get no reply.
        if (!ACTION.equals(intent.getAction())) return;
        Bundle b = intent.getExtras();
        // stop may be a number or text. Text keeps only its digits, so "stop 301" gives 301. A
        // missing, digitless or overflowing value leaves -1.
        Object raw = b == null ? null : b.get("stop");
        int stop = -1;
        try {
            stop = raw instanceof Number n ? n.intValue()
                : Integer.parseInt(String.valueOf(raw).replaceAll("\\D", ""));
        } catch (Exception ignored) {}
        String json;
        // The setting is checked first, so with the feature off even a bad stop gets the "off"
        // error.
        if (!Store.sp(ctx).getBoolean("allowSnapshot", false)) {
            json = "{\"error\":\"off\",\"message\":"
                + "\"Turn on 'Let other apps read arrivals' in Headway settings\"}";
        } else if (stop <= 0) {
            json = "{\"error\":\"stop\",\"message\":"
                + "\"Send the stop code as the extra 'stop'\"}";
        } else {
            json = build(ctx, stop, System.currentTimeMillis()).toString();
        }
        // The JSON goes out as result data (ordered broadcasts only) and in the reply extras.
        if (isOrderedBroadcast()) setResultData(json);
        // A reply is sent for errors too, with stop -1 when it could not be read.
        ctx.sendBroadcast(new Intent(REPLY)
            .putExtra("stop", stop).putExtra("json", json));
    }

    /**
     * Live data comes only from the cache. An absent cache entry, or one over an hour old, gives
     * an empty live array and no liveAgeSec.
     */
    static JSONObject build(Context ctx, int stop, long now) {
        JSONObject out = new JSONObject();
        try {
            out.put("stop", stop).put("at", now);

            Store.Cached c = Store.cachedLive(ctx, stop);
            JSONArray live = new JSONArray();
            if (c != null) {
                out.put("liveAgeSec", (now - c.at) / 1000);
                for (Live.Arrival a : Live.parseArrivals(c.json)) {
                    // Arrivals with no prediction are kept, as are those due up to 60 s ago.
                    if (a.etaMs >= 0 && a.etaMs <= now - 60_000) continue; // left
                    live.put(new JSONObject()
                        .put("route", a.route)
                        .put("dest", a.dest)
                        .put("etaMs", a.etaMs)       // -1 = no prediction yet
                        .put("stopsAway", a.stopsAway));
                }
            }
            out.put("live", live);

            JSONArray sched = new JSONArray();
            // The window covers the next 120 minutes and at most 8 entries, taken in the order
            // returned.
            int nowMin = Board.nowMin();
            for (Sched.Dep d : Db.departures(ctx, stop, null,
                    nowMin, nowMin + 120)) {
                if (sched.length() >= 8) break;
                sched.put(new JSONObject()
                    .put("route", d.route)
                    .put("dest", Sched.nice(d.headsign))
                    .put("time", Sched.clock(d.min))
                    .put("epochMs", Board.epoch(d.min)));
            }
            out.put("scheduled", sched);
        } catch (Exception e) {
            try { out.put("error", "read"); } catch (Exception ignored) {}
        }
        return out;
    }
}
