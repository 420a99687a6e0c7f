/*
 * Test helpers that drive the app through its real windows. roots lists every window's root view
 * through WindowManagerGlobal, and find, text and tap search those roots from the last one back
 * after letting the main looper run. mainScreen records each main screen it opens in the shared
 * opened list. The Process rule then destroys those screens and clears the SettingProxy singleton
 * after every test, so no screen or settings instance carries into the next test.
 * withRemoteConfig, waitFor and save cover swapping the served config, waiting on background
 * threads and drawing the screen to a file.
 */
package com.evtavan.violintuner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen shows: the root views of every window (activities, dialogs, popups), topmost last.
 */
public final class Screens {
    /**
     * Static, so it is shared by every test in the JVM; mainScreen adds to it and only
     * Process.after empties it.
     */
    private static final List<org.robolectric.android.controller.ActivityController<?>> opened = new ArrayList<>();

    /**
     * A test as one run of the app's process: after it, the main screens the test opened are closed
     * and the settings proxy is let go, so the next test's application start builds it anew.
     */
    public static class Process extends org.junit.rules.ExternalResource {
        @Override
        protected void after() {
            // ExternalResource calls after() even when the test failed, so opened screens are
            // always torn down here.
            for (org.robolectric.android.controller.ActivityController<?> screen : opened) {
                // Screens the test already destroyed are skipped; live ones go through pause, stop
                // and destroy in lifecycle order.
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            }
            opened.clear();
            // Runs after the screens are destroyed, so their teardown still uses the instance they
            // started with.
            newProcess();
        }
    }

    /**
     * Opens the main screen as the app does and runs its first 400 ms; the next test closes it.
     */
    public static org.robolectric.android.controller.ActivityController<
            com.evtavan.violintuner.startup.LingXinMainActivity> mainScreen() {
        org.robolectric.android.controller.ActivityController<com.evtavan.violintuner.startup.LingXinMainActivity> screen =
                org.robolectric.Robolectric.buildActivity(com.evtavan.violintuner.startup.LingXinMainActivity.class).setup();
        opened.add(screen);
        // Robolectric's main looper is paused, so only posts due within these 400 ms of looper
        // time run before the screen is handed back.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        return screen;
    }

    /**
     * A device that fetched the remote config just now: the main screen fetches none at start.
     */
    public static void configFetchedNow() {
        // The sync key gets the current wall-clock time; call this before mainScreen so the screen
        // sees it while starting.
        app.util.SettingProxy.getInstance().putLong("lingxintech_last_sync", System.currentTimeMillis());
    }

    /**
     * Each test is a new process: the settings proxy must find the new application's store.
     */
    private static void newProcess() {
        try {
            // The private static INSTANCE field is set to null by reflection; if the field is
            // missing, the IllegalStateException fails the test's teardown.
            java.lang.reflect.Field instance = app.util.SettingProxy.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<View> roots() {
        try {
            // WindowManagerGlobal is not public API, so it is loaded by name and each root name is
            // resolved to its view with getRootView.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Method rootView = global.getMethod("getRootView", String.class);
            List<View> roots = new ArrayList<>();
            for (String name : (String[]) global.getMethod("getViewRootNames").invoke(instance)) {
                roots.add((View) rootView.invoke(instance, name));
            }
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can call throwing
     * helpers directly.
     */
    public interface Body {
        void run() throws Exception;
    }

    /**
     * Runs body with the backend stand-in serving this remote config, then the shipped one again.
     */
    public static void withRemoteConfig(String json, Body body) throws Exception {
        // A new temp directory per call holds only get_config.json with the given JSON in UTF-8.
        java.io.File data = java.nio.file.Files.createTempDirectory("backend").toFile();
        java.nio.file.Files.write(new java.io.File(data, "get_config.json").toPath(),
                json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The property is set between a stop and a start, so the server that runs during the body
        // is the one started after backend.dir points at the new directory.
        backend.BackendServer.stop();
        System.setProperty("backend.dir", data.getPath());
        try {
            backend.BackendServer.start();
            body.run();
        } finally {
            backend.BackendServer.stop();
            System.clearProperty("backend.dir");
            backend.BackendServer.start();
        }
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on; 10 s at most.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // Wall-clock deadline, not looper time, because the awaited work runs on real background
        // threads; with about 20 ms per round that is roughly 500 checks.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs only what is due now on the main thread; the sleep gives background threads
            // real time to post their results.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The shown view with this id in the topmost window that has one, or null.
     */
    public static <T extends View> T find(int id) {
        List<View> roots = roots();
        // Searched from the last root back, so a dialog's view wins over one with the same id
        // underneath; a found view that is not shown is passed over and lower windows are tried.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                // Unchecked cast: a caller asking for the wrong type gets a ClassCastException at
                // its own assignment.
                return (T) view;
            }
        }
        return null;
    }

    /**
     * The text of the shown TextView with this id, after letting the windows settle for 100 ms.
     */
    public static String text(int id) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.widget.TextView view = find(id);
        // null when no shown view has this id.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Taps the shown view with this id, after letting the windows settle for 100 ms.
     */
    public static void tap(int id) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        View view = find(id);
        if (view == null) {
            throw new AssertionError("nothing shown with id " + id);
        }
        view.performClick();
    }

    /**
     * Draws the activity's window and the windows shown over it into a PNG file.
     */
    public static void save(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, which a decor view not yet laid out
        // has, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            // Draws the activity's decor, any window whose context is the activity and any other
            // shown root, each translated to its screen position; save and restore keep one
            // window's offset from adding to the next.
            if (root == decor || root.getContext() == activity || root.isShown()) {
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
