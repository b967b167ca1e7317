package com.obvanex.appcloud.process;

import static com.obvanex.appcloud.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.beans.*;
import com.obvanex.appcloud.core.layout.ElementButtonLayout;
import com.obvanex.appcloud.server.StandInServer;
import java.io.File;
import java.util.Objects;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodeProcesserTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  StandInServer server;
  File site;
  AppcloudActivity a;
  int calls;
  NodeProcesser.Callback cb = () -> calls++;

  @Before public void setUp() throws Exception {
    site = tmp.getRoot();
    server = serve(site);
    // cacheMode is static, so it is reset here and in tearDown to stop one test's mode from
    // reaching another.
    AppConstants.cacheMode = 0;
  }

  @After public void tearDown() {
    server.stop();
    AppConstants.cacheMode = 0;
  }

  static String node(String t) { return "{'toolbar':{'top':{'identifier':5,'content':[{'text':'" + t + "'}]}}}"; }

  String page(String n) { return url(server, n + "?appkey=s301key"); }

  String nodeUrl(String n) { return url(server, "node?appkey=s301key&node=" + n); }

  NodeCache cache() { return NodeCache.getInstance(a); }

  String cached(String n) { NodeBean b = cache().getNode(nodeUrl(n)); return b == null ? null : b.getJson(); }

  /**
   * Stores "C" in the cache and writes "S" for the server, so the visible text tells which copy is
   * rendered.
   */
  void cache(String n, String t) throws Exception {
    cache().putNode(new NodeBean(nodeUrl(n), node(t)));
    write(site, "nodes/" + n + ".json", node("S"));
  }

  void open(String u) {
    a = Robolectric.buildActivity(AppcloudActivity.class, new Intent().putExtra(AppConstants.EXTRA_URL, u)).setup().get();
  }

  String top() {
    var t = a.uiHolder.topToolbar;
    // 0 is View.VISIBLE; a hidden or empty toolbar counts as no text.
    return t.getVisibility() != 0 || t.getChildCount() == 0 ? null : ((ElementButtonLayout) t.getChildAt(0)).data.text;
  }

  void waitTop(String t) throws Exception { idleUntil(() -> Objects.equals(t, top())); }

  @Test public void cachedCopyFirstThenDifferingServerCopyCallbackOnce() throws Exception {
    open(null);
    cache("n", "C");
    a.settings.openNode(page("n"), cb);
    // The callback runs synchronously once, when the cached copy is shown.
    assertEquals(1, calls);
    waitTop("S");
    // The differing server copy replaces the view and the cache entry, and the callback does not
    // run a second time.
    assertEquals(node("S"), cached("n"));
    idleFor(200);
    assertEquals(1, calls);
  }

  @Test public void cacheOnlyNeverAsksServerOnlyWaitsAndFallsBackToCache() throws Exception {
    open(null);
    cache("m", "C");
    AppConstants.cacheMode = AppConstants.CACHE_MODE_CACHE_ONLY;
    a.settings.openNode(page("m"), null);
    waitTop("C");
    // In cache-only mode the cached "C" stays on screen and in the cache even after waiting, so
    // the server is never asked.
    idleFor(300);
    assertEquals("C", top());
    assertEquals(node("C"), cached("m"));
    AppConstants.cacheMode = AppConstants.CACHE_MODE_SERVER_ONLY;
    // In server-only mode the callback waits until the server copy "S" arrives.
    a.settings.openNode(page("m"), cb);
    assertEquals(0, calls);
    waitTop("S");
    assertEquals(1, calls);
    // "z" has no server file, so the server-only request fails and the cached "T" is shown.
    cache().putNode(new NodeBean(nodeUrl("z"), node("T")));
    a.settings.openNode(page("z"), null);
    waitTop("T");
  }

  @Test public void failedRequestKeepsCacheElseDefaultAndLoadFailed() throws Exception {
    open(null);
    cache().putNode(new NodeBean(nodeUrl("y"), node("C")));
    a.settings.openNode(page("y"), null);
    var bar = a.uiHolder.loadingView.loadingBar;
    // The loading bar is visible right after openNode and hides once the failed request ends. The
    // cached "C" remains and loadFailed stays false.
    assertEquals(0, bar.getVisibility());
    idleUntil(() -> bar.getVisibility() != 0);
    waitTop("C");
    assertFalse(a.settings.loadFailed);
    // "x" is neither cached nor served, so loadFailed is set, the top toolbar ends up empty and
    // the callback runs once.
    a.settings.openNode(page("x"), cb);
    idleUntil(() -> a.settings.loadFailed);
    waitTop(null);
    assertEquals(1, calls);
  }

  @Test public void localAndUnusableAddressesRenderBundledLayouts() throws Exception {
    write(site, "nodes/n.json", node("S"));
    open(page("n"));
    waitTop("S");
    a.settings.openNode("layout://default_layout", cb);
    assertEquals(1, calls);
    waitTop(null);
    a.settings.openNode(page("n"), null);
    waitTop("S");
    a.settings.openNode(null, cb);
    waitTop(null);
    assertEquals(2, calls);
  }

  @Test public void foreignKeyGoesThroughExternalLinkNodeOnce() throws Exception {
    write(site, "nodes/externallink.json", node("E"));
    // A page with a foreign appkey opens the externallink node, and pageQuery gains "&appid=301".
    open(url(server, "p?appkey=other"));
    waitTop("E");
    assertEquals("appkey=other&appid=301", a.settings.pageQuery);
    // A second foreign address calls back at once and leaves the loading bar hidden, so the
    // externallink node is not loaded again.
    a.settings.openNode(url(server, "q?appkey=other"), cb);
    assertEquals(1, calls);
    assertNotEquals(0, a.uiHolder.loadingView.loadingBar.getVisibility());
  }

  @Test public void photoNodeSetsSinglePictureFlagAndId() throws Exception {
    open(url(server, "photo?appkey=s301key&pid=12"));
    var g = a.uiHolder.galleryApi;
    assertTrue(g.isViewSinglePicFlag());
    var f = g.getClass().getDeclaredField("viewPicCid");
    f.setAccessible(true);
    // pid=12 from the photo address is stored in the gallery's private viewPicCid field.
    assertEquals(12, f.getInt(g));
  }

  @Test public void reloadShowsTheServersNewCopy() throws Exception {
    write(site, "nodes/n.json", node("S"));
    open(page("n"));
    waitTop("S");
    write(site, "nodes/n.json", node("T"));
    // reload fetches the server copy again, updating both the cache entry and the toolbar.
    a.settings.reload();
    idleUntil(() -> node("T").equals(cached("n")));
    waitTop("T");
  }

  @Test public void globalNodeCachedAppliedAtOnceElseFetchedAndEntryLoadedOn200() throws Exception {
    open(null);
    var m = a.settings.nodeRenderer;
    // Empty global styles make it visible whether loadGlobalNode applied anything.
    m.applyLayout(new LayoutBean("{}"));
    write(site, "nodes/index.json", node("I"));
    String g = AppConfig.getInstance(a).getGlobalNodeUrl(), entry = page("index");
    var web = shadowOf(a.webLayout.webView);
    a.settings.loadGlobalNode();
    // With no global.json served, nothing is applied and the entry page is not loaded.
    idleFor(300);
    assertTrue(m.getStyles().isEmpty());
    assertNull(web.getLastLoadedUrl());
    write(site, "nodes/global.json", "{'toolbar':{'all':{'identifier':4}}}");
    a.settings.loadGlobalNode();
    // Once global.json is served, its "all" toolbar (identifier 4) is applied, the node is cached
    // under the global URL and the index entry page is loaded.
    idleUntil(() -> entry.equals(web.getLastLoadedUrl()));
    assertTrue(m.getStyles().containsKey(4));
    assertNotNull(cache().getNode(g));
    cache().putNode(new NodeBean(g, node("G")));
    // A cached global node is applied synchronously, with no waiting.
    a.settings.loadGlobalNode();
    assertTrue(m.getStyles().containsKey(5));
  }

  @Test public void nodeUrlTaskGivesLandingAddressOrNull() throws Exception {
    open(null);
    write(site, "a.redirect", url(server, "b"));
    write(site, "b", "");
    String[] r = new String[3];
    // NodeUrlTask reports the address a request finally lands on. For "a", whose .redirect file
    // names "b", that is b's URL. An unusable address like "abc" gives null.
    new NodeUrlTask(a, s -> r[0] = s).execute(url(server, "a"));
    new NodeUrlTask(a, s -> r[1] = s + "!").execute("abc");
    idleUntil(() -> r[0] != null && r[1] != null);
    assertEquals(url(server, "b") + "null!", r[0] + r[1]);
    shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    // With no active network the task gives null synchronously, before any idling.
    new NodeUrlTask(a, s -> r[2] = s + "!").execute(url(server, "a"));
    assertEquals("null!", r[2]);
  }
}
