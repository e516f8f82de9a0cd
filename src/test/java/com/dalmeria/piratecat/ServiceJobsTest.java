package com.dalmeria.piratecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalmeria.cattorrent.engine.Swarm;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.piratecat.fragment.SettingsFragment;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Settings reaching the running service, conditions, notifications and restarts (jobs 9, 11, 12). */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Swarm swarm;
    private Main main;

    @Before
    public void freePortWithoutDht() throws Exception {
        System.setProperty("cattorrent.without.dht", "true");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("min_port", Swarm.freePort()).commit();
        swarm = new Swarm(tmp.getRoot());
    }

    @After
    public void tearDown() {
        System.clearProperty("cattorrent.without.dht");
        swarm.close();
        Launch.service.get().stop();
    }

    /** mktorrent over a file of random bytes in dir; with the swarm's tracker port, aria2c seeds it there. */
    private Torrent torrent(File dir, int size, int tracker) throws Exception {
        File data = new File(dir, dir.getName() + ".bin");
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(data.toPath(), bytes);
        File file = new File(tmp.getRoot(), dir.getName() + ".torrent");
        assertEquals(0, new ProcessBuilder("mktorrent", "-l", "15", "-a", "http://127.0.0.1:" + tracker + "/announce",
                "-o", file.getPath(), data.getPath()).start().waitFor());
        Torrent torrent = new TorrentParser().parseFile(file);
        if (tracker > 1) {
            swarm.opentracker(torrent.getInfoHashString());
            swarm.aria2(file, dir, true, "--max-overall-upload-limit=1M");
            Thread.sleep(2000);
        }
        return torrent;
    }

    private TorrentService service() {
        return main.getTorrentService();
    }

    private TorrentState state(Torrent torrent) {
        return service().getTorrentInfo(torrent.getInfoHashString()).getStatus();
    }

    /** Runs Main (and the engine in real time) until the condition holds, at most 30 s. */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
            Launch.runFor(Duration.ofMillis(500));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void setWifi(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, connected
                        ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Launch.runFor(Duration.ofSeconds(1));
    }

    @Test
    public void wifiOnlyWithoutWifiSuspendsAndAlertsUntilWifiOrDisableMode() throws Exception {
        main = Launch.startMain().get();
        Torrent torrent = torrent(tmp.newFolder("missing"), 50_000, 1);
        service().addTorrent(torrent, HierarchicalUri.fromFile(tmp.newFolder("down")), null, false);
        assertEquals(TorrentState.DOWNLOADING, state(torrent));

        setWifi(false);
        assertEquals(TorrentState.SUSPENDED, state(torrent));
        await("no-Wi-Fi alert", () -> main.findViewById(R.id.notifications_menu_no_wifi) != null);
        setWifi(true);
        assertEquals(TorrentState.DOWNLOADING, state(torrent));
        await("alert gone", () -> main.findViewById(R.id.notifications_menu_no_wifi) == null);

        setWifi(false);
        await("no-Wi-Fi alert", () -> main.findViewById(R.id.notifications_menu_no_wifi) != null);
        main.findViewById(R.id.notifications_menu_no_wifi).performClick();
        Launch.runFor(Duration.ZERO);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.runFor(Duration.ZERO);
        assertEquals(TorrentState.DOWNLOADING, state(torrent));
    }

    @Test
    public void restartBringsBackTorrentsInOrderWithStateProgressAndPathAndMigratesTheFileStore() throws Exception {
        File down = tmp.newFolder("down");
        Torrent complete = torrent(down, 50_000, 1);
        Torrent missing = torrent(tmp.newFolder("missing"), 50_000, 1);
        main = Launch.startMain().get();
        for (Torrent torrent : new Torrent[] {complete, missing}) {
            service().addTorrent(torrent, HierarchicalUri.fromFile(down), null, false);
        }
        service().verifyTorrent(complete.getInfoHashString());
        service().setTorrentLabel(complete.getInfoHashString(), missing.getInfoHashString());
        service().startTorrent(missing.getInfoHashString()); // the pause action
        await("recheck", () -> Launch.listRows(main).toString().contains("100%"));
        await("ongoing notification counts", () -> shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString().startsWith(main.getString(R.string.menu_seeding) + ": 1 ↓"));
        String rows = String.join("\n", Launch.listRows(main));
        assertTrue(rows, rows.matches(" \\| missing.bin \\| 0% \\| Paused .*\n \\| down.bin \\| 100% \\| Seeding .*"));

        app.startService(new Intent(app, TorrentService.class).setAction("com.dalmeria.piratecat.service.stop"));
        Launch.runFor(Duration.ZERO);
        assertTrue(main.isFinishing());
        // A torrent the older file store kept is moved into the SQLite store on the next start.
        Torrent old = torrent(tmp.newFolder("old"), 50_000, 1);
        File store = app.getDir("torrents", Context.MODE_PRIVATE);
        Files.copy(new File(tmp.getRoot(), "old.torrent").toPath(), new File(store, old.getInfoHashString() + ".torrent").toPath());
        Files.write(new File(store, old.getInfoHashString() + ".stat").toPath(),
                ("state=STOPPED\ndownloadFiles=1\npath=" + tmp.getRoot()).getBytes());
        main = Launch.startMain().get();
        await("rows back", () -> String.join("\n", Launch.listRows(main)).startsWith(rows + "\n | old.bin | 0% | Paused"));
        assertEquals(HierarchicalUri.fromFile(down), service().getTorrentInfo(complete.getInfoHashString()).getDownloadPath());
        assertEquals(0, store.list().length);
    }

    @Test
    public void finishedDownloadNotifiesCountsAndStops() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stop_when_complete", true).commit();
        Torrent torrent = torrent(tmp.newFolder("seed"), 300_000, swarm.httpPort);
        main = Launch.startMain().get();
        service().addTorrent(torrent, HierarchicalUri.fromFile(tmp.newFolder("down")), null, false);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("finished notification", () -> shadowOf(notifications).getAllNotifications().size() > 1);
        Notification finished = shadowOf(notifications).getAllNotifications().get(1);
        assertEquals(main.getString(R.string.download_finished_notification_title),
                finished.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("seed.bin", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service posts the notification first, then counts the torrent and stops it.
        await("stopped and counted", () -> state(torrent) == TorrentState.STOPPED
                && PreferenceManager.getDefaultSharedPreferences(app).getInt("completed_torrents_count", 0) == 1);
    }

    @Test
    public void downloadLimitSetInSettingsSlowsTheRunningDownload() throws Exception {
        Torrent torrent = torrent(tmp.newFolder("seed"), 8 << 20, swarm.httpPort);
        main = Launch.startMain().get();
        service().addTorrent(torrent, HierarchicalUri.fromFile(tmp.newFolder("down")), null, false);
        await("download started", () -> downloaded(torrent) > 0);
        long unlimited = bytesIn(torrent, 2000);

        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Launch.runFor(Duration.ZERO);
        ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference("download_limit").performClick();
        Launch.runFor(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_picker_preference_value)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runFor(Duration.ZERO);
        bytesIn(torrent, 2000);
        long limited = bytesIn(torrent, 4000);
        assertTrue(unlimited + " B in 2 s, then " + limited + " B in 4 s", limited / 4.0 < 0.3 * unlimited / 2.0);
    }

    private long downloaded(Torrent torrent) {
        return service().getTorrentInfo(torrent.getInfoHashString()).getDownloaded();
    }

    private long bytesIn(Torrent torrent, long millis) throws Exception {
        long before = downloaded(torrent);
        Thread.sleep(millis);
        return downloaded(torrent) - before;
    }
}
