/*
 * Drives the details screen of a torrent that mktorrent builds from a two-file pack. It covers the
 * menu actions, the sequential-download switch, moving the save path through the Chooser, opening
 * a finished file through the FileProvider, and the default path chosen in Settings. Each test
 * starts Main, adds the torrent to the service directly, and calls startSeed when it needs a peer.
 * await polls a condition while advancing the engine, and restart stops the service and starts
 * Main again to check what persists. tearDown stops the service unguarded, so every test must have
 * started Main.
 */
package com.dalmeria.piratecat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalmeria.cattorrent.engine.Swarm;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.SqliteTorrentStore;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.activities.AddTorrentDialog;
import com.dalmeria.piratecat.activities.Chooser;
import com.dalmeria.piratecat.fragment.SettingsFragment;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.BitSet;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Details menu, sequential switch, new save path, opening a file, default path (jobs 7-9). */
@RunWith(RobolectricTestRunner.class)
public class DetailsActionsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Swarm swarm;
    private Main main;
    private File seed;
    private Torrent torrent;
    private String hash;

    /** pack/a.txt and pack/sub/b.bin of random bytes under dir. */
    private static File pack(File dir) throws Exception {
        Random random = new Random(3);
        for (String name : new String[] {"a.txt", "sub/b.bin"}) {
            // "a.txt" has 5 characters, so it gets 100,000 bytes and sub/b.bin gets 2,000,000. The
            // fixed seed 3 makes every call write the same bytes, so a pack written elsewhere
            // matches the seed and verifies without downloading.
            byte[] data = new byte[name.length() == 5 ? 100_000 : 2_000_000];
            random.nextBytes(data);
            new File(dir, "pack/" + name).getParentFile().mkdirs();
            Files.write(new File(dir, "pack/" + name).toPath(), data);
        }
        return dir;
    }

    @Before
    public void makeTorrent() throws Exception {
        System.setProperty("cattorrent.without.dht", "true");
        // Only the lower port bound is set here, to a port that Swarm.freePort finds free.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("min_port", Swarm.freePort()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        seed = pack(tmp.newFolder("seed"));
        swarm = new Swarm(tmp.getRoot());
        // With 32,768-byte pieces the 2,100,000-byte pack has 65 pieces. Only waitFor's result is
        // checked, not the exit code.
        assertTrue(new ProcessBuilder("mktorrent", "-l", "15", "-a", "http://127.0.0.1:" + swarm.httpPort + "/announce",
                "-o", tmp.getRoot() + "/pack.torrent", seed + "/pack").start().waitFor(30, TimeUnit.SECONDS));
        torrent = new TorrentParser().parseFile(new File(tmp.getRoot(), "pack.torrent"));
        hash = torrent.getInfoHashString();
    }

    @After
    public void tearDown() {
        System.clearProperty("cattorrent.without.dht");
        swarm.close();
        Launch.service.get().stop();
    }

    /** opentracker, and aria2c seeding pack at most at the given rate. */
    private void startSeed(String uploadLimit) throws Exception {
        swarm.opentracker(hash);
        // aria2c seeds from the seed folder, which already holds the whole pack.
        swarm.aria2(new File(tmp.getRoot(), "pack.torrent"), seed, true, "--max-overall-upload-limit=" + uploadLimit);
        // Gives the seeding client time to announce before the torrent is started.
        Thread.sleep(2000);
    }

    private TorrentService service() {
        return main.getTorrentService();
    }

    private TorrentState state() {
        return service().getTorrentInfo(hash).getStatus();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 80 rounds of a 200 ms sleep plus 300 ms of engine time; the condition is called
        // once more for the assertion.
        for (int i = 0; i < 80 && !condition.call(); i++) {
            Thread.sleep(200);
            Launch.runFor(Duration.ofMillis(300));
        }
        assertTrue(what, condition.call());
    }

    /** Taps the list's row, which opens the details, and shows the tab. */
    private void openDetails(int row, int tab) throws Exception {
        // The row must exist before it can be tapped.
        await("row", () -> Launch.listRows(main).size() > row);
        ((RecyclerView) main.findViewById(R.id.torrentListView)).getChildAt(row).performClick();
        Launch.runFor(Duration.ofSeconds(1));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        Launch.runFor(Duration.ofSeconds(1));
    }

    /** Picks the details menu's item, which the screen shows in the torrent's present state. */
    private void menu(int id) {
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        // Items are shown according to the torrent's state, so requiring visibility checks that
        // the screen offers the action right now.
        assertTrue(bar.getMenu().findItem(id).isVisible());
        shadowOf(main).clickMenuItem(id);
        Launch.runFor(Duration.ofSeconds(1));
    }

    /** In the Chooser Main was asked to start, taps the folder and confirms it; Main gets the result. */
    private HierarchicalUri choose(String folder) throws Exception {
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
        Chooser chooser = Robolectric.buildActivity(Chooser.class, choose).setup().get();
        ListView list = chooser.findViewById(R.id.file_list);
        // A tap on the matching row enters that folder, and the floating button then confirms the
        // current folder.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.filelist_filename)).getText().toString().equals(folder))
                list.getChildAt(i).performClick();
        chooser.findViewById(R.id.chooser_fap).performClick();
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        return HierarchicalUri.parse(shadowOf(chooser).getResultIntent().getStringExtra("resultFilePath"));
    }

    private void restart() {
        // The stop action shuts the service down; starting Main again starts it anew, so torrents
        // and settings are loaded from storage.
        app.startService(new Intent(app, TorrentService.class).setAction("com.dalmeria.piratecat.service.stop"));
        Launch.runFor(Duration.ZERO);
        main = Launch.startMain().get();
    }

    @Test
    public void menuForceStartsRechecksAndRefetchesPausesStartsAndDeletesForGood() throws Exception {
        // With one download slot, the other torrent added first takes it, so this one is QUEUED.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("downloads_max", 1).commit();
        // "0" is taken by aria2c as no upload limit.
        startSeed("0");
        main = Launch.startMain().get();
        AddTorrentTest.torrent(new File(tmp.getRoot(), "other.torrent"), "other", "x.bin", 1000);
        service().addTorrent(new TorrentParser().parseFile(new File(tmp.getRoot(), "other.torrent")),
                HierarchicalUri.fromFile(tmp.newFolder("other")), null, false);
        File down = tmp.newFolder("down");
        service().addTorrent(torrent, HierarchicalUri.fromFile(down), null, false);
        assertEquals(TorrentState.QUEUED, state());
        // Row 1 is this torrent, listed after the other one; tab 0 is the info tab.
        openDetails(1, 0);

        menu(R.id.menu_force_start_torrent);
        await("downloaded", () -> state() == TorrentState.SEEDING);
        // Overwriting 5,000 bytes at offset 1,000,000 spoils at most two 32,768-byte pieces of
        // b.bin.
        try (RandomAccessFile file = new RandomAccessFile(new File(down, "pack/sub/b.bin"), "rw")) {
            file.seek(1_000_000);
            file.write(new byte[5000]);
        }
        menu(R.id.menu_recheck_torrent);
        // Files.mismatch returns -1 for identical files, so only a full repair back to the seed's
        // bytes passes.
        await("bad pieces fetched again", () -> Files.mismatch(new File(seed, "pack/sub/b.bin").toPath(),
                new File(down, "pack/sub/b.bin").toPath()) < 0 && state() == TorrentState.SEEDING);

        menu(R.id.menu_pause_torrent);
        assertEquals(TorrentState.STOPPED, state());
        menu(R.id.menu_start_torrent); // the other torrent holds the only download slot
        assertEquals(TorrentState.QUEUED, state());
        menu(R.id.menu_delete_torrent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runFor(Duration.ofSeconds(1));
        assertNull(service().getTorrentInfo(hash));
        // Deleting closes the details, so the pager is gone from Main.
        assertNull(main.findViewById(R.id.pager));

        restart();
        // After restart only the other torrent comes back; the deleted one is not loaded from
        // storage.
        await("other back", () -> Launch.listRows(main).toString().contains("| other |"));
        assertNull(service().getTorrentInfo(hash));
    }

    @Test
    public void sequentialSwitchDownloadsPiecesInOrderAndIsKept() throws Exception {
        main = Launch.startMain().get();
        service().addTorrent(torrent, HierarchicalUri.fromFile(tmp.newFolder("down")), null, false);
        openDetails(0, 0);
        // Tapping the title toggles the switch before any peer is known.
        main.findViewById(R.id.sequential_download_title).performClick();
        // The 256K limit slows the seed so that the order of downloaded pieces can be observed.
        startSeed("256K");
        menu(R.id.menu_pause_torrent);
        menu(R.id.menu_start_torrent); // announces again and finds the seed
        SqliteTorrentStore store = new SqliteTorrentStore(app);
        // 21 of 65 pieces is about a third.
        await("a third downloaded", () -> store.getBitfield(hash).cardinality() >= 21);
        BitSet done = store.getBitfield(hash);
        // BitSet.length is the highest set index plus one, so in-order pieces 0 to 20 give length
        // 21 and cardinality 21. The bound allows fewer than ten gaps.
        assertTrue(done.toString(), done.length() < done.cardinality() + 10);

        restart();
        openDetails(0, 0);
        // The switch must still be on after the service reloads the torrent.
        assertTrue(((SwitchCompat) main.findViewById(R.id.sequential_download_switch)).isChecked());
    }

    @Test
    public void savePathChosenInTheChooserMovesTheFilesAndInfoShowsIt() throws Exception {
        main = Launch.startMain().get();
        // The old folder already holds the pack with the same bytes, so there are real files to
        // move.
        File old = pack(tmp.newFolder("old"));
        service().addTorrent(torrent, HierarchicalUri.fromFile(old), null, false);
        openDetails(0, 0);
        main.findViewById(R.id.change_download_path_button).performClick();
        Launch.runFor(Duration.ZERO);
        ListView roots = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < roots.getCount(); i++)
            if (roots.getItemAtPosition(i).equals("Other")) roots.performItemClick(null, i, i);
        HierarchicalUri chosen = choose("Download");
        File moved = new File(chosen.toFile(), "pack/sub/b.bin");
        // The move runs in the background, so this waits up to 10 s for the file at the target and
        // the old folder gone.
        for (int i = 0; i < 100 && (!moved.exists() || new File(old, "pack").exists()); i++) Thread.sleep(100);
        assertTrue(moved.exists() && !new File(old, "pack").exists());
        Thread.sleep(500);
        Launch.runFor(Duration.ZERO); // no refresh tick: the FileMove event reloads the tab
        // The tab shows the path in the external form ThemeUtils gives.
        assertEquals(ThemeUtils.toExternalPath(chosen), ((TextView) main.findViewById(R.id.details_save_path)).getText().toString());
    }

    @Test
    public void filesTabOpensAFinishedFileThroughTheFileProvider() throws Exception {
        // Registers an activity named Viewer that accepts text/plain content URIs, so the
        // ACTION_VIEW below resolves.
        ComponentName viewer = new ComponentName(app, "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        main = Launch.startMain().get();
        File down = pack(tmp.newFolder("down"));
        service().addTorrent(torrent, HierarchicalUri.fromFile(down), null, false);
        // The files are already in place, so a verify takes the torrent to seeding without any
        // peer.
        service().verifyTorrent(hash);
        await("verified", () -> state() == TorrentState.SEEDING);
        openDetails(0, 1);

        ((ListView) main.findViewById(R.id.details_files_list)).performItemClick(null, 1, 0); // a.txt
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.dalmeria.piratecat.provider", view.getData().getAuthority());
        // Reading the content URI through the resolver must return the same bytes as the file on
        // disk.
        assertArrayEquals(Files.readAllBytes(new File(down, "pack/a.txt").toPath()),
                app.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    public void defaultPathChosenInSettingsIsTheOneAddTorrentDialogProposes() throws Exception {
        File films = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Films");
        // The folder must exist for the Chooser to list it.
        films.mkdirs();
        main = Launch.startMain().get();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Launch.runFor(Duration.ZERO);
        ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference("default_download_path").performClick();
        choose("Films");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "pack.torrent")));
        AddTorrentDialog dialog = Robolectric.buildActivity(AddTorrentDialog.class, view).setup().get();
        // The dialog for a new torrent must propose the folder just saved in Settings.
        assertEquals(ThemeUtils.toExternalPath(HierarchicalUri.fromFile(films)),
                ((TextView) dialog.findViewById(R.id.download_path_value)).getText().toString());
    }
}
