/*
 * Launches the app's launcher activity in Robolectric against StandInServer, which serves
 * StandInServer.SITE at the configured server address. It waits for startup, then prints the
 * visible view tree and saves a screenshot through Screenshots. The server is stopped in finally,
 * so a failing launch doesn't leave its port taken.
 */
package com.obvanex.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.process.AppConfig;
import com.obvanex.appcloud.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: serves the bundled site with the server stand-in on the address the app's config
 * names, launches the MAIN/LAUNCHER activity as Android would, lets startup run, prints the view
 * tree and writes target/screenshots/launch.png. Not a *Test: run it with
 * mvn -q test -Dtest=AppLauncher (optional -Dlaunch.qualifiers=w360dp-h640dp-hdpi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String q = System.getProperty("launch.qualifiers", "");
        // Qualifiers set screen size and density before any activity is built, so the layout is
        // measured with them.
        if (!q.isEmpty()) RuntimeEnvironment.setQualifiers(q);
        Application app = RuntimeEnvironment.getApplication();
        // Serving at the config's own address lets the app's requests reach the bundled site
        // without changing any setting.
        StandInServer server = StandInServer.at(AppConfig.getInstance(app).getServerUrl(), StandInServer.SITE);
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The activity is looked up in the manifest the way the home screen finds it, so a
            // renamed launcher is still found. The first match is used.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
            String cls = found.get(0).activityInfo.name;
            main.setClassName(app.getPackageName(), cls);
            System.out.println("== launching " + cls);

            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            // setup runs create, start and resume and makes the window visible. The cast expects
            // the launcher to be an AppcloudActivity.
            AppcloudActivity a = (AppcloudActivity) Robolectric.buildActivity(c, main).setup().get();
            long deadline = System.currentTimeMillis() + 20_000;
            // Polls for up to 20 s, running posted main-looper work on each pass, until the start
            // screen is no longer visible and the web view has loaded a url. On timeout it carries
            // on and reports whatever state was reached.
            while (System.currentTimeMillis() < deadline
                    && (a.uiHolder.loadingView.startScreen.getVisibility() == View.VISIBLE
                        || shadowOf(a.webLayout.webView).getLastLoadedUrl() == null)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Thread.sleep(500);   // images arrive
            // A last idle lets work posted during the sleep land before the dump.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== page: " + shadowOf(a.webLayout.webView).getLastLoadedUrl());
            dump(a.getWindow().getDecorView(), "");
            File f = Screenshots.write(Screenshots.render(a), "launch.png");
            System.out.println("== screenshot: " + f.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void dump(View v, String indent) {
        // Gone views and everything under them are left out.
        if (v.getVisibility() == View.GONE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids set in code have no resource name; the NotFoundException is ignored and the id
            // is left out.
            try { sb.append(" @").append(v.getResources().getResourceName(v.getId())); }
            catch (Resources.NotFoundException ignored) { }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof ProgressBar) sb.append(" progress=").append(((ProgressBar) v).getProgress());
        // Each line reads indent, class, @id, "text" and then [left,top widthxheight], for example
        // TextView @pkg:id/title "Hi" [0,10 100x20].
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
