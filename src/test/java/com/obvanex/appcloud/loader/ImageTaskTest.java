/*
 * Tests ImageTask, the asynchronous image loader, and components that show images through it. A
 * load fetches the URL, keeps the full bitmap in BitmapCache and files in the cache directory, and
 * marks the URL current in DataCollector. It then calls back on the main looper with a bitmap
 * scaled to the requested 15x10 and the target it was given. DataCollector is a singleton, so
 * setUp empties its private "current" set by reflection; otherwise URLs marked by one test would
 * already count as unchanged in the next.
 */
package com.obvanex.appcloud.loader;

import static com.obvanex.appcloud.TestSupport.*;
import static com.obvanex.appcloud.core.layout.ElementButtonLayoutTest.*;
import static org.junit.Assert.*;
import static com.obvanex.appcloud.process.AppConstants.STATE_UNCHANGED;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.*;
import com.obvanex.appcloud.activity.*;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.dialog.TipToast;
import com.obvanex.appcloud.multimedia.PlayerManager;
import com.obvanex.appcloud.process.*;
import com.obvanex.appcloud.server.StandInServer;
import com.obvanex.appmill_s301.R;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ImageTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    AppcloudActivity a;
    /**
     * The callback records the bitmap in slot 0, the target in slot 1 and the looper it ran on in
     * slot 2.
     */
    Object[] got = new Object[3];

    @Before public void setUp() throws Exception {
        Field f = DataCollector.class.getDeclaredField("current");
        f.setAccessible(true);
        ((Set<?>) f.get(DataCollector.getInstance())).clear();
        server = serve(tmp.getRoot());
        write(tmp.getRoot(), "img/p.png", png(30, 20));
        write(tmp.getRoot(), "img/q.png", png(10, 40));
        a = Robolectric.buildActivity(AppcloudActivity.class, new Intent()).setup().get();
    }

    @After public void tearDown() { server.stop(); }

    String u(String p) { return url(server, p); }
    int state(String url) { return DataCollector.getInstance().getUpdateState(url); }
    void load(String url, Object target, boolean scale) throws Exception {
        // The wait is on the target slot rather than the bitmap, because a failed load still calls
        // back with the target and a null bitmap.
        new ImageTask(a, target, true, 15, 10, scale, (r, t) -> { got[0] = r; got[1] = t; got[2] = Looper.myLooper(); }).load(new String[] {url});
        idleUntil(() -> got[1] != null);
    }

    @Test public void fetchesCachesMarksCurrentAndHandsBitmapToTarget() throws Exception {
        String url = u("img/p.png");
        // Before any load, the URL must not yet count as unchanged.
        assertNotEquals(STATE_UNCHANGED, state(url));
        load(url, "target", true);
        assertEquals("target", got[1]);
        assertSame(Looper.getMainLooper(), got[2]);
        // The callback gets the 30x20 source scaled to the requested 15x10, while the cache keeps
        // the original 30-pixel width.
        assertEquals(15, ((Bitmap) got[0]).getWidth());
        assertEquals(10, ((Bitmap) got[0]).getHeight());
        assertEquals(30, BitmapCache.getInstance(a).get(url).getWidth());
        assertEquals(2, new File(FileUtil.getDir(a, FileUtil.CACHE_DIR)).list().length);
        // A successful fetch marks the URL current.
        assertEquals(STATE_UNCHANGED, state(url));
    }

    @Test public void missingImageGivesNullAndIsNotCachedOrCurrent() throws Exception {
        String url = u("img/none.png");
        load(url, "target", false);
        // A missing file yields a null bitmap, puts nothing in the cache and leaves the URL not
        // current.
        assertNull(got[0]);
        assertNull(BitmapCache.getInstance(a).get(url));
        assertNotEquals(STATE_UNCHANGED, state(url));
    }

    @Test public void bundledCopiesAreCachedAndStartMarksThemCurrent() throws Exception {
        String url = "http://127.0.0.1:8301/img/bg.png";
        // The updater caches a bundled copy under this URL without marking it current. Only
        // DataCollector.start() then marks it unchanged.
        ResourceUpdater.checkUpdateAsync(a, new Object());
        idleUntil(() -> BitmapCache.getInstance(a).get(url) != null);
        assertNotEquals(STATE_UNCHANGED, state(url));
        DataCollector.getInstance().start();
        assertEquals(STATE_UNCHANGED, state(url));
    }

    @Test public void tipLoadsItsIconAndBackgroundImage() throws Exception {
        TipToast tip = new TipToast(a);
        // The icon is p.png (30 wide) and the background is q.png (10 wide), so their widths show
        // that each image landed in the right slot.
        tip.showTipFromJson("{message:'hi',icon:'" + u("img/p.png") + "',bgImg:'" + u("img/q.png") + "'}");
        // The tip's text view is private and is read by reflection.
        Field f = TipToast.class.getDeclaredField("textView");
        f.setAccessible(true);
        TextView v = (TextView) f.get(tip);
        idleUntil(() -> bmp(v.getBackground()) != null && bmp(v.getCompoundDrawables()[0]) != null);
        assertEquals(30, bmp(v.getCompoundDrawables()[0]).getWidth());
        assertEquals(10, bmp(v.getBackground()).getWidth());
    }

    @Test public void videoGalleryShowsThumbnailsThroughTheLoader() throws Exception {
        ArrayList<PlayListItem> list = new ArrayList<>(List.of(new PlayListItem("v", u("v.mp4"), u("img/p.png"))));
        Intent i = new Intent(a, VideoPlayerActivity.class).putParcelableArrayListExtra("play_list", list);
        Gallery g = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get().findViewById(R.id.IDS_BOTTOM);
        try {
            // The gallery thumbnail is loaded from the item's image URL and scaled to 54 dip wide.
            idleUntil(() -> g.getChildCount() > 0 && bmp(((ImageView) g.getChildAt(0)).getDrawable()).getWidth() == DisplayUtils.dipToPx(54));
        } finally {
            // PlayerManager holds static state, so it is released and its handler cleared even
            // when the wait fails.
            PlayerManager.release();
            PlayerManager.setHandler(null);
        }
    }
}
