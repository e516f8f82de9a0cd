package com.dalmeria.piratecat;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a .torrent of the given (path, length) files under a folder named name; returns its info hash. */
    static String torrent(File file, String name, Object... files) throws Exception {
        StringBuilder info = new StringBuilder("d5:filesl");
        for (int i = 0; i < files.length; i += 2)
            info.append("d6:lengthi").append(files[i + 1]).append("e4:pathl").append(s((String) files[i])).append("ee");
        info.append("e4:name").append(s(name)).append("12:piece lengthi16384e6:pieces20:01234567890123456789e");
        file.getParentFile().mkdirs();
        Files.write(("d8:announce" + s("http://127.0.0.1:1/announce") + "4:info" + info + "e").getBytes(ISO_8859_1), file);
        return Hashing.sha1().hashString(info, ISO_8859_1).toString();
    }

    private static String s(String text) {
        return text.length() + ":" + text;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chooserTorrentOpensDialogAndOkSendsCheckedFiles() throws Exception {
        File file = tmp.newFile("album.torrent");
        String hash = torrent(file, "album", "a.mp3", 1000, "b.mp3", 2000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Chooser chooser = Robolectric.buildActivity(Chooser.class, new Intent(app, Chooser.class)
                .putExtra("root", Uri.fromFile(tmp.getRoot()).toString() + "/")).setup().get();
        ListView entries = chooser.findViewById(R.id.file_list);
        View row = null;
        for (int i = 0; i < entries.getChildCount(); i++)
            if (((TextView) entries.getChildAt(i).findViewById(R.id.filelist_filename)).getText().toString().equals("album.torrent"))
                row = entries.getChildAt(i);
        row.performClick();
        String chosen = shadowOf(chooser).getResultIntent().getStringExtra("resultFilePath");

        AddTorrentDialog dialog = Robolectric.buildActivity(AddTorrentDialog.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(chosen))).setup().get();
        assertEquals("album", text(dialog, R.id.torrent_name));
        assertEquals(hash, text(dialog, R.id.info_hash_value));
        assertEquals("2", text(dialog, R.id.total_files_value));
        assertEquals(Formatter.formatShortFileSize(dialog, 3000), text(dialog, R.id.total_size_value));

        ListView files = dialog.findViewById(R.id.files_list);
        for (int i = 0; i < files.getChildCount(); i++)
            if (((TextView) files.getChildAt(i).findViewById(R.id.torrent_files_name)).getText().toString().equals("b.mp3"))
                files.getChildAt(i).findViewById(R.id.torrent_files_selected).performClick();
        dialog.findViewById(R.id.add_torrent_dialog_ok).performClick();

        Intent add = shadowOf(app).getNextStartedService();
        assertEquals("com.dalmeria.piratecat.service.addTorrent", add.getAction());
        assertTrue(new File(app.getFilesDir(), "toOpen.torrent").length() > 0);
        assertArrayEquals(BaseEncoding.base16().lowerCase().decode(hash),
                add.getByteArrayExtra("com.dalmeria.piratecat.service.infoHash"));
        assertArrayEquals(new boolean[]{true, false}, add.getBooleanArrayExtra("com.dalmeria.piratecat.service.torrentDownloadFiles"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void searchListsMatchesAndAddOpensTheMagnet() throws Exception {
        File folder = tmp.newFolder("torrents");
        String hash = torrent(new File(folder, "Linux/desktop.torrent"), "Ubuntu desktop", "ubuntu.iso", 3000);
        torrent(new File(folder, "server.torrent"), "ubuntu server", "server.iso", 2000);
        torrent(new File(folder, "debian.torrent"), "debian", "debian.iso", 1000);
        HttpServer source = SearchSource.start(folder, 0);
        System.setProperty(SearchEngine.SOURCE_PROPERTY, "http://127.0.0.1:" + source.getAddress().getPort() + "/search");

        Main main = Launch.startMain().get();
        main.findViewById(R.id.fap_menu_search).performClick();
        Launch.runFor(Duration.ZERO);
        RecyclerView results = search(main, "UBUNTU", 2);
        View desktop = null;
        for (int i = 0; i < results.getChildCount(); i++)
            if (rowText(results.getChildAt(i)).startsWith("Ubuntu desktop"))
                desktop = results.getChildAt(i);
        assertEquals("Ubuntu desktop | " + Formatter.formatShortFileSize(main, 3000)
                + " | Seeders: 0 | Leechers: 0 | Linux | 127.0.0.1:1", rowText(desktop));
        desktop.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTorrentDialog.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getDataString(), add.getDataString().startsWith("magnet:?xt=urn:btih:" + hash + "&dn=Ubuntu+desktop&tr="));

        search(main, "", 3);
        source.stop(0);
        search(main, "ubuntu", 0);
        main.startService(new Intent(main, TorrentService.class).setAction("com.dalmeria.piratecat.service.stop"));
        Launch.runFor(Duration.ZERO);
    }

    /** Types the query, presses the keyboard's search key and waits for the search to finish. */
    private static RecyclerView search(Main main, String query, int expected) throws Exception {
        EditText input = main.findViewById(R.id.search_string);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = main.findViewById(R.id.search_results);
        for (int i = 0; i < 50 && (i < 5 || results.getAdapter().getItemCount() != expected); i++) {
            Thread.sleep(100);
            Launch.runFor(Duration.ofMillis(100));
        }
        assertEquals(expected, results.getAdapter().getItemCount());
        return results;
    }

    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.search_result_name, R.id.search_result_size, R.id.search_result_seeders,
                R.id.search_result_leechers, R.id.search_result_categories, R.id.search_result_tracker})
            text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
        return text.toString();
    }
}
