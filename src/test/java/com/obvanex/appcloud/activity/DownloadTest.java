/*
 * Drives version checks, the APK download dialog and DownloadMgrService song downloads against a
 * StandInServer that serves a temporary folder. Each test starts with empty static download lists,
 * a fixed 300000-byte payload and a fresh AppcloudActivity built after the server. Downloads run
 * on other threads and report back through the main looper, so waits go through idleUntil and
 * idleFor. Connecting to a ServerSocket that never accepts keeps a download hanging, so its
 * in-progress state can be checked.
 */
package com.obvanex.appcloud.activity;

import static com.obvanex.appcloud.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.core.appui.clazz.lyric.DownloadItem;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.FileUtil;
import com.obvanex.appcloud.server.StandInServer;
import com.obvanex.appmill_s301.AppMain;
import com.obvanex.appmill_s301.R;

import org.json.JSONArray;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Gives each test a fresh site folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    StandInServer server;
    File site;
    AppcloudActivity act;
    /**
     * Payload for the apk and song files. It is seeded with 7, so every run serves the same bytes.
     */
    byte[] data = new byte[300000];
    /**
     * Set by the handler in version once a message with what 0 arrives.
     */
    boolean went;

    @Before
    public void setUp() throws Exception {
        site = tmp.getRoot();
        // The server starts first, so the config already holds its port when the activity is
        // built.
        server = serve(site);
        new Random(7).nextBytes(data);
        // The download lists are static in DownloadMgrService and would outlive a test, so they
        // are reset by reflection: downloadItems gets a new list and downloadTasks is emptied in
        // place.
        field("downloadItems").set(null, new ArrayList<DownloadItem>());
        ((List<?>) field("downloadTasks").get(null)).clear();
        act = Robolectric.buildActivity(AppcloudActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Field field(String name) throws Exception {
        // Reaches private static fields, so get and set take null as the instance.
        Field f = DownloadMgrService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void version(int code) throws Exception {
        went = false;
        // A code of 0 or less writes nothing, so whatever version.json is present, or its absence,
        // is what gets checked.
        if (code > 0) write(site, "version.json", "{versionCode:" + code + ",url:'" + url(server, "app.apk") + "',fileName:'new.apk',fileSize:'293KB'}");
        // Each call clears went and then waits for the checker to send a what-0 message, the sign
        // that startup goes on; |= keeps the flag true once it is seen.
        act.uiHolder.versionChecker.checkVersion(new Handler(Looper.getMainLooper(), m -> went |= m.what == 0));
        idleUntil(() -> went);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionAsksAndDialogShowsProgressThenInstalls() throws Exception {
        write(site, "app.apk", data);
        version(2);
        // Confirming the update dialog starts DownloadDialog with the apk address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets the started activity's intent be recorded.
        idleFor(20);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(url(server, "app.apk"), i.getStringExtra("url"));
        DownloadDialog d = Robolectric.buildActivity(DownloadDialog.class, i).create().get();
        View w = d.getWindow().getDecorView();
        // Before any bytes arrive, the dialog shows the fileSize text from version.json and 0%.
        assertEquals("安装包大小293KB|0%", text(w, R.id.tv_filesize) + "|" + text(w, R.id.tv_progress));
        List<Integer> seen = new ArrayList<>();
        ((TextView) w.findViewById(R.id.tv_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { seen.add(Integer.parseInt(s.toString().replace("%", ""))); }
        });
        // The download is over once the dialog starts the installer.
        idleUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent install = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives the saved file under the fileName from version.json, and that
        // file holds exactly the served bytes.
        assertEquals("new.apk", install.getData().getLastPathSegment());
        assertArrayEquals(data, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(d.isFinishing());
        assertEquals(100, ((ProgressBar) w.findViewById(R.id.progress_bar)).getProgress());
        // The recorded percents must never go down, must include a value strictly between 0 and
        // 100, and must end at 100.
        List<Integer> sorted = new ArrayList<>(seen);
        Collections.sort(sorted);
        assertEquals(sorted, seen);
        assertTrue(seen.toString(), seen.stream().anyMatch(p -> p > 0 && p < 100) && seen.get(seen.size() - 1) == 100);
    }

    @Test
    public void versionNotAboveInstalledOrMissingAsksNothingAndStartupGoesOn() throws Exception {
        // version(1) offers a file that is not newer than the installed app. After the delete,
        // version(0) finds no file at all. In both cases the checker must still send its go-on
        // message, and no dialog may appear.
        version(1);
        new File(site, "version.json").delete();
        version(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static List<DownloadItem> items() {
        return DownloadMgrService.getDownloadItems();
    }

    boolean done(String id) {
        // An item is done when it is listed and no task remains. song builds a new item on every
        // call, so these lookups have to match items by value.
        return items().contains(song(id)) && DownloadMgrService.findTask(song(id)) == null;
    }

    DownloadItem song(String id) {
        return new DownloadItem(id, "T", "A", url(server, id + ".mp3"));
    }

    File file(String id) {
        // Songs are saved as id.mp3 in the app's download folder.
        return new File(FileUtil.getDir(app, FileUtil.DOWNLOAD_DIR), id + ".mp3");
    }

    ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    String notice(int index) {
        Notification n = nm().getNotification(index);
        // The notification's RemoteViews are inflated to read what it shows.
        View v = n.contentView.apply(app, null);
        ProgressBar bar = v.findViewById(R.id.download_notification_progressBar1);
        // Gives name|percent|button text|progress/max, such as "A-T|0%|...|0/0" while no size is
        // known yet.
        return text(v, R.id.download_notification_item_name) + "|" + text(v, R.id.download_notification_item_tv) + "|"
                + text(v, R.id.download_notification_btn_control) + "|" + bar.getProgress() + "/" + bar.getMax();
    }

    DownloadMgrService service() {
        // Each call creates a new service, running its onCreate.
        return Robolectric.buildService(DownloadMgrService.class).create().get();
    }

    boolean toasted(int res) {
        return ShadowToast.showedToast(app.getString(res));
    }

    @Test
    public void downloaderViewAddsCurrentSongWhichDownloadsWithNotificationAndPageListsAndDeletesIt() throws Exception {
        // The activity's bindService to DownloadMgrService then receives this created service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadMgrService.class), service().onBind(null));
        write(site, "s1.mp3", data);
        // An existing item is there to show that a new song goes in front of older ones.
        items().add(song("old"));
        act.uiHolder.audioApi.setPlaylistAuto(new JSONArray("[{id:s1,title:T,artist:A,url:'" + url(server, "s1.mp3") + "'}]"));
        // The downloader view queues the current playlist entry, which here is s1.
        act.uiHolder.downloaderView.performClick();
        idleUntil(() -> done("s1"));
        assertEquals("s1", items().get(0).getId());
        assertTrue(toasted(R.string.add_downloading_list));
        assertArrayEquals(data, Files.readAllBytes(file("s1").toPath()));
        // The notification shows artist-title, 100%, the finished text and full progress.
        assertEquals("A-T|100%|下载完成|300000/300000", notice(0));
        // Tapping the notification opens AppMain on the download manager page of the served host.
        Intent tap = shadowOf(nm().getNotification(0).contentIntent).getSavedIntent();
        assertEquals(AppMain.class.getName(), tap.getComponent().getClassName());
        assertEquals(AppConstants.TARGET_DOWNLOAD_MGR, tap.getStringExtra("target"));
        assertEquals(url(server, "downloadmgr?appid=301"), tap.getStringExtra(AppConstants.EXTRA_URL));
        // The page bridge lists items as JSON: s1 first, with status 0 and both sizes 300000,
        // followed by old.
        assertTrue(bridge(act).getDownloadItems().startsWith(
                "[{\"id\":\"s1\",\"title\":\"T\",\"artist\":\"A\",\"status\":0,\"downloadedSize\":300000,\"totalSize\":300000},{\"id\":\"old\""));
        // Deleting through the page removes both the file and the item, leaving only old.
        bridge(act).deleteItem("s1");
        assertFalse(file("s1").exists());
        assertEquals(List.of(song("old")), items());
    }

    @Test
    public void failedSongRestartsAndCompleteSongOnlyToasts() throws Exception {
        DownloadMgrService svc = service();
        // s2.mp3 is not on the server yet, so the download fails with no size known.
        svc.addToDownloadList(song("s2"), false);
        idleUntil(() -> done("s2"));
        assertEquals("A-T|0%|下载失败|0/0", notice(0));
        write(site, "s2.mp3", data);
        // Adding the failed item again restarts it, and this time it finishes with status 0.
        svc.addToDownloadList(song("s2"), false);
        idleUntil(() -> done("s2"));
        assertEquals(0, items().get(0).getStatus());
        // Adding a finished item with true only toasts that it is already loaded: no new task
        // starts and no second item appears.
        svc.addToDownloadList(song("s2"), true);
        assertTrue(toasted(R.string.already_loaded));
        assertFalse(toasted(R.string.add_downloading_list));
        assertNull(DownloadMgrService.findTask(song("s2")));
        assertEquals(1, items().size());
    }

    @Test
    public void downloadingSongOnlyToastsAndDeleteDropsFileTaskAndItem() throws Exception {
        DownloadMgrService svc = service();
        DownloadItem s;
        // The socket never accepts, so the download hangs in progress. try-with-resources closes
        // it at the end of the block.
        try (ServerSocket hang = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            s = new DownloadItem("s3", "T", "A", "http://127.0.0.1:" + hang.getLocalPort() + "/s3.mp3");
            // A file placed in the download folder lets the test check that delete removes it.
            write(file("s3").getParentFile(), "s3.mp3", data);
            svc.addToDownloadList(s, false);
            // Adding an item that is still downloading only toasts that it is already in the list.
            svc.addToDownloadList(s, true);
            assertTrue(toasted(R.string.in_downloading_list));
            assertFalse(toasted(R.string.add_downloading_list));
            assertNotNull(DownloadMgrService.findTask(s));
            idleUntil(() -> nm().getNotification(0) != null);
            assertEquals("A-T|0%|下载中|0/0", notice(0));
            // song("s3") carries the server's address rather than the socket's, yet deleting it
            // still removes s, its file and its task.
            svc.deleteItem(song("s3"));
            assertFalse(file("s3").exists());
            assertNull(DownloadMgrService.findTask(s));
            assertTrue(items().isEmpty());
        }
        // Closing the socket fails the hanging task. Waiting for status 1, then a short idle,
        // keeps that task from running on into the next test.
        idleUntil(() -> s.getStatus() == 1);
        idleFor(50);
    }

    @Test
    public void listSavedWhenServiceEndsAndUnfinishedSongResumesFromPartialFile() throws Exception {
        // The socket is closed by hand because its port is served again later in the test.
        ServerSocket hang = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        DownloadItem s = new DownloadItem("s4", "T", "A", "http://127.0.0.1:" + hang.getLocalPort() + "/s4.mp3");
        ServiceController<DownloadMgrService> c = Robolectric.buildService(DownloadMgrService.class).create();
        c.get().addToDownloadList(s, false);
        // Destroying the service saves the list, which still holds the unfinished s4.
        c.destroy();
        hang.close();
        idleUntil(() -> s.getStatus() == 1);
        idleFor(50);
        // A 40000-byte file of zeros serves as the partial download, while the site holds the full
        // payload. A new server on the socket's old port makes s4's saved address answer.
        write(file("s4").getParentFile(), "s4.mp3", new byte[40000]);
        write(site, "s4.mp3", data);
        StandInServer again = new StandInServer(site, hang.getLocalPort());
        try {
            // A new service reads the saved list and resumes s4.
            service();
            idleUntil(() -> done("s4"));
        } finally {
            again.stop();
        }
        // The first 40000 bytes stay zero and the rest match the payload. So the download resumed
        // from the partial file's length rather than starting over.
        byte[] expected = data.clone();
        Arrays.fill(expected, 0, 40000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(file("s4").toPath()));
        assertEquals("A-T|100%|下载完成|300000/300000", notice(0));
    }

    @Test
    public void serviceStartsEmptyWhenNoSavedListCanBeRead() throws Exception {
        // create and destroy write the saved list, which is then deleted, so the next service
        // finds nothing to read.
        Robolectric.buildService(DownloadMgrService.class).create().destroy();
        new File(FileUtil.getDir(app, FileUtil.DOWNLOAD_DIR), "download_song_list").delete();
        service();
        assertTrue(items().isEmpty());
    }

    @Test
    public void dialogClosesWithoutInstallerWhenDownloadFails() throws Exception {
        // none.apk is not served, so the failed download closes the dialog without starting an
        // installer.
        Intent i = new Intent().putExtra("url", url(server, "none.apk")).putExtra("fileName", "none.apk");
        DownloadDialog d = Robolectric.buildActivity(DownloadDialog.class, i).create().get();
        idleUntil(d::isFinishing);
        assertNull(shadowOf(d).peekNextStartedActivity());
    }
}
