/*
 * Runs a foreground service that follows one bus toward one stop and sounds an alert when it is
 * close. start packs the trip into an intent, and onStartCommand copies it into fields, creates
 * both channels, goes foreground and posts the first tick on a background thread. Each tick polls
 * live arrivals and falls back to the scheduled time. It then either fires the arrival alert and
 * stops, gives up with a lost-track alert, or refreshes the ongoing notification and reschedules
 * itself 30 s later. The watch field ties each tick loop to the newest start, so a restart
 * replaces the running watch.
 */
package net.fenmeno.headway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/** Foreground service that watches one bus. Each tick re-polls the live
 *  prediction, fires the loud alert inside the lead window, and gives up if
 *  the bus is lost or this has run for two hours. */
public class AlertService extends Service {
    static final String CH_TRACK = "tracking";
    static final String CH_ALERT = "arrival";

    private Handler handler;
    private HandlerThread thread;
    private String vehicle = "", route = "", stopName = "";
    private int stop, lead;
    private long schedMs, startedMs;
    private int misses;
    // startId of the newest watch; a tick of an older one ends without acting
    private volatile int watch;

    static void start(Context c, int stop, String stopName,
            String route, String vehicle, long schedMs, int lead) {
        // A null vehicle becomes "", which tick reads as "any bus on this route".
        c.startForegroundService(new Intent(c, AlertService.class)
            .putExtra("stop", stop).putExtra("stopName", stopName)
            .putExtra("route", route).putExtra("vehicle", vehicle == null ? "" : vehicle)
            .putExtra("schedMs", schedMs).putExtra("lead", lead));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent in, int flags, int startId) {
        // A null intent, or the "stop" action sent by the notification's button, ends the service
        // instead of starting a watch.
        if (in == null || "stop".equals(in.getAction())) { stopSelf(); return START_NOT_STICKY; }
        watch = startId;
        stop = in.getIntExtra("stop", 0);
        stopName = in.getStringExtra("stopName");
        route = in.getStringExtra("route");
        vehicle = in.getStringExtra("vehicle");
        schedMs = in.getLongExtra("schedMs", -1);
        // The lead time is in minutes and defaults to 5.
        lead = in.getIntExtra("lead", 5);
        startedMs = System.currentTimeMillis();
        misses = 0;

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_TRACK, "Watching a bus",
            NotificationManager.IMPORTANCE_LOW));
        // the arrival alert itself must be loud and vibrate
        NotificationChannel al = new NotificationChannel(CH_ALERT, "Bus arriving",
            NotificationManager.IMPORTANCE_HIGH);
        al.enableVibration(true);
        nm.createNotificationChannel(al);

        // Id 7 is the ongoing tracking notification, which tick overwrites in place; alerts use id
        // 8 so they never replace it.
        startForeground(7, tracking("Watching for the " + route + " at " + stopName),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // The thread is created once per service instance and reused by every later start.
        if (thread == null) {
            thread = new HandlerThread("headway-alert"); thread.start();
            handler = new Handler(thread.getLooper());
        }
        // Drops any pending tick from an earlier watch, and one that is mid-request ends at its
        // check on watch, so only one 30 s loop runs, for the newest bus.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> tick(startId));
        return START_NOT_STICKY;
    }

    private Notification tracking(String text) {
        PendingIntent stop = PendingIntent.getService(this, 1,
            new Intent(this, AlertService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CH_TRACK)
            .setSmallIcon(R.drawable.ic_bus).setContentTitle("Headway")
            .setContentText(text).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Stop watching", stop).build())
            .build();
    }

    private void tick(int id) {
        long now = System.currentTimeMillis();
        long eta = -1;
        boolean live = false;
        if (Store.hasKey(this)) {
            try {
                Live.Arrival best = null;
                for (Live.Arrival a : Live.arrivals(Db::http, Store.key(this), stop)) {
                    // Only arrivals on the same route, compared without case, and with a known eta
                    // are considered; with a vehicle set, the first match for that vehicle wins,
                    // otherwise the earliest eta does.
                    if (!route.equalsIgnoreCase(a.route) || a.etaMs < 0) continue;
                    if (!vehicle.isEmpty()) { if (vehicle.equals(a.vehicle)) { best = a; break; } }
                    else if (best == null || a.etaMs < best.etaMs) best = a;
                }
                // Misses count only while a specific vehicle is tracked but absent; a failed
                // request or a missing key adds none.
                if (best != null) { eta = best.etaMs; live = true; misses = 0; }
                else if (!vehicle.isEmpty()) misses++;
            } catch (Exception e) { /* transient; the timetable below still has our back */ }
        }
        // The request may have taken a while, so a newer start can have replaced this watch
        // meanwhile.
        if (id != watch) return;
        // no live reading: fall back to the scheduled time, if there is one
        if (eta < 0 && schedMs > 0) eta = schedMs; // scheduled

        // With lead 5 the threshold is 315,000 ms, so an eta 5 min 10 s away fires; an eta already
        // past gives a negative gap and fires too.
        if (eta > 0 && (eta - now) <= lead * 60_000L + 15_000) {
            fire(eta, now, live, id); return;
        }
        // Four straight misses, or two hours, ends it.
        if ((eta < 0 && misses >= 4) || now - startedMs > 7_200_000L) {
            // With a scheduled time, eta is never negative here, so only the two-hour limit can
            // end that watch.
            notifyOnce("Lost track of the " + route,
                "Bus Time stopped reporting that bus. Open Headway to pick another.");
            stopSelf(id); return;
        }
        // Minutes are rounded, so 90 s left shows as 2 min.
        long left = eta > 0 ? Math.round((eta - now) / 60_000.0) : -1;
        String mins = left >= 0 ? (": " + left + " min "
            + (live ? "(live)" : "(scheduled)")) : "";
        getSystemService(NotificationManager.class).notify(7,
            tracking(route + " at " + stopName + mins));
        // The same id is carried forward so the check at the top of the loop keeps working.
        handler.postDelayed(() -> tick(id), 30_000);
    }

    private void fire(long eta, long now, boolean live, int id) {
        // Clamping at 0 turns a passed or near eta into "arriving now"; 20 s rounds to 0.
        long mins = Math.max(0, Math.round((eta - now) / 60_000.0));
        notifyOnce(route + (mins == 0 ? " is arriving now" : " arrives in " + mins + " min"),
            stopName + (live ? " · live" : " · scheduled time (not live)"));
        stopSelf(id);
    }

    private void notifyOnce(String title, String body) {
        // Tapping opens MainActivity on this stop, reusing it when it is already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).putExtra("stop", stop)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(8, new Notification.Builder(this, CH_ALERT)
            .setSmallIcon(R.drawable.ic_bus).setContentTitle(title).setContentText(body)
            .setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_ALARM)
            .build());
    }

    @Override public void onDestroy() {
        // quitSafely lets messages already due finish and drops the delayed next tick.
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }
}
