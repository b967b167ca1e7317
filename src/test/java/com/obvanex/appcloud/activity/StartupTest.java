/*
 * Drives the launcher activity AppMain under Robolectric against a local server serving the site,
 * and checks the startup path from the start screen and its progress bar, through the stored
 * version, resource list and global node, to the entry page with its toolbars. Each test gets a
 * fresh server in serve, which stop shuts down afterwards; the offline test also stops it itself,
 * so stop runs twice there. Pages are read from the shadow WebView's last loaded URL, and
 * idleUntil runs the looper until a condition holds because loading finishes asynchronously.
 */
package com.obvanex.appcloud.activity;

import static com.obvanex.appcloud.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.obvanex.appcloud.TestSupport;
import com.obvanex.appcloud.core.appui.clazz.LoadingView;
import com.obvanex.appcloud.process.AppConfig;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.FileUtil;
import com.obvanex.appcloud.process.NodeCache;
import com.obvanex.appcloud.process.ObjectStore;
import com.obvanex.appcloud.server.StandInServer;
import com.obvanex.appmill_s301.AppMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private StandInServer server;
    private Context app;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.serve(StandInServer.SITE);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds AppMain with the given intent and runs setup, which takes it through create, start,
     * resume and visible in one call.
     */
    private AppMain start(Intent intent) {
        return Robolectric.buildActivity(AppMain.class, intent).setup().get();
    }

    /**
     * Null until the WebView has loaded its first URL, which lets the idle conditions wait for a
     * page.
     */
    private static String page(AppcloudActivity a) {
        return shadowOf(a.webLayout.webView).getLastLoadedUrl();
    }

    @Test
    public void startRunsFromStartScreenToEntryPageWithItsLayout() throws Exception {
        // Only create runs here, so the start screen can be checked before start, postCreate and
        // resume let startup go on.
        ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class).create();
        AppMain a = c.get();
        LoadingView loading = a.uiHolder.loadingView;
        assertEquals(View.VISIBLE, loading.startScreen.getVisibility());
        int p = loading.startProgress.getProgress();
        // Right after create the progress must lie between 5 and 35 inclusive, so it has moved but
        // startup has not finished.
        assertTrue(p >= 5 && p <= 35);
        c.start().postCreate(null).resume().visible();
        // Waits for both the start screen to hide and a page to load, since either may come first.
        idleUntil(() -> loading.startScreen.getVisibility() == View.GONE && page(a) != null);
        assertEquals(100, loading.startProgress.getProgress());
        assertEquals(AppConfig.getInstance(app).getEntryHref(), page(a));
        assertEquals(2, a.uiHolder.topToolbar.getChildCount());
        assertEquals(View.VISIBLE, a.uiHolder.allToolbar.getVisibility());
        // Startup saves the fetched version and resource list as files under the app's base
        // directory, and the checks read them back through ObjectStore.
        String dir = FileUtil.getDir(a, "");
        assertTrue(ObjectStore.read(dir, "version").contains("\"versionCode\":1"));
        // The stored resource list must hold exactly this one image URL once trailing whitespace
        // is trimmed.
        assertEquals("[\"http://127.0.0.1:8301/img/bg.png\"]", ObjectStore.read(dir, "resList").trim());
        assertNotNull(NodeCache.getInstance(a).getNode(AppConfig.getInstance(app).getGlobalNodeUrl()));
        // Startup also starts PushService, which the shadow records as the next started service.
        assertEquals(PushService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineStartShowsBundledErrorPage() throws Exception {
        // A null active network makes the app see no connection, and stopping the server makes
        // every request fail, so startup has to fall back to the bundled error page.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        AppMain a = start(null);
        ShadowWebView web = shadowOf(a.webLayout.webView);
        // The errHelper JavaScript interface comes with the error page, so its presence shows the
        // fallback is done.
        idleUntil(() -> web.getJavascriptInterface("errHelper") != null);
        assertEquals("file:///android_asset/error.html", web.getLastLoadedUrl());
        assertEquals(View.GONE, a.uiHolder.loadingView.startScreen.getVisibility());
    }

    @Test
    public void launchUrlIsDispatchedOnceTheColumnsAreShown() throws Exception {
        // A URL given in EXTRA_URL with no target is expected to load only once the columns are
        // set up, which hasContentInited confirms.
        String url = TestSupport.url(server, "index?appkey=s301key&from=push");
        AppMain a = start(new Intent(app, AppMain.class).putExtra(AppConstants.EXTRA_URL, url));
        idleUntil(() -> url.equals(page(a)));
        assertTrue(a.uiHolder.componentsUi.hasContentInited());
    }

    @Test
    public void directLaunchUrlIsDispatchedAtOnce() throws Exception {
        String url = TestSupport.url(server, "index?appkey=s301key&from=direct");
        Intent intent = new Intent(app, AppMain.class).putExtra(AppConstants.EXTRA_URL, url)
                .putExtra("target", AppConstants.TARGET_DIRECT);
        // Seeds a saved version and a cached global node before launch; with TARGET_DIRECT the
        // test only waits for the launch URL to be loaded.
        ObjectStore.write(FileUtil.getDir(app, ""), "version", "{\"versionCode\":1}");
        NodeCache.getInstance(app).putNode(new com.obvanex.appcloud.core.appui.beans.NodeBean(
                AppConfig.getInstance(app).getGlobalNodeUrl(), "{\"webview\":{}}"));
        AppMain a = start(intent);
        idleUntil(() -> url.equals(page(a)));
    }
}
