package net.fenmeno.headway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The part that Android plays for the app, and a rider's eyes and hands on its screen. */
final class Host {
    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** As Android starts the app's process on a working phone: a validated network, then the
     *  providers that the manifest declares (WorkManager starts through androidx.startup). */
    static void startProcess() throws Exception {
        // A new process has none of the last one's singletons; Robolectric keeps them between tests.
        ReflectionHelpers.setStaticField(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(InitializationProvider.class.getClassLoader().loadClass("androidx.startup.AppInitializer"), "sInstance", null);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Robolectric.setupContentProvider(InitializationProvider.class, "net.fenmeno.headway.androidx-startup");
    }

    /** The launcher icon (stop 0) or the widget or alert (a stop code). */
    static MainActivity open(int stop) {
        Intent i = new Intent(app(), MainActivity.class);
        if (stop > 0) i.putExtra("stop", stop);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        settle(a);
        return a;
    }

    /** Runs the main thread until the screen has loaded. */
    static void settle(Activity a) { await(() -> !screen(a).contains("Loading…")); }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** What the screen shows, a line a view: [field], (button), [x] checkbox, text. */
    static String screen(Activity a) {
        StringBuilder out = new StringBuilder();
        walk(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void walk(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText e) out.append('[').append(e.length() > 0 ? e.getText() : e.getHint()).append("]\n");
        else if (v instanceof CheckBox c) out.append(c.isChecked() ? "[x] " : "[ ] ").append(c.getText()).append('\n');
        else if (v instanceof Button b) out.append('(').append(b.getText()).append(")\n");
        else if (v instanceof TextView t && t.length() > 0) out.append(t.getText()).append('\n');
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
    }

    /** The first view of the kind whose text (or hint) holds the given words. */
    static View find(View v, String words, Class<? extends TextView> kind) {
        if (kind.isInstance(v) && v.getVisibility() == View.VISIBLE && (((TextView) v).getText().toString().contains(words)
                || String.valueOf(((TextView) v).getHint()).contains(words)))
            return v;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), words, kind);
                if (f != null) return f;
            }
        return null;
    }

    static void tap(Activity a, String words) {
        View v = find(a.getWindow().getDecorView(), words, TextView.class);
        if (v == null) throw new AssertionError("no \"" + words + "\" on\n" + screen(a));
        v.performClick();
        settle(a);
    }

    static void type(Activity a, String hint, String text) {
        ((EditText) find(a.getWindow().getDecorView(), hint, EditText.class)).setText(text);
    }

    /** The launcher places the widget and asks it to draw; its text once drawn, a line a view. */
    static String placeWidget() {
        AppWidgetManager m = AppWidgetManager.getInstance(app());
        shadowOf(m).bindAppWidgetId(1, new ComponentName(app(), Widget.class));
        updateWidget();
        await(() -> shadowOf(m).getViewFor(1) != null);
        return widget();
    }

    static void updateWidget() {
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(new ComponentName(app(), Widget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
    }

    static String widget() {
        View v = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(1);
        return ((TextView) v.findViewById(R.id.w_title)).getText() + "\n" + ((TextView) v.findViewById(R.id.w_lines)).getText()
            + "\n" + ((TextView) v.findViewById(R.id.w_foot)).getText();
    }
}
