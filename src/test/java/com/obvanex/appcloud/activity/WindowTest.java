/*
 * Serves two node files from a temporary folder: p1's node defines top, all, picture, download and
 * setting toolbars whose buttons link to p1 and p2, while p2's node only makes the web view
 * visible, so the top toolbar's visibility tells which node is showing. open launches a window on
 * a URL and waits for its page, and link hands a URL to the WebView client as a tap would.
 * ColumnState.selectedIndex is static and is reset to 0 before each test because the column test
 * changes it. The tests run through toolbars and the menu key, back, link targets, columns, child
 * windows, result listeners and the web client's load, certificate and error paths.
 */
package com.obvanex.appcloud.activity;

import static com.obvanex.appcloud.TestSupport.idleUntil;
import static com.obvanex.appcloud.TestSupport.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;

import com.obvanex.appcloud.TestSupport;
import com.obvanex.appcloud.core.app.exit.ExitState;
import com.obvanex.appcloud.core.layout.ColumnState;
import com.obvanex.appcloud.core.layout.ElementButtonLayout;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/** A page window (AppcloudActivity): its node and page, links, keys, windows and web pages. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    @Rule public TemporaryFolder site = new TemporaryFolder();
    private StandInServer server;
    private String p1, p2;

    @Before
    public void serve() throws Exception {
        server = TestSupport.serve(site.getRoot());
        // The node for a page path X is written below as nodes/X.json, and both pages carry the
        // same appkey query.
        p1 = TestSupport.url(server, "p1?appkey=s301key");
        p2 = TestSupport.url(server, "p2?appkey=s301key");
        // One toolbar button: its text and the href it opens.
        String button = "{\"text\":\"%s\",\"href\":\"%s\"}";
        // Only the top toolbar has two buttons, A to p1 and B to p2, which gives the column test
        // an index 1 to select.
        write(site.getRoot(), "nodes/p1.json", "{\"toolbar\":{"
                + "\"top\":{\"identifier\":5,\"content\":[" + String.format(button, "A", p1) + "," + String.format(button, "B", p2) + "]},"
                + "\"all\":{\"identifier\":4,\"content\":[" + String.format(button, "C", p1) + "]},"
                + "\"picture\":{\"identifier\":2,\"content\":[" + String.format(button, "D", p1) + "]},"
                + "\"download\":{\"identifier\":3,\"content\":[" + String.format(button, "E", p1) + "]},"
                + "\"setting\":{\"identifier\":1,\"content\":[" + String.format(button, "F", p1) + "]}}}");
        write(site.getRoot(), "nodes/p2.json", "{\"webview\":{\"visible\":true}}");
        // Static column selection carries over between tests, so it starts each one at the first
        // column.
        ColumnState.selectedIndex = 0;
    }

    @After
    public void stop() {
        server.stop();
    }

    private AppcloudActivity open(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppcloudActivity.class).putExtra(AppConstants.EXTRA_URL, url);
        AppcloudActivity a = Robolectric.buildActivity(AppcloudActivity.class, intent).setup().get();
        // The != is a reference check, true for every string except the p1 field itself, so only
        // open(p1) also waits for the top toolbar to show.
        idleUntil(() -> url.equals(page(a)) && (url != p1 || a.uiHolder.topToolbar.getVisibility() == View.VISIBLE));
        return a;
    }

    private static String page(AppcloudActivity a) {
        return shadowOf(a.webLayout.webView).getLastLoadedUrl();
    }

    /** a link tapped in the page */
    private static boolean link(AppcloudActivity a, String url) {
        // True means the app took the URL over instead of letting the WebView load it.
        return shadowOf(a.webLayout.webView).getWebViewClient().shouldOverrideUrlLoading(a.webLayout.webView, url);
    }

    @Test
    public void windowShowsEachToolbarOfItsNodeThenThePage() throws Exception {
        AppcloudActivity a = open(p1);
        View[] bars = { a.uiHolder.topToolbar, a.uiHolder.allToolbar, a.uiHolder.pictureToolbar, a.uiHolder.downloadToolbar };
        for (View bar : bars) assertEquals(View.VISIBLE, bar.getVisibility());
        // Top holds A and B, and A shows as selected because selectedIndex is 0.
        assertEquals(2, a.uiHolder.topToolbar.getChildCount());
        assertEquals("D", ((ElementButtonLayout) a.uiHolder.pictureToolbar.getChildAt(0)).button.getText().toString());
        assertTrue(((ElementButtonLayout) a.uiHolder.topToolbar.getChildAt(0)).isSelectedState());
        assertEquals(1, a.uiHolder.settingToolbar.getChildCount());
        // The setting toolbar is built with its one button but stays hidden until the menu key
        // toggles it.
        assertEquals(View.GONE, a.uiHolder.settingToolbar.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(View.VISIBLE, a.uiHolder.settingToolbar.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(View.GONE, a.uiHolder.settingToolbar.getVisibility());
    }

    @Test
    public void backGoesToThePreviousPageThenClosesTheWindow() throws Exception {
        AppcloudActivity a = open(p1);
        // The app takes the p2 link over and loads it with p2's node, which hides the top toolbar.
        assertTrue(link(a, p2));
        idleUntil(() -> p2.equals(page(a)) && a.uiHolder.topToolbar.getVisibility() == View.GONE);
        // Back first returns to p1 and restores its toolbars; once there is no earlier page, back
        // finishes the window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idleUntil(() -> p1.equals(page(a)) && a.uiHolder.topToolbar.getVisibility() == View.VISIBLE);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksGoWhereTheirTargetSays() throws Exception {
        AppcloudActivity a = open(p1);
        // An empty href and the text null, even with spaces around it, are refused.
        assertFalse(a.launcher.handleHref(" null "));
        assertFalse(a.launcher.handleHref(""));
        // The new-page prefix starts another AppcloudActivity with the rest of the link in
        // EXTRA_URL.
        link(a, AppConstants.PREFIX_TARGET_NEW_PAGE + p2);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppcloudActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(p2, next.getStringExtra(AppConstants.EXTRA_URL));
        // The frame prefix loads p2 in this window and keeps p1's toolbars on screen.
        a.launcher.handleHref(AppConstants.PREFIX_TARGET_FRAME + p2);
        assertEquals(p2, page(a));
        assertEquals(View.VISIBLE, a.uiHolder.topToolbar.getVisibility());
        // A tel: link starts an activity carrying that URI as its data.
        link(a, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), shadowOf(a).getNextStartedActivity().getData());
        // From here startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, so sms: and the nohandler scheme have nowhere to go and the app is expected to
        // show each link as a tip.
        shadowOf(a.getApplication()).checkActivities(true);
        link(a, "sms:10086");
        a.launcher.handleHref(AppConstants.PREFIX_EXTERNAL_VIEW + "nohandler://x");
        link(a, "ui://tip?{\"message\":\"linked\"}");
        TestSupport.idleFor(300);
        assertNotNull(TestSupport.tip("nohandler://x"));
        assertNotNull(TestSupport.tip("linked"));
        assertNotNull(TestSupport.tip("sms:10086"));
        // The layout prefix switches to default_layout, which hides the top toolbar.
        a.launcher.handleHref(AppConstants.PREFIX_LAYOUT + "default_layout");
        idleUntil(() -> a.uiHolder.topToolbar.getVisibility() == View.GONE);
    }

    @Test
    public void columnTargetSelectsTheColumnAndRefreshesOnceThePageLoaded() throws Exception {
        AppcloudActivity a = open(p1);
        // The column prefix selects the top button whose href matches, index 1 for B, and loads p2
        // at once; the buttons show the new selection only after onPageFinished.
        a.launcher.handleHref(AppConstants.PREFIX_TARGET_COLUMN + p2);
        assertEquals(1, ColumnState.selectedIndex);
        assertEquals(p2, page(a));
        new AppWebClient(a).onPageFinished(a.webLayout.webView, p2);
        idleUntil(() -> ((ElementButtonLayout) a.uiHolder.topToolbar.getChildAt(1)).isSelectedState());
        assertFalse(((ElementButtonLayout) a.uiHolder.topToolbar.getChildAt(0)).isSelectedState());
    }

    @Test
    public void pageOpensWindowsWhichCloseOnBroadcastAndPassTheirExitNoticeOn() throws Exception {
        AppcloudActivity first = open(p1);
        // Opening a node window for a result records this window as ExitState.sourceActivity.
        TestSupport.bridge(first).openNodeActivityForResult(p2, "t");
        assertEquals(p2, shadowOf(first).getNextStartedActivity().getStringExtra(AppConstants.EXTRA_URL));
        assertSame(first, ExitState.sourceActivity);
        AppcloudActivity second = open(p2);
        // exitWithNotice finishes the second window and keeps the notice; the next window built
        // shows it as a tip and clears ExitState.notice.
        TestSupport.bridge(second).exitWithNotice("bye");
        assertTrue(second.isFinishing());
        Robolectric.buildActivity(AppcloudActivity.class).setup();
        TestSupport.idleFor(300);
        assertNotNull(TestSupport.tip("bye"));
        assertNull(ExitState.notice);
        // The close broadcast's action is the prefix plus the package name, and a window receiving
        // it finishes.
        first.sendBroadcast(new Intent(AppConstants.ACTION_CLOSE_PREFIX + first.getPackageName()));
        TestSupport.idleFor(50);
        assertTrue(first.isFinishing());
    }

    @Test
    public void resultListenerGetsOneResult() throws Exception {
        AppcloudActivity a = open(p1);
        AtomicInteger results = new AtomicInteger();
        Intent intent = new Intent(a, AppcloudActivity.class);
        // The listener is tied to request code 3; the result arrives once through the shadow and
        // once by a direct onActivityResult call, and must be counted only once.
        a.startActivityForListener((req, res, data) -> results.incrementAndGet(), intent, 3);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        a.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(1, results.get());
    }

    @Test
    public void webClientShowsLoadingRefusesBadCertificatesAndRecoversFromErrors() throws Exception {
        AppcloudActivity a = open(p1);
        AppWebClient client = new AppWebClient(a);
        client.onPageStarted(a.webLayout.webView, p2, null);
        assertEquals(View.VISIBLE, a.uiHolder.loadingView.loadingBar.getVisibility());
        client.onPageFinished(a.webLayout.webView, p2);
        assertEquals(View.GONE, a.uiHolder.loadingView.loadingBar.getVisibility());
        boolean[] cancelled = { false };
        // The client must call cancel on an SSL error, here passed as null, rather than proceed.
        client.onReceivedSslError(a.webLayout.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);

        String missing = TestSupport.url(server, "gone?appkey=s301key");
        // The node file for this page does not exist yet, so loading it sets settings.loadFailed;
        // onReceivedError then swaps in the bundled error page with its errHelper interface.
        a.webLayout.loadUrl(missing);
        idleUntil(() -> a.settings.loadFailed);
        client.onReceivedError(a.webLayout.webView, -2, "down", missing);
        assertEquals("file:///android_asset/error.html", page(a));
        AppWebClient.ErrHelper helper = (AppWebClient.ErrHelper) shadowOf(a.webLayout.webView).getJavascriptInterface("errHelper");
        // Writing the node now lets the reload started by refresh succeed.
        write(site.getRoot(), "nodes/gone.json", "{}");
        // refresh runs on another thread, as JavaScript interface calls do, and the test waits for
        // it before idling the looper until the reload lands.
        FutureTask<Void> bridge = new FutureTask<>(helper::refresh, null);
        new Thread(bridge).start();
        bridge.get();
        idleUntil(() -> missing.equals(page(a)) && !a.settings.loadFailed);
        // setNetConnect opens the system Wi-Fi settings screen.
        helper.setNetConnect();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
