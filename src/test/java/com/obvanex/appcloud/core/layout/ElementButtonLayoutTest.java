package com.obvanex.appcloud.core.layout;

import static com.obvanex.appcloud.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.obvanex.appcloud.process.DisplayUtils.dipToPx;
import static android.view.MotionEvent.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.RelativeLayout;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.model.Data;
import com.obvanex.appcloud.process.*;
import com.obvanex.appcloud.server.StandInServer;
import com.obvanex.appmill_s301.R;
import java.io.ByteArrayOutputStream;
import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ElementButtonLayoutTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    AppcloudActivity a;

    @Before public void setUp() throws Exception {
        server = serve(tmp.getRoot());
        write(tmp.getRoot(), "img/w.png", png(40, 10));
        write(tmp.getRoot(), "img/t.png", png(10, 40));
        // Reset before the activity is built, so a selection left by an earlier test cannot mark a
        // button as selected.
        ColumnState.selectedIndex = -1;
        a = Robolectric.buildActivity(AppcloudActivity.class, new Intent()).setup().get();
    }

    @After public void tearDown() { server.stop(); ColumnState.selectedIndex = -1; }

    /**
     * Only the size of the encoded PNG matters; its pixels are blank.
     */
    public static byte[] png(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }
    String u(String p) { return url(server, p); }
    /**
     * Follows the order the view needs: parseData fills Data, then applyData renders it.
     */
    ElementButtonLayout btn(String json) throws Exception {
        ElementButtonLayout b = new ElementButtonLayout(a);
        b.parseData(new JSONObject(json));
        b.applyData();
        return b;
    }
    /**
     * Returns null for colour or missing drawables, so the shape checks keep polling until a real
     * bitmap is set.
     */
    public static Bitmap bmp(Object d) { return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null; }
    static boolean wide(Drawable d) { Bitmap b = bmp(d); return b != null && b.getWidth() > b.getHeight(); }
    static boolean tall(Drawable d) { Bitmap b = bmp(d); return b != null && b.getWidth() < b.getHeight(); }
    static void touch(ElementButtonLayout b, int action) { b.dispatchTouchEvent(obtain(0, 0, action, 0, 0, 0)); }

    @Test public void toolbarLaysOutButtonsWithTextColourIconAndBackground() throws Exception {
        ToolPanelAPI bar = a.uiHolder.topToolbar;
        // The first button has padded text, a "0x" colour, textAlign 3 (which puts the icon in the
        // top compound slot, index 1) and an icon size of 20x5 dip. The second button has only
        // text and the same identifier and layout.
        bar.setContent(new JSONArray("[{text:' Home ',textColor:'0xff0000ff',textAlign:3,identifier:1,layout:4,iconWidth:20,iconHeight:5,"
                + "icon:'" + u("img/t.png") + "',bgImg:'" + u("img/t.png") + "'},{text:'B',identifier:1,layout:4}]"));
        ElementButtonLayout b0 = (ElementButtonLayout) bar.getChildAt(0), b1 = (ElementButtonLayout) bar.getChildAt(1);
        assertEquals("Home", b0.button.getText().toString());
        assertEquals(0xff0000ff, b0.button.getCurrentTextColor());
        // The second button is placed RIGHT_OF the first button's id.
        assertEquals(b0.getId(), ((RelativeLayout.LayoutParams) b1.getLayoutParams()).getRule(RelativeLayout.RIGHT_OF));
        idleUntil(() -> tall(b0.getBackground()) && bmp(b0.button.getCompoundDrawables()[1]) != null);
        Bitmap icon = bmp(b0.button.getCompoundDrawables()[1]);
        // The icon is scaled to the declared iconWidth and iconHeight in pixels, even though the
        // source t.png is 10x40.
        assertEquals(dipToPx(20), icon.getWidth());
        assertEquals(dipToPx(5), icon.getHeight());
    }

    @Test public void selectedButtonShowsSelectedImageIconAndTextColour() throws Exception {
        // Index 0 makes the first button set by setContent start in its selected state.
        ColumnState.selectedIndex = 0;
        // While selected, the button uses textActiveColor, foreImg as background and toggleIcon as
        // icon. Otherwise it uses textColor, bgImg and icon. "?i" gives the icon its own URL,
        // separate from bgImg.
        a.uiHolder.topToolbar.setContent(new JSONArray("[{textColor:'#ff0000ff',textActiveColor:'#ffff0000',textAlign:3,bgImg:'" + u("img/w.png")
                + "',foreImg:'" + u("img/t.png") + "',icon:'" + u("img/w.png?i") + "',toggleIcon:'local://icon'}]"));
        ElementButtonLayout b = (ElementButtonLayout) a.uiHolder.topToolbar.getChildAt(0);
        assertTrue(b.isSelectedState());
        assertEquals(0xffff0000, b.button.getCurrentTextColor());
        // The selected icon is local, so its 48-pixel-wide bitmap is present straight away with no
        // waiting.
        assertEquals(48, bmp(b.button.getCompoundDrawables()[1]).getWidth());
        idleUntil(() -> tall(b.getBackground()));
        // After a further 200 ms the background is still tall, so no later load of the unselected
        // wide image replaced it.
        idleFor(200);
        assertTrue(tall(b.getBackground()));
        b.setSelectedState(false);
        assertEquals(0xff0000ff, b.button.getCurrentTextColor());
        // Deselecting restores textColor at once; the wide background and remote icon then arrive
        // asynchronously.
        idleUntil(() -> wide(b.getBackground()) && wide(b.button.getCompoundDrawables()[1]));
    }

    @Test public void remoteBackgroundShowsCachedCopyAndReloadsOnlyWhenNotCurrent() throws Exception {
        Bitmap cached = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        // Caches a wide bitmap under URLs whose served file is tall. A wide drawable means the
        // cached copy is shown; a tall one means it was reloaded from the server.
        BitmapCache.getInstance(a).put(u("img/t.png"), cached);
        BitmapCache.getInstance(a).put(u("img/t.png?c"), cached);
        // Only the "?c" URL is marked current, so only the plain URL counts as stale.
        DataCollector.getInstance().markCurrent(u("img/t.png?c"));
        ElementButtonLayout stale = btn("{bgImg:'" + u("img/t.png") + "'}"), current = btn("{bgImg:'" + u("img/t.png?c") + "'}");
        assertTrue(wide(stale.getBackground()) && wide(current.getBackground()));
        // The stale button swaps in the server copy. The current one still holds the cached wide
        // copy after 200 ms, so it was not reloaded.
        idleUntil(() -> tall(stale.getBackground()));
        idleFor(200);
        assertTrue(wide(current.getBackground()));
    }

    @Test public void localImagesComeFromDrawablesOrAssets() throws Exception {
        ElementButtonLayout b = btn("{bgImg:'local://play_btn',foreImg:'local://pause_btn',icon:'local://cache/98805eaaa82da8e35e0643bb32b2db68',textAlign:3}");
        assertEquals(R.drawable.play_btn, shadowOf(b.getBackground()).getCreatedFromResId());
        assertEquals(64, bmp(b.button.getCompoundDrawables()[1]).getWidth());
        // Selecting swaps the background from bgImg to foreImg.
        b.setSelectedState(true);
        assertEquals(R.drawable.pause_btn, shadowOf(b.getBackground()).getCreatedFromResId());
    }

    @Test public void pressAndReleaseClearsBadgeRunsCallbackAndOpensHref() throws Exception {
        String page = u("page?appkey=s301key");
        ElementButtonLayout b = btn("{href:'" + page + "',target:'frame',onClickCallback:'cb'}");
        int[] actions = {0};
        // Counts how many times the action listener fires.
        b.setActionListener(id -> actions[0]++);
        b.setBadgeText("3");
        // The badge container is the layout's second child; setBadgeText adds one view to it.
        ViewGroup badges = (ViewGroup) b.getChildAt(1);
        touch(b, ACTION_DOWN);
        // A press that is cancelled must not count as a click.
        touch(b, ACTION_CANCEL);
        b.setSelectedState(true);
        touch(b, ACTION_DOWN);
        // A press and release while the button is selected fires nothing and leaves the badge in
        // place.
        touch(b, ACTION_UP);
        assertEquals(0, actions[0]);
        assertEquals(1, badges.getChildCount());
        b.lock();
        // After lock(), the same press and release fires the listener once and clears the badge.
        touch(b, ACTION_DOWN);
        touch(b, ACTION_UP);
        assertEquals(1, actions[0]);
        assertEquals(0, badges.getChildCount());
        b.setBadgeText("4");
        assertEquals(1, badges.getChildCount());
        // href is loaded into the web view at once, and onClickCallback runs 50 ms later as
        // "javascript:cb()".
        assertEquals(page, shadowOf(a.webLayout.webView).getLastLoadedUrl());
        idleFor(50);
        assertEquals("javascript:cb()", shadowOf(a.webLayout.webView).getLastLoadedUrl());
    }

    @Test public void parseDataMergesDefaultsAndFallbacks() throws Exception {
        ElementButtonLayout b = new ElementButtonLayout(a);
        // context 7 becomes identifier 7. A six-digit colour gets full alpha, so "#112233" gives
        // 0xff112233 and also sets textActiveColor. An unparseable bgColor gives -2. The foreImg
        // value "ab" is not kept and bgImg takes its place.
        Data d = b.parseData(new JSONObject("{context:7,text:' Hi ',textColor:'#112233',bgColor:'bad',bgImg:'bg.png',foreImg:'ab',"
                + "padding:[1,2,3,4],margin:[4,3,2,1],font:['serif'],border:[2,3,{color:[1,2,3,-65536]}],textShadow:['#ff000000',1,2,3],"
                + "boxShadow:['0x80ff0000',4,5,6],iconHeight:8}"));
        assertEquals(7, d.identifier);
        assertEquals("Hi", d.text);
        assertEquals(0xff112233, d.textActiveColor);
        assertEquals(-2, d.bgColor);
        assertEquals("bg.png", d.foreImg);
        // padding and margin arrays are read as top, right, bottom, left, in dip. So padding
        // [1,2,3,4] gives left = dipToPx(4), and margin [4,3,2,1] gives top = dipToPx(4).
        assertEquals(dipToPx(4), d.padding.left);
        assertEquals(dipToPx(4), d.margin.top);
        assertEquals("serif", d.font.family);
        // A font array that names only a family leaves the size at 12.
        assertEquals(12, d.font.size);
        // The border's second element is its radius in dip. The fourth value of its colour list is
        // the left edge colour.
        assertEquals(dipToPx(3), d.border.radius);
        assertEquals(-65536, d.border.color.left);
        assertEquals(3f, d.textShadow.radius, 0);
        // A colour in "0x" form keeps its own alpha, here 0x80.
        assertEquals(0x80ff0000, d.boxShadow.color);
        assertEquals(dipToPx(8), d.iconHeight);
        // Parsing again into the same Data keeps text and identifier from the first call but
        // resets iconHeight to 0.
        b.parseData(new JSONObject("{type:2}"));
        assertEquals("Hi", d.text);
        assertEquals(7, d.identifier);
        assertEquals(0, d.iconHeight);
        // A null input returns the existing Data unchanged.
        assertSame(d, b.parseData(null));
        // type 3 takes precedence over context 7 as the identifier, and an explicit
        // textActiveColor is kept.
        Data e = new ElementButtonLayout(a).parseData(new JSONObject("{type:3,context:7,textActiveColor:'#ffffffff',border:[1,2]}"));
        assertEquals(3, e.identifier);
        assertEquals(0xffffffff, e.textActiveColor);
    }
}
