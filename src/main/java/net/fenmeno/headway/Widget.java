/*
 * Draws a home-screen widget for the first favourite stop and keeps it current with a unique
 * periodic background job. Both onUpdate and the Refresh worker call draw. draw reads the
 * favourites from Store, loads a Board for the first one and pushes one RemoteViews to every
 * instance of the widget. schedule enqueues the job as "headway-widget" with KEEP, so repeated
 * calls leave a running schedule untouched. Refresh cancels that same name once no widgets remain,
 * and the next onUpdate enqueues it again.
 */
package net.fenmeno.headway;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Home-screen widget: the favourite stop, refreshed every ~15 min in the background. */
public class Widget extends AppWidgetProvider {

    static void schedule(Context c) {
        try {
            // The job runs only while a network connection exists. Any WorkManager exception is
            // swallowed, so a failed schedule never stops the widget from being drawn.
            PeriodicWorkRequest w = new PeriodicWorkRequest.Builder(Refresh.class, 15, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            WorkManager.getInstance(c.getApplicationContext())
                    .enqueueUniquePeriodicWork("headway-widget", ExistingPeriodicWorkPolicy.KEEP, w);
        } catch (Exception ignored) {
            // scheduling is best-effort
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        schedule(ctx);
        // goAsync keeps the broadcast alive while draw runs on its own thread, and finish sits in
        // finally so it is released even if draw throws.
        PendingResult pr = goAsync();
        Context app = ctx.getApplicationContext();
        new Thread(() -> { try { draw(app); } finally { pr.finish(); } }).start();
    }

    static void draw(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // The ids handed to onUpdate are ignored; every placed instance gets the same views, and
        // nothing is drawn when none exist.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, Widget.class));
        if (ids.length == 0) return;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget);

        List<Integer> favs = Store.favs(ctx);
        Db.Stop s = favs.isEmpty() ? null : Db.stop(ctx, favs.get(0));
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (s != null) open.putExtra("stop", s.id);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens whichever stop is the favourite now.
        rv.setOnClickPendingIntent(R.id.w_root,
                PendingIntent.getActivity(ctx, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (s == null) {
            rv.setTextViewText(R.id.w_title, "Headway");
            rv.setTextViewText(R.id.w_lines, "Star a stop in the app to see its buses here");
            rv.setTextViewText(R.id.w_foot, "");
        } else {
            // The 180 window matches the "next 3 hours" message below.
            Board b = Board.load(ctx, s.id, 180);
            StringBuilder body = new StringBuilder();
            int shown = 0;
            for (Live.Arrival a : b.live) {
                // shown counts rows across both loops and caps them at four, with live arrivals
                // taking slots first; with three live arrivals only one scheduled departure is
                // added.
                if (shown++ >= 4) break;
                // A positive etaMs is shown as a clock time; otherwise the arrival's distance text
                // is used.
                String eta = a.etaMs > 0 ? DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(a.etaMs)) : a.distance;
                body.append(eta).append("  ").append(a.route).append("  ").append(b.label(a, System.currentTimeMillis())).append("\n");
            }
            for (Sched.Dep d : b.sched) {
                if (shown++ >= 4) break;
                body.append(Sched.clock(d.min)).append("  ").append(d.route).append("  sched\n");
            }
            if (shown == 0) body.append(Db.ready(ctx) ? "No buses in the next 3 hours" : "Open the app once to load the timetable");
            // alert banner for a current situation touching any route on this board, or with no routes listed
            Set<String> shownRoutes = new HashSet<>();
            for (Live.Arrival a : b.live) shownRoutes.add(a.route);
            for (Sched.Dep d : b.sched) shownRoutes.add(d.route);
            long nowMs = System.currentTimeMillis();
            for (Live.Situation sit : b.alerts) {
                // A situation whose end time has passed is skipped, while toMs of 0 is treated as
                // having no end.
                if (sit.toMs > 0 && sit.toMs < nowMs) continue;
                boolean relevant = sit.routes.isEmpty();
                for (String rt : sit.routes) if (shownRoutes.contains(rt)) relevant = true;
                // Only the first relevant situation becomes a banner on top. A 75-character
                // summary is cut to 59 characters plus an ellipsis, giving 60.
                if (relevant) { body.insert(0, "⚠ " + (sit.summary.length() > 60 ? sit.summary.substring(0, 59) + "…" : sit.summary) + "\n"); break; }
            }

            rv.setTextViewText(R.id.w_title, Store.label(ctx, s.id, s.name));
            rv.setTextViewText(R.id.w_lines, body.toString().trim());
            String foot = "as of " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
            // A live error only matters when a key is set, and the footer then reports cached data
            // with its age, or plain schedule. Without an error, an empty live list still marks
            // the times as scheduled.
            if (b.hasKey && b.liveError != null)
                foot += b.fromCache ? " · live feed offline, last known " + Live.age(b.liveAt, System.currentTimeMillis())
                                    : " · live feed offline, scheduled";
            else if (b.live.isEmpty()) foot += " · scheduled times";
            rv.setTextViewText(R.id.w_foot, foot);
        }
        mgr.updateAppWidget(ids, rv);
    }

    public static class Refresh extends Worker {
        public Refresh(Context c, WorkerParameters p) { super(c, p); }
        @Override public Result doWork() {
            Context ctx = getApplicationContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr.getAppWidgetIds(new ComponentName(ctx, Widget.class)).length == 0) {
                // No widgets left on the launcher: stop waking the process for
                // nothing. onUpdate re-enqueues if one comes back.
                WorkManager.getInstance(ctx).cancelUniqueWork("headway-widget");
                return Result.success();
            }
            draw(ctx);
            // Keep a light low-frequency warm of the other favourites
            List<Integer> favs = Store.favs(ctx);
            // Favourites two to five are loaded with a 60 window while a key exists; the boards
            // themselves are discarded here.
            for (int i = 1; i < favs.size() && i < 5 && Store.hasKey(ctx); i++)
                Board.load(ctx, favs.get(i), 60);
            return Result.success();
        }
    }
}
