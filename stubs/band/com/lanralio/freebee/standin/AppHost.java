package com.lanralio.freebee.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android's system for the app under Robolectric, and no more: it creates,
 * starts, binds and destroys the app's services when the app asks (Robolectric only records the
 * calls), runs the main looper with the fake clock following real time (the app's own background
 * threads run in real time anyway), starts the launcher activity and follows startActivity calls
 * as an activity stack. Call it from the test thread only.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Fake milliseconds per real millisecond for delayed posts on the main looper and on the app's HandlerThreads. */
    public double clockSpeed = 1;

    private final ShadowApplication system = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ComponentName, Running> services = new HashMap<>();
    private final Map<ServiceConnection, Running> connections = new IdentityHashMap<>();
    /** Connections of a closed run that the app never unbound: Android drops them with their components. */
    private final Set<ServiceConnection> dropped = Collections.newSetFromMap(new IdentityHashMap<>());
    private long lastTick = System.nanoTime();
    private int startId;

    private static final class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started, selfStopSeen;
    }

    public AppHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the phone's Bluetooth is on
    }

    /** Starts the manifest's launcher activity and returns it. */
    public Activity startApp() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Keeps the system running until the condition holds (true) or the time is up (false). */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            boolean acted = pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(acted ? 20 : 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * One round: advance the fake clock, then run the due main-looper tasks one at a time, serving
     * the app after each. The round ends early once the system did something for the app (a
     * service or activity call), so the app's other threads get time before the next dispatch,
     * as they would between processes; it then returns true.
     */
    public boolean pump() {
        long now = System.nanoTime();
        long ms = (long) ((now - lastTick) / 1e6 * clockSpeed);
        if (ms > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            lastTick = now;
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (serve()) return true;
        while (!main.isIdle()) {
            main.runOneTask();
            if (serve()) return true;
        }
        return false;
    }

    // ---- user actions ----

    /** The view with this id in the front dialog, or else in the top activity. */
    public <V extends View> V view(int id) {
        for (View root : windows(true)) {
            View v = root.findViewById(id);
            if (v != null) return (V) v;
        }
        return null;
    }

    public void click(int id) {
        View v = view(id);
        if (v == null) throw new IllegalStateException("no view " + app.getResources().getResourceEntryName(id) + " on screen");
        v.performClick();
        runFor(100);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        runFor(100);
    }

    public void clickItem(int listId, int position) {
        ListView list = view(listId);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        runFor(100);
    }

    /** The user leaves the app (home) and comes back to the same screen. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause().stop();
        runFor(100);
        c.restart().resume();
        runFor(100);
    }

    /**
     * The user closes the app: its activities are destroyed, then its services. Robolectric keeps
     * the app's statics (EventBus included) for the next test in the same JVM, so end each run with this.
     */
    public void close() {
        runFor(100);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (i == stack.size() - 1) c.pause().stop();
            c.destroy();
        }
        stack.clear();
        runFor(100);
        connections.clear();
        dropped.addAll(system.getBoundServiceConnections());
        for (Running r : new ArrayList<>(services.values())) {
            r.started = false;
            stopIfIdle(r);
        }
    }

    // ---- what the screen shows ----

    /** Writes a PNG of the top activity with any shown dialogs over it. */
    public void screenshot(File png) throws IOException {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = windows(false);
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (i == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            } else {
                canvas.drawColor(0x99000000);
                root.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h * 9 / 10, View.MeasureSpec.AT_MOST));
            }
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            int save = canvas.save();
            canvas.translate((w - root.getMeasuredWidth()) / 2f, (h - root.getMeasuredHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown TextViews (buttons and fields included), activity first, then dialogs. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows(false)) collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // a laid-out view outside the window (a pager's neighbour page) is not shown either
        if (!v.isShown() || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Window decor views: the top activity, then shown dialogs (or the reverse). */
    private List<View> windows(boolean frontFirst) {
        List<View> roots = new ArrayList<>();
        if (top() != null) roots.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && !roots.contains(d.getWindow().getDecorView())) roots.add(d.getWindow().getDecorView());
        if (frontFirst) java.util.Collections.reverse(roots);
        return roots;
    }

    // ---- the system's part ----

    /** Does what the app asked of the system since the last call; true if there was anything. */
    private boolean serve() {
        boolean did = serveServices();
        for (Intent next; (next = system.getNextStartedActivity()) != null; did = true) launch(next);
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
            if (c.get().isFinishing()) {
                finish(c);
                did = true;
            }
        return did;
    }

    private void launch(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("AppHost: nothing here handles " + intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            if (below != null) below.stop();
            for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).destroy();
            stack.clear();
        } else if (below != null) {
            below.stop();
        }
        stack.add(c);
    }

    private void finish(ActivityController<? extends Activity> c) {
        boolean wasTop = c == stack.get(stack.size() - 1);
        stack.remove(c);
        if (wasTop) {
            c.pause();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            c.stop();
        }
        c.destroy();
    }

    /**
     * Robolectric records startService and bindService in one list (both add the intent) and the
     * bound connections in another; the connections that are new since the last round are the
     * binds, and their intents are taken to be the last ones of the round. The service's own
     * lifecycle methods are called directly, as Robolectric's controller would also run the main
     * looper. A service's onBind runs once, when it is created.
     */
    private boolean serveServices() {
        int before = services.size() + connections.size();
        List<ServiceConnection> bound = system.getBoundServiceConnections();
        List<ServiceConnection> fresh = new ArrayList<>();
        for (ServiceConnection c : bound) if (!connections.containsKey(c) && !dropped.contains(c) && !fresh.contains(c)) fresh.add(c);
        for (ServiceConnection c : new ArrayList<>(connections.keySet()))
            if (!bound.contains(c)) {
                Running r = connections.remove(c);
                if (!connections.containsValue(r)) r.controller.get().onUnbind(r.controller.getIntent());
                stopIfIdle(r);
            }
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = system.getNextStartedService()) != null; ) intents.add(i);
        int starts = Math.max(0, intents.size() - fresh.size());
        Set<ComponentName> existing = new HashSet<>(services.keySet());
        for (int k = 0; k < intents.size(); k++) {
            Intent intent = intents.get(k);
            Running r = running(intent);
            if (k < starts) {
                r.started = true;
                r.controller.get().onStartCommand(intent, 0, ++startId);
            } else {
                ServiceConnection c = fresh.get(k - starts);
                connections.put(c, r);
                // Robolectric answers a bind itself with what it was told for that intent, which
                // is nothing while the service did not yet exist.
                if (!existing.contains(intent.getComponent()))
                    new Handler(Looper.getMainLooper()).post(() -> c.onServiceConnected(intent.getComponent(), r.binder));
            }
        }
        for (Intent i; (i = system.getNextStoppedService()) != null; ) {
            Running r = services.get(i.getComponent());
            if (r != null) {
                r.started = false;
                stopIfIdle(r);
            }
        }
        for (Running r : new ArrayList<>(services.values()))
            if (shadowOf(r.controller.get()).isStoppedBySelf() && !r.selfStopSeen) {
                r.selfStopSeen = true;
                r.started = false;
                stopIfIdle(r);
            }
        return !intents.isEmpty() || before != services.size() + connections.size();
    }

    private Running running(Intent intent) {
        Running r = services.get(intent.getComponent());
        if (r == null) {
            r = new Running();
            try {
                r.controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            r.binder = r.controller.get().onBind(intent);
            services.put(intent.getComponent(), r);
            system.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()), intent.getComponent(), r.binder);
        }
        return r;
    }

    /** A service goes when it is neither started nor bound. */
    private void stopIfIdle(Running r) {
        if (r.started || connections.containsValue(r) || !services.containsValue(r)) return;
        ComponentName name = new ComponentName(app, r.controller.get().getClass());
        services.remove(name);
        system.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), null, null);
        r.controller.get().onDestroy();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Running r = services.get(new ComponentName(app, cls));
        return r == null ? null : (T) r.controller.get();
    }
}
