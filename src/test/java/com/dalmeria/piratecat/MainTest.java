/*
 * Tests that Main starts with the service bound and the engine listening, that the notification's
 * stop action shuts everything down, and that the torrent list shows the expected rows under each
 * filter. Before each test, DHT is switched off and a free port range is written to the
 * preferences. After each test, the service is stopped unless it already stopped itself. Every
 * test starts Main through Launch.startMain, so the connectivity, battery and binding setup is
 * shared with the start command.
 */
package com.dalmeria.piratecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Main> main;

    private int port;

    @Before
    public void freePortWithoutDht() throws IOException {
        System.setProperty("cattorrent.without.dht", "true");
        // Binding port 0 makes the system choose a free port, and the socket is closed so the
        // service can take it. For example, 41234 gives a range of 41234 to 41244.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("min_port", port).putInt("max_port", port + 10).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("cattorrent.without.dht");
        // The notification test leaves the service stopped by itself, so stop is called only when
        // that has not happened.
        if (!shadowOf(Launch.service.get()).isStoppedBySelf()) {
            Launch.service.get().stop();
        }
    }

    @Test
    public void startsWithServiceBoundAndEngineListening() throws Exception {
        main = Launch.startMain();

        // Main's service must be the very instance Launch created and registered for binding.
        assertSame(Launch.service.get(), main.get().getTorrentService());
        boolean listening = false;
        // Up to 50 tries, each a 200 ms connect timeout followed by a 100 ms sleep on failure;
        // listening becomes true only after a connection succeeds on the first port of the range.
        for (int i = 0; i < 50 && !listening; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                listening = true;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue(listening);
    }

    @Test
    public void notificationStopActionStopsServiceAndClosesMain() throws Exception {
        main = Launch.startMain();
        // Notification id 1 is the ongoing one, and its first action is the stop action.
        Notification ongoing = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);

        ongoing.actions[0].actionIntent.send();
        // runFor delivers the start command that the pending intent queued to the service.
        Launch.runFor(Duration.ZERO);

        assertTrue(shadowOf(Launch.service.get()).isStoppedBySelf());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void listShowsRowsAndEachFilterShowsItsRows() throws Exception {
        File downloads = tmp.newFolder("downloads");
        // complete.bin lives in downloads, where both torrents are added, while missing.bin is
        // written elsewhere, so only the first torrent finds its data there.
        Files.write(new File(downloads, "complete.bin").toPath(), new byte[50_000]);
        Files.write(tmp.newFile("missing.bin").toPath(), new byte[50_000]);
        main = Launch.startMain();
        for (File content : new File[] {new File(downloads, "complete.bin"), new File(tmp.getRoot(), "missing.bin")}) {
            File torrent = new File(tmp.getRoot(), content.getName() + ".torrent");
            assertEquals(0, new ProcessBuilder("mktorrent", "-a", "http://127.0.0.1:1/announce",
                    "-o", torrent.getPath(), content.getPath()).start().waitFor());
            Torrent parsed = new TorrentParser().parseFile(torrent);
            main.get().getTorrentService().addTorrent(parsed, HierarchicalUri.fromFile(downloads), null, false);
            // The recheck finds the complete file's data.
            main.get().getTorrentService().verifyTorrent(parsed.getInfoHashString());
        }

        String rows = "";
        // Polls up to 30 rounds of 200 ms real sleep plus one second of looper time, until a
        // seeding row appears.
        for (int i = 0; i < 30 && !rows.contains("Seeding - 100.00% | "); i++) {
            Thread.sleep(200);
            Launch.runFor(Duration.ofSeconds(1));
            rows = String.join("\n", Launch.listRows(main.get()));
        }
        // Launch.listRows prefixes each visible text or progress value with " | ", so a row reads
        // " | name | percent | status".
        assertTrue(rows, rows.contains(" | complete.bin | 100% | Seeding - 100.00% | "));
        assertTrue(rows, rows.contains(" | missing.bin | 0% | Downloading - 0.00% | "));

        // The two arrays run in parallel: expected[i] is the space-joined names shown after
        // clicking filters[i], and the empty string means the active filter shows no rows.
        int[] filters = {R.id.menu_item_all, R.id.menu_item_downloading, R.id.menu_item_seeding,
                R.id.menu_item_done, R.id.menu_item_active, R.id.menu_item_inactive};
        String[] expected = {"complete.bin missing.bin", "missing.bin", "complete.bin", "complete.bin", "",
                "complete.bin missing.bin"};
        for (int i = 0; i < filters.length; i++) {
            shadowOf(main.get()).clickMenuItem(filters[i]);
            Launch.runFor(Duration.ofSeconds(1));
            List<String> names = new ArrayList<>();
            for (String row : Launch.listRows(main.get())) {
                // A row begins with " | ", so splitting on it yields an empty first element, and
                // index 1 is the name.
                names.add(row.split(" \\| ")[1]);
            }
            assertEquals(expected[i], String.join(" ", names));
        }
    }
}
