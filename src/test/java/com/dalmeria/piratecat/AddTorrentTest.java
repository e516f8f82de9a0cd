/*
 * Drives the ways of adding a torrent end to end under Robolectric. The sources are a .torrent
 * picked in the Chooser, a search result, a magnet typed in the floating menu or copied to the
 * clipboard, and a file saved to a favourite folder. Before each test the engine is pinned to one
 * free port with DHT off, and a Swarm in the temporary folder gives a local tracker and seeding
 * peer. Tests build .torrent files by hand in bencode or with mktorrent, tap through Main, Chooser
 * and AddTorrentDialog, and advance the engine with Launch.runFor while polling list rows for the
 * expected status.
 */
package com.dalmeria.piratecat;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmeria.cattorrent.engine.Swarm;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.FavouriteRoots;
import com.dalmeria.piratecat.activities.AddTorrentDialog;
import com.dalmeria.piratecat.activities.Chooser;
import com.dalmeria.piratecat.service.TorrentService;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.renraria.torrent_search.SearchEngine;
import com.renraria.torrent_search.source.SearchSource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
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

@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The dn parameter gives the row name "film" while metadata is still being fetched, which is
     * the state the magnet test expects for this hash.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=film";
    private Swarm swarm;

    /** The engine listens on a free port, without DHT. */
    @Before
    public void freePortWithoutDht() throws Exception {
        // Read by the engine as a switch to skip DHT; stopService clears it so it does not carry
        // into later tests.
        System.setProperty("cattorrent.without.dht", "true");
        // Binding port 0 yields a free port. The socket closes at the end of the try so the engine
        // can bind it, and the same port becomes both ends of the range. commit() writes
        // synchronously, before the service reads it.
        try (ServerSocket probe = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("min_port", probe.getLocalPort())
                    .putInt("max_port", probe.getLocalPort()).commit();
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The swarm keeps its working files in the per-test temporary folder, which JUnit deletes
        // afterwards.
        swarm = new Swarm(tmp.getRoot());
    }

    @After
    public void stopService() {
        System.clearProperty("cattorrent.without.dht");
        swarm.close();
        // Stops the service only if a test started it and it has not already stopped itself, as in
        // the test that stops it explicitly.
        if (Launch.service != null && !shadowOf(Launch.service.get()).isStoppedBySelf())
            Launch.service.get().stop();
    }

    /** Writes a .torrent of the given (path, length) files under a folder named name; returns its info hash. */
    static String torrent(File file, String name, Object... files) throws Exception {
        // Builds the info dictionary in bencode, keys in sorted order, one dictionary per (path,
        // length) pair with a one-element path list. For ("a.mp3", 1000) the entry is
        // "d6:lengthi1000e4:pathl5:a.mp3eee". The hash is SHA-1 over exactly these info bytes in
        // ISO-8859-1, the same bytes written into the file, so it matches what a parser computes.
        StringBuilder info = new StringBuilder("d5:filesl");
        for (int i = 0; i < files.length; i += 2)
            info.append("d6:lengthi").append(files[i + 1]).append("e4:pathl").append(s((String) files[i])).append("ee");
        info.append("e4:name").append(s(name)).append("12:piece lengthi16384e6:pieces20:01234567890123456789e");
        file.getParentFile().mkdirs();
        Files.write(("d8:announce" + s("http://127.0.0.1:1/announce") + "4:info" + info + "e").getBytes(ISO_8859_1), file);
        return Hashing.sha1().hashString(info, ISO_8859_1).toString();
    }

    /** mktorrent over data into file, announced to the swarm's opentracker, and an aria2c seeding it. */
    private Torrent seed(File data, File file) throws Exception {
        file.getParentFile().mkdirs();
        // "-l 15" makes pieces of 2^15 = 32,768 bytes; the announce URL points at the swarm's HTTP
        // port.
        Process mktorrent = new ProcessBuilder("mktorrent", "-l", "15", "-a", "http://127.0.0.1:" + swarm.httpPort + "/announce",
                "-o", file.getPath(), data.getPath()).start();
        // waitFor returns false on timeout, and the && keeps exitValue from being read while the
        // process still runs, where it would throw.
        assertTrue(mktorrent.waitFor(20, TimeUnit.SECONDS) && mktorrent.exitValue() == 0);
        Torrent torrent = new TorrentParser().parseFile(file);
        // The tracker is told about this hash before the seeding client announces it.
        swarm.opentracker(torrent.getInfoHashString());
        swarm.aria2(file, data.getParentFile(), true);
        // Gives the seeding client time to start and announce before the test adds the torrent.
        Thread.sleep(2000);
        return torrent;
    }

    private static File randomFile(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeat between runs and differ between
        // files of different sizes.
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(bytes, file);
        return file;
    }

    /** Runs Main (and the engine in real time) until a row shows the text, at most 30 s; returns the rows. */
    private static String awaitRows(Main main, String text) throws Exception {
        String rows = "";
        // At most 60 rounds of a 200 ms sleep plus 500 ms of engine time. The rows are reread
        // after each round, and the assertion message shows the last rows seen.
        for (int i = 0; i < 60 && !rows.contains(text); i++) {
            Thread.sleep(200);
            Launch.runFor(Duration.ofMillis(500));
            rows = String.join("\n", Launch.listRows(main));
        }
        assertTrue(rows, rows.contains(text));
        return rows;
    }

    private static String s(String text) {
        // A bencode string is its length, a colon, then the text; the length counts chars, which
        // equals bytes for these ASCII names in ISO-8859-1.
        return text.length() + ":" + text;
    }

    /** The row of the list whose text view shows the text. */
    private static View row(ListView list, int id, String text) {
        // Only rows currently laid out are searched; null comes back when none matches, which
        // makes the caller's click throw.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().equals(text))
                return list.getChildAt(i);
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chooserTorrentOpensDialogAndOkSendsCheckedFiles() throws Exception {
        File file = tmp.newFile("album.torrent");
        String hash = torrent(file, "album", "a.mp3", 1000, "b.mp3", 2000);

        Chooser chooser = Robolectric.buildActivity(Chooser.class, new Intent(app, Chooser.class)
                .putExtra("root", Uri.fromFile(tmp.getRoot()).toString() + "/")).setup().get();
        row(chooser.findViewById(R.id.file_list), R.id.filelist_filename, "album.torrent").performClick();
        // Tapping a .torrent row is expected to finish the Chooser with its location in
        // resultFilePath, which is then opened as an ACTION_VIEW intent.
        String chosen = shadowOf(chooser).getResultIntent().getStringExtra("resultFilePath");

        AddTorrentDialog dialog = Robolectric.buildActivity(AddTorrentDialog.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(chosen))).setup().get();
        assertEquals("album", text(dialog, R.id.torrent_name));
        assertEquals(hash, text(dialog, R.id.info_hash_value));
        assertEquals("2", text(dialog, R.id.total_files_value));
        // 1000 + 2000 = 3000 bytes, formatted by the same platform call so the check does not
        // depend on locale.
        assertEquals(Formatter.formatShortFileSize(dialog, 3000), text(dialog, R.id.total_size_value));

        // Clearing b.mp3's check box leaves only a.mp3 chosen, hence {true, false} below, one flag
        // per file in torrent order.
        row(dialog.findViewById(R.id.files_list), R.id.torrent_files_name, "b.mp3").findViewById(R.id.torrent_files_selected).performClick();
        dialog.findViewById(R.id.add_torrent_dialog_ok).performClick();

        Intent add = shadowOf(app).getNextStartedService();
        assertEquals("com.dalmeria.piratecat.service.addTorrent", add.getAction());
        // The dialog passes the torrent through toOpen.torrent in the app's files folder and the
        // info hash as raw bytes, matching the lowercase hex hash decoded.
        assertTrue(new File(app.getFilesDir(), "toOpen.torrent").length() > 0);
        assertArrayEquals(BaseEncoding.base16().lowerCase().decode(hash),
                add.getByteArrayExtra("com.dalmeria.piratecat.service.infoHash"));
        assertArrayEquals(new boolean[]{true, false}, add.getBooleanArrayExtra("com.dalmeria.piratecat.service.torrentDownloadFiles"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void searchListsMatchesAndAddOpensTheMagnet() throws Exception {
        File folder = tmp.newFolder("torrents");
        File iso = randomFile(new File(tmp.getRoot(), "seed/Ubuntu desktop"), 3000);
        // Kept under a Linux subfolder, which the search source reports as the category, as the
        // expected row shows.
        Torrent ubuntu = seed(iso, new File(folder, "Linux/desktop.torrent"));
        String tracker = ubuntu.getAnnounceUrls().iterator().next();
        torrent(new File(folder, "server.torrent"), "ubuntu server", "server.iso", 2000);
        torrent(new File(folder, "debian.torrent"), "debian", "debian.iso", 1000);
        // The search source serves the torrents folder over HTTP on a free port (0), and the
        // system property points the SearchEngine at it.
        HttpServer source = SearchSource.start(folder, 0);
        System.setProperty(SearchEngine.SOURCE_PROPERTY, "http://127.0.0.1:" + source.getAddress().getPort() + "/search");

        Main main = Launch.startMain().get();
        main.findViewById(R.id.fap_menu_search).performClick();
        Launch.runFor(Duration.ZERO);
        // The upper-case query must match two of the three torrents, so case is ignored; the third
        // name lacks the word.
        RecyclerView results = search(main, "UBUNTU", 2);
        View desktop = null;
        for (int i = 0; i < results.getChildCount(); i++)
            if (rowText(results.getChildAt(i)).startsWith("Ubuntu desktop"))
                desktop = results.getChildAt(i);
        assertEquals("Ubuntu desktop | " + Formatter.formatShortFileSize(main, 3000)
                + " | Seeders: 1 | Leechers: 0 | Linux | " + tracker.substring(7, tracker.indexOf("/announce")), rowText(desktop));
        desktop.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTorrentDialog.class.getName(), add.getComponent().getClassName());
        // The magnet must carry the seeded hash, the name with its space encoded as '+', then the
        // tracker.
        assertTrue(add.getDataString(), add.getDataString().startsWith("magnet:?xt=urn:btih:" + ubuntu.getInfoHashString() + "&dn=Ubuntu+desktop&tr="));
        // A tap while a change waits for layout: the row has no position, so nothing opens.
        results.getAdapter().notifyDataSetChanged();
        desktop.findViewById(R.id.button_add).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Confirming the dialog built from that magnet starts the download.
        Robolectric.buildActivity(AddTorrentDialog.class, add).setup().get().findViewById(R.id.add_torrent_dialog_ok).performClick();

        // An empty query lists all three torrents.
        search(main, "", 3);
        source.stop(0);
        // With the source stopped, a search must show zero results rather than keep the earlier
        // ones.
        search(main, "ubuntu", 0);
        main.onBackPressed();
        // After going back to the torrent list, the download from the local seed must reach 100%
        // and seeding.
        awaitRows(main, " | Ubuntu desktop | 100% | " + main.getString(R.string.status_seeding));
        // The downloaded file must match the seeded bytes in the default Downloads folder.
        assertTrue(Files.equal(iso, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Ubuntu desktop")));
        // Stopping through the service's own action lets the engine shut down inside the test.
        main.startService(new Intent(main, TorrentService.class).setAction("com.dalmeria.piratecat.service.stop"));
        Launch.runFor(Duration.ZERO);
    }

    @Test
    public void magnetFromFabShowsDownloadingMetadataThenDownloadsAndEmptyFieldAddsNothing() throws Exception {
        // 300,000 bytes span 10 pieces of 32,768 bytes, so the download needs several piece
        // transfers.
        File movie = randomFile(new File(tmp.getRoot(), "seed/movie.bin"), 300_000);
        Torrent torrent = seed(movie, new File(tmp.getRoot(), "movie.torrent"));
        // The clipboard holds the magnet before Main starts, and the magnet dialog is expected to
        // prefill it.
        clipboard().setPrimaryClip(ClipData.newPlainText("link", MAGNET));
        Main main = Launch.startMain().get();
        AlertDialog ask = magnetDialog(main);
        assertEquals(MAGNET, ((EditText) ask.findViewById(R.id.url_text)).getText().toString());
        addMagnet(main, ask);
        String rows = awaitRows(main, main.getString(R.string.status_downloading_metadata));
        // Rows start with " | " and the name; before metadata arrives the name comes from dn.
        assertTrue(rows, rows.startsWith(" | film | "));

        // xt and tr only: the name and the files come with the metadata from the peer.
        ask = magnetDialog(main);
        ((EditText) ask.findViewById(R.id.url_text)).setText("magnet:?xt=urn:btih:" + torrent.getInfoHashString()
                + "&tr=" + torrent.getAnnounceUrls().iterator().next());
        addMagnet(main, ask);
        awaitRows(main, " | movie.bin | 100% | " + main.getString(R.string.status_seeding));
        assertTrue(Files.equal(movie, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.bin")));

        ask = magnetDialog(main);
        ((EditText) ask.findViewById(R.id.url_text)).setText("");
        // With an empty field, OK must open no dialog, and the list keeps just the two torrents
        // added above.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runFor(Duration.ZERO);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(2, Launch.listRows(main).size());
    }

    /** OK in the magnet dialog, then OK in the AddTorrentDialog it opens. */
    private static void addMagnet(Main main, AlertDialog ask) {
        // runFor lets posted work run so the dialog's activity start is recorded; that intent is
        // then built into a real AddTorrentDialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runFor(Duration.ZERO);
        AddTorrentDialog dialog = Robolectric.buildActivity(AddTorrentDialog.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.add_magnet_dialog_title), text(dialog, R.id.add_torrent_dialog_header));
        dialog.findViewById(R.id.add_torrent_dialog_ok).performClick();
    }

    private static AlertDialog magnetDialog(Main main) {
        main.findViewById(R.id.fap_menu_magnet).performClick();
        // The magnet menu button shows an AlertDialog, which the dialog shadow returns as the
        // latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void magnetCopiedWhileServiceRunsOpensAddTorrentDialog() {
        // The test expects the running service to watch the clipboard, so copying a magnet starts
        // the dialog.
        Launch.startMain();
        clipboard().setPrimaryClip(ClipData.newPlainText("link", MAGNET));
        // The start is recorded on the application's shadow, so it came from a non-activity
        // context rather than from Main.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AddTorrentDialog.class.getName(), open.getComponent().getClassName());
        assertEquals(MAGNET, open.getDataString());
        // A magnet link opened elsewhere (a browser) comes to the same dialog.
        assertEquals(AddTorrentDialog.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(MAGNET)), 0).activityInfo.name);
        // Once the service has stopped, a copied magnet opens nothing.
        Launch.service.get().stop();
        clipboard().setPrimaryClip(ClipData.newPlainText("link", MAGNET));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void favouriteAddedInChooserIsListedAfterReopening() throws Exception {
        // The Chooser opens on a new films folder; the star button offers to add the current
        // folder as a favourite.
        Intent open = new Intent(app, Chooser.class).putExtra("root", Uri.fromFile(tmp.newFolder("films")) + "/");
        Chooser chooser = Robolectric.buildActivity(Chooser.class, open).setup().get();
        chooser.findViewById(R.id.favoriter).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.favorite_name)).setText("Films");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the save complete before this Chooser finishes.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.finish();

        // A fresh Chooser with the same intent must read the favourite back from storage.
        chooser = Robolectric.buildActivity(Chooser.class, open).setup().get();
        chooser.findViewById(R.id.current_folder_text).performClick();
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> roots = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++)
            roots.add(((TextView) popup.getAdapter().getView(i, null, popup).findViewById(R.id.rootTitle)).getText().toString());
        assertTrue(roots.toString(), roots.contains("Films") && roots.contains("Other"));
    }

    @Test
    public void torrentFromFabFileDownloadsTheCheckedFilesInTheChosenFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The two sizes differ by one byte, so each file gets different random content.
        File a = randomFile(new File(tmp.getRoot(), "seed/album/a.mp3"), 100_000);
        File b = randomFile(new File(tmp.getRoot(), "seed/album/b.mp3"), 100_001);
        // The torrent is written into the public Downloads folder, where the test then expects the
        // Chooser to list it.
        String hash = seed(a.getParentFile(), new File(downloads, "album.torrent")).getInfoHashString();
        HierarchicalUri music = HierarchicalUri.fromFile(tmp.newFolder("music"));
        new FavouriteRoots(app).addFavourite("Music", music);
        // Denying the permission at start makes the file button ask first. Granting it and then
        // calling onRequestPermissionsResult with request code 5, as the system would, lets Main
        // go on to the Chooser.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = Launch.startMain().get();

        main.findViewById(R.id.fap_menu_file).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
        Chooser chooser = Robolectric.buildActivity(Chooser.class, choose).setup().get();
        row(chooser.findViewById(R.id.file_list), R.id.filelist_filename, "album.torrent").performClick();
        // Hands the Chooser's result to Main as if that activity had returned.
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        AddTorrentDialog dialog = Robolectric.buildActivity(AddTorrentDialog.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        row(dialog.findViewById(R.id.files_list), R.id.torrent_files_name, "b.mp3").findViewById(R.id.torrent_files_selected).performClick();
        dialog.findViewById(R.id.change_download_path_button).performClick();
        // Idling lets the roots dialog show before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView roots = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < roots.getCount(); i++)
            if (roots.getItemAtPosition(i).equals("Music"))
                roots.performItemClick(roots.getChildAt(i), i, i);
        dialog.findViewById(R.id.add_torrent_dialog_ok).performClick();
        Launch.runFor(Duration.ZERO);
        // The service must record the chosen favourite as the download path.
        assertEquals(music, Launch.service.get().getTorrentInfo(hash).getDownloadPath());
        awaitRows(main, "100% | " + main.getString(R.string.status_seeding));
        File got = new File(music.toFile(), "album/b.mp3");
        assertTrue(Files.equal(a, new File(got.getParentFile(), "a.mp3")));
        // a.mp3 ends at byte 100,000, inside the fourth piece (98,304 to 131,071), which also
        // holds the first 31,072 bytes of b.mp3. So the unchecked file may exist in part, but must
        // never be a full copy.
        assertTrue(!got.exists() || !Files.equal(b, got));
    }

    /** Types the query, presses the keyboard's search key and waits for the search to finish. */
    private static RecyclerView search(Main main, String query, int expected) throws Exception {
        EditText input = main.findViewById(R.id.search_string);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = main.findViewById(R.id.search_results);
        // The i < 5 guard waits at least five rounds, so stale results whose count already equals
        // expected are not taken. The limit is 50 rounds of 100 ms sleep plus 100 ms of engine
        // time.
        for (int i = 0; i < 50 && (i < 5 || results.getAdapter().getItemCount() != expected); i++) {
            Thread.sleep(100);
            Launch.runFor(Duration.ofMillis(100));
        }
        assertEquals(expected, results.getAdapter().getItemCount());
        return results;
    }

    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        // Joins the six fields with " | " in this order, the form the expected row strings use.
        for (int id : new int[]{R.id.search_result_name, R.id.search_result_size, R.id.search_result_seeders,
                R.id.search_result_leechers, R.id.search_result_categories, R.id.search_result_tracker})
            text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
        return text.toString();
    }
}
