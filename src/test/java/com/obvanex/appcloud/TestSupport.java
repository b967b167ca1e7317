/*
 * Helpers shared by the tests. serve points the app's configured local addresses at a
 * StandInServer, and write builds site files. idleUntil and idleFor drive Robolectric's paused
 * main looper while background threads finish. bridge and tip reach the page bridge and the shown
 * toasts. Each wait loop idles the looper, then sleeps briefly so other threads can move on.
 */
package com.obvanex.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.Web_API;
import com.obvanex.appcloud.process.AppConfig;
import com.obvanex.appcloud.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the server stand-in on a free port, site files, waiting for the main looper. */
public final class TestSupport {
    private TestSupport() {}

    /** serves root on a free port and points the app's config addresses at it */
    public static StandInServer serve(File root) throws Exception {
        StandInServer server = new StandInServer(root, 0);
        Map<String, Object> settings = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            if (e.getValue() instanceof String) {
                e.setValue(((String) e.getValue()).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()));
            }
        }
        return server;
    }

    /** http://127.0.0.1:PORT/path */
    public static String url(StandInServer server, String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    public static File write(File root, String path, String content) throws Exception {
        return write(root, path, content.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(File root, String path, byte[] content) throws Exception {
        File f = new File(root, path);
        // Parent folders are made first, so nested paths like "a/b/c.txt" work; an existing file
        // is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /** runs the main looper until done holds; fails after 10 s */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so a condition made true only by posted work
            // is seen. The deadline is checked after the condition, so a final check always runs
            // before failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** runs the main looper for ms, letting background work land */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Unlike idleUntil, this never fails; it only spends the time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** the page bridge ("webApi") of the window's web view */
    public static Web_API.PageBridge bridge(AppcloudActivity a) {
        // The cast fails if the object registered as webApi is not a PageBridge.
        return (Web_API.PageBridge) shadowOf(a.webLayout.webView).getJavascriptInterface("webApi");
    }

    /** a shown tip (a toast with a text view) whose text holds text, null when none; tips of earlier tests may still show */
    public static Toast tip(String text) {
        for (Object t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().toArray()) {
            // Toasts whose view is not a TextView are skipped, and the first match in showing
            // order is returned.
            if (((Toast) t).getView() instanceof TextView && ((TextView) ((Toast) t).getView()).getText().toString().contains(text)) {
                return (Toast) t;
            }
        }
        return null;
    }
}
