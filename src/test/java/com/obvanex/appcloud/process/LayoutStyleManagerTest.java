/*
 * Tests LayoutStyleManager: applyLayout installs global styles keyed by identifier, and loadLayout
 * merges a node layout onto a copy of them and refreshes the views. setUp applies a global layout
 * with a green button style for identifier 5, a top toolbar (5) with two items and an "all"
 * toolbar (4). It then loads a node that overrides only item viewId 2 and sets the web, ad,
 * comment, downloader, audio, video, gallery and background views. It waits until the top toolbar
 * shows two buttons. The tests check the merge, the page bridge calls and the fallback to the
 * default layout.
 */
package com.obvanex.appcloud.process;

import static com.obvanex.appcloud.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.Web_API;
import com.obvanex.appcloud.core.appui.beans.LayoutBean;
import com.obvanex.appcloud.core.appui.clazz.AppUi;
import com.obvanex.appcloud.core.layout.ElementButtonLayout;
import java.util.Set;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutStyleManagerTest {
  AppcloudActivity a;
  AppUi u;
  LayoutStyleManager m;

  @Before public void setUp() throws Exception {
    a = Robolectric.buildActivity(AppcloudActivity.class, new Intent()).setup().get();
    u = a.uiHolder;
    m = a.settings.nodeRenderer;
    m.applyLayout(new LayoutBean("{'button':[{'identifier':5,'textColor':'0xff00ff00'}],'toolbar':{"
        + "'top':{'identifier':5,'bgColor':'0xff112233','content':[{'viewId':1,'text':'g1'},{'viewId':2,'text':'g2'}]},"
        + "'all':{'identifier':4,'content':[{'text':'a1'}]}},'audio':{'text':'au'}}"));
    // The node changes only the text of viewId 2; item 1, the toolbar colour and the "all" content
    // must come from the global layout.
    m.loadLayout(new LayoutBean("{'toolbar':{'top':{'identifier':5,'content':[{'viewId':2,'text':'n2'}]},'all':{'identifier':4}},"
        + "'webview':{'visible':false},'adsview':{'text':'ad'},'commentBar':{'text':'cm'},'downloaderview':{'text':'dl'},"
        + "'audio':{'content':[{'title':'t','url':'u'}]},'video':{'content':[{'title':'v'}]},'gallery':{'praiseNum':'7'},"
        + "'bgimage':'b','mask':'m'}"));
    idleUntil(() -> u.topToolbar.getChildCount() == 2);
  }

  static String text(View bar, int i) { return ((ElementButtonLayout) ((android.view.ViewGroup) bar).getChildAt(i)).data.text; }

  static int color(View v) { return ((ColorDrawable) v.getBackground()).getColor(); }

  @Test public void loadLayoutMergesNodeOntoCopyOfGlobalStylesAndRefreshesViews() throws Exception {
    assertEquals("g1", text(u.topToolbar, 0));
    assertEquals("n2", text(u.topToolbar, 1));
    // The merged item still carries the global button style's text colour.
    assertEquals(0xff00ff00, ((ElementButtonLayout) u.topToolbar.getChildAt(1)).data.textColor);
    assertEquals(0xff112233, color(u.topToolbar));
    assertEquals("a1", text(u.allToolbar, 0));
    // The global style still reads "g2", so the node was merged onto a copy and not onto the
    // global styles.
    assertEquals("g2", m.getStyles().get(5).getItemStyles().get(2).getString("text"));
    assertEquals(View.GONE, a.webLayout.getVisibility());
    assertEquals("ad", u.adsView.getText().toString());
    assertEquals("cm", u.commentBar.getText().toString());
    assertEquals("dl", u.downloaderView.getText().toString());
    assertEquals(1, u.audioApi.getPlaylistSize());
    assertEquals("7", u.galleryApi.getViewPicPraiseNum());
    // The "video" command uses the node's video content to start an activity.
    u.handleCommand("video");
    assertNotNull(shadowOf(a).getNextStartedActivity());
    // A node without a webview entry makes the web layout visible again, so a previous node's
    // settings do not persist.
    m.loadLayout(new LayoutBean("{'adsview':{'text':'ad2'}}"));
    idleUntil(() -> "ad2".equals(u.adsView.getText().toString()));
    assertEquals(View.VISIBLE, a.webLayout.getVisibility());
  }

  @Test public void backgroundAndMaskShowCachedImages() throws Exception {
    Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    // The keys match the node's bgimage "b" and mask "m", so refreshViews finds both images in the
    // cache.
    BitmapCache.getInstance(a).put("b", b);
    BitmapCache.getInstance(a).put("m", b);
    m.refreshViews();
    assertNotNull(u.backgroundView.image.getDrawable());
    assertNotNull(u.backgroundView.mask.getDrawable());
  }

  @Test public void pageBridgeMergesAttributesContentAndPlayerStyleAndCallsBack() throws Exception {
    Web_API.PageBridge b = com.obvanex.appcloud.TestSupport.bridge(a);
    // Changing the toolbar colour through the bridge keeps the node's item text "n2".
    b.loadAttributes("[{'identifier':5,'bgColor':'0xffff0000'}]");
    idleUntil(() -> color(u.topToolbar) == 0xffff0000);
    assertEquals("n2", text(u.topToolbar, 1));
    // context 4 targets the "all" toolbar, and viewId 1 targets its first item.
    b.loadContent("[{'context':4,'viewId':1,'text':'X'}]");
    idleUntil(() -> "X".equals(text(u.allToolbar, 0)));
    // Returns the requested properties as JSON and also loads the onSuccess callback with that
    // JSON in the web view.
    String r = b.buildJsCallbackParams("{'gps':{'viewId':2,'context':5},'props':['text'],'onSuccess':'cb'}");
    assertEquals("{\"text\":\"n2\"}", r);
    assertEquals("javascript:cb(" + r + ")", shadowOf(a.webLayout.webView).getLastLoadedUrl());
    // The player style update is merged into the audio style, which keeps its global "au" text
    // next to the new bgColor.
    b.updatePlayerStyle("{'bgColor':'1'}");
    JSONObject s = m.getStyles().get(AppConstants.TYPE_AUDIO).getStyle();
    assertEquals("1" + "au", s.getString("bgColor") + s.getString("text"));
  }

  @Test public void unparseableLayoutFallsBackToDefaultLayout() throws Exception {
    // Unparseable global layout text leaves only the web view style.
    m.applyLayout(new LayoutBean("x"));
    assertEquals(Set.of(AppConstants.TYPE_WEBVIEW), m.getStyles().keySet());
    // Unparseable node text shows the web view and hides the top toolbar.
    m.loadLayout(new LayoutBean("x"));
    idleUntil(() -> a.webLayout.getVisibility() == View.VISIBLE && u.topToolbar.getVisibility() == View.GONE);
  }
}
