/*
 * Exercises VideoPlayerActivity with a five-item play list whose addresses are resolved through
 * .redirect files on a local server to m0 to m4.mp4, each registered with ShadowMediaPlayer as a
 * 10000 ms clip. setUp writes the files and media info, installs a Wi-Fi network and sets an
 * 800x480 screen. start launches the activity and calls surfaceCreated by hand, and plays waits
 * until the wanted clip is playing. clock advances the main looper's time to drive timers, and
 * tipped looks for a toast shown by the current activity. The tests cover sizing, the controls,
 * the end-of-clip panel, error tips and the mobile-network tip.
 */
package com.obvanex.appcloud.activity;

import static com.obvanex.appcloud.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.multimedia.PlayerManager;
import com.obvanex.appcloud.process.*;
import com.obvanex.appcloud.server.StandInServer;
import com.obvanex.appmill_s301.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    StandInServer server;
    ArrayList<PlayListItem> list = new ArrayList<>();
    ActivityController<VideoPlayerActivity> c;
    VideoPlayerActivity a;

    @Before public void setUp() throws Exception {
        // Files written to the temporary folder are served by this server, and tearDown stops it.
        server = serve(tmp.getRoot());
        for (int i = 0; i < 5; i++) {
            String m = url(server, "m" + i + ".mp4");
            write(tmp.getRoot(), "m" + i + ".mp4", "x");
            // The list holds r<i>, yet plays expects the player's source to end with /m<i>.mp4, so
            // each item address must be resolved to the media URL written here before playback.
            write(tmp.getRoot(), "r" + i + ".redirect", m);
            // Clip 2 gets preparation delay -1, which keeps ShadowMediaPlayer in PREPARING; the
            // time-out test relies on this.
            media(m, i == 2 ? -1 : 0);
            list.add(new PlayListItem("Clip " + i + " of the list", url(server, "r" + i), "img" + i));
        }
        net(ConnectivityManager.TYPE_WIFI);
        // These static sizes are read by the activity and stay set across tests; with 800x480 the
        // video view is expected at 640x480.
        AppConstants.screenWidth = DisplayUtils.maxWidth = 800;
        AppConstants.screenHeight = DisplayUtils.maxHeight = 480;
    }

    @After public void tearDown() {
        if (c != null) c.destroy();
        server.stop();
    }

    /**
     * The DataSource is built from the same URL string the player later receives, so the
     * registered media info matches only that exact URL.
     */
    void media(String u, int delay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(u)), new ShadowMediaPlayer.MediaInfo(10000, delay));
    }

    /**
     * A negative type removes the active network; any other type installs a connected network of
     * that type.
     */
    void net(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    void start(int index) {
        Intent in = new Intent(app, VideoPlayerActivity.class).putParcelableArrayListExtra("play_list", list).putExtra("play_id", index);
        c = Robolectric.buildActivity(VideoPlayerActivity.class, in).setup();
        a = c.get();
        // Robolectric provides no real surface, so surfaceCreated is called by hand with a null
        // holder.
        a.surfaceCreated(null);
    }

    void plays(int i) throws Exception {
        // Waits until the player runs with source m<i>.mp4, then checks that the activity's index
        // agrees, e.g. plays(4) after pressing previous on item 0 proves the list wraps.
        idleUntil(() -> a.mediaPlayer.isPlaying() && ("" + shadowOf(a.mediaPlayer).getSourceUri()).endsWith("/m" + i + ".mp4"));
        assertEquals(i, a.currentIndex);
    }

    /**
     * Runs every main-looper task due within ms; clock(0) runs only what is due now.
     */
    void clock(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    void click(int id) { a.findViewById(id).performClick(); }

    boolean tipped(int res) {
        // Null entries and toasts without a view are skipped, and only toasts whose view belongs
        // to the current activity count, so a tip from an earlier start in the same test is not
        // matched.
        for (Object t : shadowOf(app).getShownToasts().toArray()) {
            TextView v = t == null ? null : (TextView) ((Toast) t).getView();
            if (v != null && v.getContext() == a && v.getText().toString().equals(app.getString(res))) return true;
        }
        return false;
    }

    @Test public void playsTheResolvedItemSizedWithTheSeekBarFollowing() throws Exception {
        start(1);
        plays(1);
        assertEquals("Clip 1 of the list", a.infoText.getText().toString());
        // The seek bar's max follows the 10000 ms duration registered in media.
        assertEquals(10000, a.seekBar.getMax());
        ViewGroup.LayoutParams lp = a.findViewById(R.id.IDV_VIDEO).getLayoutParams();
        assertEquals(640, lp.width);
        assertEquals(480, lp.height);
        clock(3000);
        idleUntil(() -> a.seekBar.getProgress() >= 3000);
    }

    @Test public void controlsPauseSeekAndSwitchWithWrapping() throws Exception {
        start(0);
        plays(0);
        click(R.id.IDB_PLAY_PAUSE_MV);
        assertFalse(a.mediaPlayer.isPlaying());
        click(R.id.IDB_PLAY_PAUSE_MV);
        assertTrue(a.mediaPlayer.isPlaying());
        a.seekBar.setProgress(6000);
        // Setting the progress does not seek by itself; calling onStopTrackingTouch, as the end of
        // a drag does, makes the seek happen, and clock(0) lets it take effect.
        shadowOf(a.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(a.seekBar);
        clock(0);
        assertTrue(a.mediaPlayer.getCurrentPosition() >= 6000);
        // From item 0, previous wraps to the last item 4, and next from 4 wraps back to 0.
        click(R.id.IDB_PRE_MV);
        plays(4);
        click(R.id.IDB_NEXT_MV);
        plays(0);
        a.gallery.performItemClick(new ImageView(a), 3, 0);
        plays(3);
        // Six seconds into clip 3, replay must restart it, so the position falls back below 5000.
        clock(6000);
        click(R.id.IDB_REPLAY);
        plays(3);
        assertTrue(a.mediaPlayer.getCurrentPosition() < 5000);
    }

    @Test public void endShowsTheNextFourAndMovesOnAfterFiveSeconds() throws Exception {
        start(4);
        plays(4);
        // Advancing the full 10000 ms ends clip 4 and shows the complete panel.
        clock(10000);
        assertEquals(View.VISIBLE, a.completePanel.getVisibility());
        int[] slots = {R.id.ID_RECOMMEND_1, R.id.ID_RECOMMEND_2, R.id.ID_RECOMMEND_3, R.id.ID_RECOMMEND_4};
        for (int p = 0; p < 4; p++)
            assertEquals("Clip " + p + " ...", ((TextView) a.findViewById(slots[p]).findViewById(R.id.TEXT_1)).getText().toString());
        // Message 15 stays queued and the index stays 4 until 5000 ms pass; then item 0, the wrap
        // after 4, plays.
        assertTrue(a.handler.hasMessages(15));
        assertEquals(4, a.currentIndex);
        clock(5000);
        plays(0);
    }

    @Test public void badAddressTipsThenMovesOn() throws Exception {
        // Item 0 points at a path the server lacks, so it gives a data_error tip and after 5000 ms
        // the next item plays.
        list.set(0, new PlayListItem("bad", url(server, "missing"), ""));
        start(0);
        idleUntil(() -> tipped(R.string.data_error));
        clock(5000);
        plays(1);
    }

    @Test public void tipsForPlayErrorTimeOutAndNoNetwork() throws Exception {
        start(1);
        plays(1);
        // Fires the player's error listener with codes 1 and 0, which must produce the data_error
        // tip.
        shadowOf(a.mediaPlayer).invokeErrorListener(1, 0);
        idleUntil(() -> tipped(R.string.data_error));
        click(R.id.IDB_NEXT_MV);
        // Item 2 never finishes preparing, so after 30000 ms the activity must give the time-out
        // tip.
        idleUntil(() -> shadowOf(a.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
        clock(30000);
        idleUntil(() -> tipped(R.string.play_time_out));
        // With no network the next switch must give the network-error tip instead.
        net(-1);
        click(R.id.IDB_NEXT_MV);
        idleUntil(() -> tipped(R.string.play_net_err));
    }

    @Test public void wifiTipOnlyOnAMobileNetwork() throws Exception {
        start(0);
        // On Wi-Fi no wifi_tip may appear within 300 ms; after switching to mobile, a second start
        // must show it, and tipped only counts the new activity's toasts.
        idleFor(300);
        assertFalse(tipped(R.string.wifi_tip));
        net(ConnectivityManager.TYPE_MOBILE);
        start(0);
        idleUntil(() -> tipped(R.string.wifi_tip));
    }
}
