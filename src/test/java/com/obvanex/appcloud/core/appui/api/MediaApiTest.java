/*
 * Robolectric tests that boot the activity on a "media" node served from a temporary site, then
 * check the audio bar, the media broadcasts, the photo node's gallery and the video command. setUp
 * writes one picture and two node files, and registers three 60-second songs with the shadow media
 * player. It records every MediaPlayer created in players and waits until the first one plays song
 * 0, so each test starts with playback running. The helpers plays and send poll or drain the main
 * looper so that the asynchronous player and broadcast receivers have run before a test asserts
 * anything.
 */
package com.obvanex.appcloud.core.appui.api;

import static com.obvanex.appcloud.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;

import com.obvanex.appcloud.activity.*;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.layout.VideoManager;
import com.obvanex.appcloud.multimedia.MediaAction;
import com.obvanex.appcloud.process.*;
import com.obvanex.appcloud.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaApiTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    AppcloudActivity act;
    Audio_API api;
    /**
     * Filled by the create listener. plays(i) only ever inspects index 0 and expects its data
     * source to change, so the tests rely on one player being reused across songs.
     */
    List<MediaPlayer> players = new ArrayList<>();

    @Before public void setUp() throws Exception {
        File root = tmp.getRoot();
        server = serve(root);
        // Copies the bundled bg.png into the temporary site so the photo test has a real,
        // decodable image at img/p.png.
        write(root, "img/p.png", Files.readAllBytes(new File(StandInServer.SITE, "img/bg.png").toPath()));
        JSONArray songs = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // MediaInfo(60000, 0) gives each song a 60000 ms duration and no preparation delay, so
            // the shadow player can prepare and start these URLs at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
            songs.put(new JSONObject().put("id", "s" + i).put("title", "T" + i).put("artist", "A" + i).put("url", song(i)));
        }
        // Toolbar identifier 1 has a button with viewId 2 and text "like". The audio block is
        // visible, has a colour, and holds the three songs. The video block holds the two items
        // the video test expects.
        String node = "{\"toolbar\":{\"setting\":{\"identifier\":1,\"content\":[{\"viewId\":2,\"text\":\"like\"}]}},"
                + "\"gallery\":{\"praiseNum\":\"12\"},\"audio\":{\"visible\":true,\"bgColor\":\"#ff112233\",\"content\":" + songs + "},"
                + "\"video\":{\"content\":[{\"title\":\"V0\",\"playUrl\":\"v0\",\"imageUrl\":\"i0\"},{\"title\":\"V1\",\"playUrl\":\"v1\",\"imageUrl\":\"i1\"}]}}";
        write(root, "nodes/media.json", node);
        // The photo node differs only in its praise count. Reading "13" later shows that the photo
        // node, and not the media node's "12", is on screen.
        write(root, "nodes/photo.json", node.replace("\"12\"", "\"13\""));
        // The video playlist is static, so clearing it stops one test's list from leaking into the
        // next.
        VideoManager.setPlaylist(null);
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        act = Robolectric.buildActivity(AppcloudActivity.class, new Intent().putExtra(AppConstants.EXTRA_URL,
                url(server, "media?appkey=s301key"))).setup().get();
        api = act.uiHolder.audioApi;
        // Waits for the autoplay of the first song.
        plays(0);
    }

    @After public void tearDown() { server.stop(); }

    String song(int i) { return url(server, "s" + i + ".mp3"); }

    void plays(int i) throws Exception {
        // Both checks are needed: isPlaying alone would pass on the previous song before the
        // switch reaches the player.
        idleUntil(() -> players.get(0).isPlaying() && shadowOf(players.get(0)).getDataSource().equals(DataSource.toDataSource(song(i))));
    }

    /**
     * Drains the main looper after the broadcast so the receivers have acted before the next
     * assertion.
     */
    void send(String action) { act.sendBroadcast(new Intent(action)); shadowOf(android.os.Looper.getMainLooper()).idle(); }

    @Test public void layoutPlaylistPlaysInItsStyledBar() {
        assertEquals(View.VISIBLE, api.getVisibility());
        assertEquals(0xff112233, ((ColorDrawable) api.getBackground()).getColor());
        // The bar text is a leading glyph followed by "artist - title", taken from the first
        // song's "A0" and "T0".
        assertEquals("\u25B6 A0 - T0", api.getText().toString());
    }

    @Test public void broadcastsAndCallsDriveThePlayer() throws Exception {
        send(AppConstants.ACTION_AUDIO_PAUSE);
        assertFalse(players.get(0).isPlaying());
        send(AppConstants.ACTION_AUDIO_PLAY);
        assertTrue(players.get(0).isPlaying());
        send(AppConstants.ACTION_AUDIO_NEXT);
        plays(1);
        // A layout refresh must not restart the playlist, so song 1 must still be playing
        // afterwards.
        act.mainLayout.layoutController.refresh();
        idleFor(100);
        plays(1);
        send(AppConstants.ACTION_AUDIO_PREV);
        plays(0);
        // Going back from song 0 wraps to the last of the three songs, index 2.
        send(AppConstants.ACTION_AUDIO_PREV);
        plays(2);
        // ACTION_MEDIA_CONTROL toggles playback: the first broadcast pauses and the second
        // resumes.
        send(MediaAction.ACTION_MEDIA_CONTROL);
        assertFalse(players.get(0).isPlaying());
        send(MediaAction.ACTION_MEDIA_CONTROL);
        assertTrue(players.get(0).isPlaying());
        send(AppConstants.ACTION_VIDEO_ENTER);
        assertFalse(players.get(0).isPlaying());
        send(AppConstants.ACTION_VIDEO_EXIT);
        assertTrue(players.get(0).isPlaying());
        // An incoming-call broadcast with state RINGING must pause playback. The 50 ms idle lets
        // the phone-state handling run.
        act.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idleFor(50);
        assertFalse(players.get(0).isPlaying());
        // Replacing the playlist while paused makes the bar show the new song, and the leading
        // glyph differs from the one shown while playing.
        api.setPlaylistAuto(new JSONArray("[{id:x,title:T,artist:A,url:'" + song(9) + "'}]"));
        assertEquals("\u275A\u275A A - T", api.getText().toString());
    }

    @Test public void photoNodeShowsTheSinglePictureWithItsPraiseCount() throws Exception {
        // A content entry that targets context 1, viewId 2 and carries the picture URL. cb asks
        // for that same button's text property.
        JSONArray item = new JSONArray().put(new JSONObject().put("context", 1).put("viewId", 2).put("text", url(server, "img/p.png")));
        JSONObject cb = new JSONObject("{\"gps\":{\"viewId\":2,\"context\":1},\"props\":[\"text\"]}");
        Gallery_API g = act.uiHolder.galleryApi;
        LayoutStyleManager r = act.settings.nodeRenderer;
        // Loaded through the renderer while the media node is open, the entry leaves the gallery
        // hidden and the button text still reads "like".
        r.loadContent(item);
        idleFor(300);
        assertEquals(View.GONE, g.getVisibility());
        assertEquals("{\"text\":\"like\"}", r.buildJsCallbackParams(cb));
        // Opening the photo node with pid 7 replaces the button text with the node's praise count.
        act.launcher.dispatch(url(server, "photo?appkey=s301key&pid=7"), null);
        idleUntil(() -> "{\"text\":\"13\"}".equals(r.buildJsCallbackParams(cb)));
        // On the photo node, the same content sent through the page bridge puts the picture into
        // the gallery and shows it. A click hides it again.
        bridge(act).loadContent(item.toString());
        idleUntil(() -> g.picture.getDrawable() != null);
        assertEquals(View.VISIBLE, g.getVisibility());
        g.performClick();
        assertEquals(View.GONE, g.getVisibility());
    }

    @Test public void videoCommandStartsThePlayerWithTheLayoutPlaylist() {
        // The JSON index 1 becomes the play_id extra, and the node's video content becomes
        // play_list in the same order.
        act.launcher.dispatch("ui://video?{\"index\":1}", null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("play_id", -1));
        assertEquals(Arrays.asList(new PlayListItem("V0", "v0", "i0"), new PlayListItem("V1", "v1", "i1")),
                i.getParcelableArrayListExtra("play_list"));
    }
}
