package com.dalmeria.piratecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dalmeria.cattorrent.details.TorrentDetailsFragment2;
import com.dalmeria.cattorrent.dialogs.RemoveTorrentDialog;
import com.dalmeria.cattorrent.engine.Swarm;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The details screen's tabs and the remove dialog, on a torrent of two files in Main's service. */
@RunWith(RobolectricTestRunner.class)
public class DetailsScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Main> main;
    private TorrentService service;
    private File content;
    private File torrentFile;
    private String hash;
    private Swarm swarm;

    @Before
    public void makeTorrent() throws Exception {
        System.setProperty("cattorrent.without.dht", "true");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("min_port", Swarm.freePort()).commit();
        content = tmp.newFolder("seed", "pack");
        new File(content, "sub").mkdir();
        Files.write(new File(content, "a.txt").toPath(), new byte[40_000]);
        Files.write(new File(content, "sub/b.txt").toPath(), new byte[2_000_000]);
        torrentFile = new File(tmp.getRoot(), "pack.torrent");
        swarm = new Swarm(tmp.getRoot());
        Process mktorrent = new ProcessBuilder("mktorrent", "-l", "15", "-c", "a comment", "-a",
                "http://127.0.0.1:" + swarm.httpPort + "/announce", "-o", torrentFile.getPath(), content.getPath()).start();
        assertEquals(0, mktorrent.waitFor());
        main = Launch.startMain();
        service = main.get().getTorrentService();
    }

    @After
    public void stopService() {
        swarm.close();
        Launch.service.get().stop();
    }

    private void add(File downloadDir) throws Exception {
        Torrent torrent = new TorrentParser().parseFile(torrentFile);
        hash = torrent.getInfoHashString();
        BitSet all = new BitSet();
        all.set(0, 2);
        service.addTorrent(torrent, HierarchicalUri.fromFile(downloadDir), all, false);
    }

    private ViewPager openDetails(int tab) {
        main.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TorrentDetailsFragment2.newInstance(hash), "details").commitNow();
        ViewPager pager = main.get().findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        Launch.runFor(Duration.ofSeconds(1));
        return pager;
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
            Launch.runFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void infoTabShowsCommentSavePathAndSize() throws Exception {
        add(tmp.newFolder("downloads"));
        openDetails(0);
        assertEquals("a comment", text(R.id.details_comment));
        assertTrue(text(R.id.details_save_path).contains("downloads"));
        assertTrue(text(R.id.details_total_size).startsWith(Formatter.formatShortFileSize(main.get(), 2_040_000)));
    }

    @Test
    public void filesTabBrowsesUnchecksAndChecksAll() throws Exception {
        add(tmp.newFolder("downloads"));
        openDetails(1);
        ListView list = main.get().findViewById(R.id.details_files_list);
        assertEquals(List.of("sub", "a.txt"), names(list.getAdapter()));
        // The file row drawn in the folder row's view: its icon must not enter the folder.
        assertFalse(list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)
                .findViewById(R.id.file_exec_image).performClick());
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("..", "b.txt"), names(list.getAdapter()));

        CheckBox box = list.getAdapter().getView(1, null, list).findViewById(R.id.file_item_checkbox);
        box.performClick();
        FileNode b = service.getTorrentStats(hash).getChild("sub").getChild("b.txt");
        assertFalse(b.isSelected());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(b.isSelected());
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileNode) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void trackersAndPeersTabsListTheTrackerAndTheLivePeer() throws Exception {
        Torrent torrent = new TorrentParser().parseFile(torrentFile);
        String announce = torrent.getAnnounceUrls().iterator().next();
        swarm.opentracker(torrent.getInfoHashString());
        // The upload limit keeps the seed connected while the screen is checked.
        swarm.aria2(torrentFile, content.getParentFile(), true, "--max-overall-upload-limit=64K");
        Thread.sleep(2000);
        add(tmp.newFolder("downloads"));
        ViewPager pager = openDetails(3);
        ListView trackers = main.get().findViewById(R.id.details_trackers_list);
        TextView uri = trackers.getAdapter().getView(0, null, trackers).findViewById(R.id.tracker_address);
        assertEquals(announce, uri.getText().toString());

        pager.setCurrentItem(2);
        ListView peers = main.get().findViewById(R.id.details_peers_list);
        waitFor(() -> peers.getAdapter().getCount() > 0);
        TextView address = peers.getAdapter().getView(0, null, peers).findViewById(R.id.peer_item_address);
        assertTrue(address.getText().toString().startsWith("127.0.0.1:"));
    }

    @Test
    public void removeDialogKeepsDataOrRemovesTheFiles() throws Exception {
        add(content.getParentFile());
        RemoveTorrentDialog.newInstance(hash).show(main.get().getSupportFragmentManager(), "remove");
        Launch.runFor(Duration.ZERO);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runFor(Duration.ZERO);
        assertNull(service.getTorrentInfo(hash));
        assertTrue(new File(content, "sub/b.txt").exists());

        add(content.getParentFile());
        RemoveTorrentDialog.newInstance(hash).show(main.get().getSupportFragmentManager(), "remove");
        Launch.runFor(Duration.ZERO);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Launch.runFor(Duration.ZERO);
        assertNull(service.getTorrentInfo(hash));
        waitFor(() -> !new File(content, "sub/b.txt").exists());
    }
}
