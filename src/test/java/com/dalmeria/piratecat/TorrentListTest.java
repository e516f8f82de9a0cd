/*
 * Runs Main with TorrentService against real peer processes and checks the torrent list's rows and
 * row actions. Each test gets a temp folder and a Swarm built on it, after a free port is stored
 * as min_port; the Swarm is closed afterwards. Torrents are made by the external mktorrent tool
 * from seeded random bytes. They are added the way the app's add dialog does: toOpen.torrent is
 * dropped into the files dir and the addTorrent command is sent. Because the engine runs on real
 * threads, waitForRow alternates real sleeps with Robolectric time until the single row shows the
 * expected text.
 */
package com.dalmeria.piratecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmeria.cattorrent.dialogs.RemoveTorrentDialog;
import com.dalmeria.cattorrent.engine.Swarm;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.piratecat.model.TorrentFilter;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The torrent list's rows (job 6) and the row actions (job 7) on Main with TorrentService bound. */
@RunWith(RobolectricTestRunner.class)
public class TorrentListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created fresh on the temp folder before each test and closed after it;
     * rowShowsDownloadFromPeer uses its tracker and its aria2 seeder.
     */
    private Swarm swarm;

    /** Adds a torrent as AddTorrentDialog does: toOpen.torrent plus the addTorrent command. */
    private void addTorrent(File torrent, File downloadDir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without REPLACE, Files.copy throws if toOpen.torrent is already there, so a second call
        // within one test would fail.
        Files.copy(torrent.toPath(), new File(app.getFilesDir(), "toOpen.torrent").toPath());
        // The download folder travels as the string form of its HierarchicalUri.
        app.startService(new Intent(app, TorrentService.class)
                .setAction("com.dalmeria.piratecat.service.addTorrent")
                .putExtra("com.dalmeria.piratecat.service.torrentDownloadPath", HierarchicalUri.fromFile(downloadDir).toString()));
    }

    /** A one-file torrent of the given size made with mktorrent, announcing to the given tracker. */
    private File torrent(File dir, int size, String... announce) throws Exception {
        File data = new File(dir, "movie.bin");
        byte[] bytes = new byte[size];
        // Seeding Random with 1 makes the data, and so the info hash, the same on every run for a
        // given size.
        new Random(1).nextBytes(bytes);
        Files.write(data.toPath(), bytes);
        File torrent = new File(tmp.getRoot(), "movie.torrent");
        // -l 15 sets pieces of 2^15 = 32768 bytes. The 64 KiB torrent therefore has 2 pieces and
        // the 4 MiB one has 128.
        List<String> command = new ArrayList<>(Arrays.asList("mktorrent", "-l", "15", "-o", torrent.getPath()));
        // The caller's arguments, such as -a and a tracker URL, go before the data path, which is
        // added last.
        command.addAll(Arrays.asList(announce));
        command.add(data.getPath());
        // inheritIO puts mktorrent's output in the test log. A nonzero exit fails the test, and so
        // does a missing mktorrent binary, because start() throws then.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return torrent;
    }

    /** The engine listens on a port that is free now (the settings' port range starts there). */
    @Before
    public void freeListenPort() throws Exception {
        System.setProperty("cattorrent.without.dht", "true");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("min_port", Swarm.freePort()).apply();
        swarm = new Swarm(tmp.getRoot());
    }

    @After
    public void stopPeers() {
        swarm.close();
    }

    @Test
    public void rowShowsDownloadFromPeer() throws Exception {
        File seedDir = tmp.newFolder("seed");
        // 4 << 20 is 4 MiB. With the seeder capped at 64K upload, that takes about 64 s, so the
        // row still shows an ETA while the test watches.
        File torrent = torrent(seedDir, 4 << 20, "-a", "http://127.0.0.1:" + swarm.httpPort + "/announce");
        swarm.opentracker(new TorrentParser().parseFile(torrent).getInfoHashString());
        swarm.aria2(torrent, seedDir, true, "--max-overall-upload-limit=64K");
        Main main = Launch.startMain().get();
        // Two seconds of real time pass for the peers started above before the torrent is added.
        Thread.sleep(2000);
        addTorrent(torrent, tmp.newFolder("down"));

        // Waiting for the ETA label means a download is under way. The checks below expect the
        // row's texts joined by " | ".
        String row = waitForRow(main, main.getString(R.string.eta));
        assertTrue(row, row.contains("| movie.bin | ") && row.contains(main.getString(R.string.status_downloading) + " - ")
                && row.contains("| Peers: 1/") && row.contains("| ↓ ") && row.contains("| ↑ "));
    }

    /** Runs Main until its only row shows the text; returns the row's texts. */
    private static String waitForRow(Main main, String text) throws InterruptedException {
        // 30 rounds of 500 ms real sleep plus 1 s of Robolectric time give the engine at least 15
        // s of real time before the wait fails.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(500); // real time for the engine's threads
            Launch.runFor(Duration.ofSeconds(1));
            List<String> rows = Launch.listRows(main);
            // Exactly one row is required, so a duplicate entry also makes the wait fail.
            if (rows.size() == 1 && rows.get(0).contains(text)) {
                return rows.get(0);
            }
        }
        throw new AssertionError("no row with " + text + ": " + Launch.listRows(main));
    }

    /** A finger drag from the row's left edge to the list's right edge. */
    private static void swipeRight(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // The gesture runs along the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Moves start at x = 25 and step 20 px up to the list width. For example, a 320 px wide
        // list gets 15 moves, from 25 to 305, then the lift at 320.
        for (int x = 25; x <= list.getWidth(); x += 20) {
            // t += 10 puts each move 10 ms after the last, so the drag has a finite speed.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    @Test
    public void rowButtonPausesAndResumes_swipeAndMultiSelectDeleteAsk() throws Exception {
        ActivityController<Main> controller = Launch.startMain();
        Main main = controller.get();
        // 65536 bytes in 32 KiB pieces is 2 pieces. No announce arguments are passed.
        addTorrent(torrent(tmp.newFolder("src"), 65536), tmp.newFolder("down"));
        waitForRow(main, "movie.bin");
        TorrentService service = main.getTorrentService();
        // The only torrent's info hash is used to read its state from the service directly, not
        // only from the row.
        String hash = service.getTorrentsByFilter(TorrentFilter.ALL).get(0).getInfoHash();

        // The row icon toggles pausing. The first click must leave the torrent STOPPED in the
        // service and show it as paused in the row.
        main.findViewById(R.id.torrentItemIcon).performClick();
        Launch.runFor(Duration.ofSeconds(1));
        assertEquals(TorrentState.STOPPED, service.getTorrentInfo(hash).getStatus());
        waitForRow(main, main.getString(R.string.status_paused));
        main.findViewById(R.id.torrentItemIcon).performClick();
        Launch.runFor(Duration.ofSeconds(1));
        // The second click resumes it. Any active state passes, since the exact state right after
        // resuming can vary.
        assertTrue(TorrentState.activeStates.contains(service.getTorrentInfo(hash).getStatus()));

        RecyclerView list = main.findViewById(R.id.torrentListView);
        // A long click starts multi-select, whose delete action must open the remove dialog tagged
        // removedata. That dialog is dismissed so the swipe check below needs a new one.
        list.getChildAt(0).performLongClick();
        Launch.runFor(Duration.ZERO);
        main.findViewById(R.id.menu_delete_torrent).performClick();
        Launch.runFor(Duration.ZERO);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("removedata") instanceof RemoveTorrentDialog);
        ((RemoveTorrentDialog) main.getSupportFragmentManager().findFragmentByTag("removedata")).dismiss();
        Launch.runFor(Duration.ZERO);

        // A right swipe must ask through the same dialog and leave the row's swipe result view
        // shown.
        swipeRight(list, list.getChildAt(0));
        Launch.runFor(Duration.ofSeconds(1));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("removedata") instanceof RemoveTorrentDialog);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.swipe_result_content).getVisibility());
        controller.pause().stop().destroy();
    }
}
