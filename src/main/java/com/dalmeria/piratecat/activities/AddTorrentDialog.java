package com.dalmeria.piratecat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.common.io.ByteStreams;
import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.dalmeria.cattorrent.addtorrent.TorrentFilesFragment;
import com.dalmeria.cattorrent.addtorrent.TorrentInfoFragment;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.StorageManager;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dialog-styled activity that loads a torrent from a file, content, magnet or web address and lets
 * the user choose the download path, the files and sequential mode before handing the torrent to
 * TorrentService.
 */
public class AddTorrentDialog extends FragmentActivity implements TorrentFilesFragment.FilesSelectionListener, TorrentInfoFragment.TorrentInfoListener {
    private Torrent torrentInfo;
    private HierarchicalUri downloadPath;
    private boolean[] downloadFiles;
    private boolean sequentialDownload;

    private ViewPager viewPager;

    @Override
    public void onTorrentPathChanged(HierarchicalUri path) {
        downloadPath = path;
    }

    @Override
    public void onSequentialToggled(boolean isSequential) {
        sequentialDownload = isSequential;
    }

    @Override
    public void onSelectionChanged(boolean[] isChecked) {
        downloadFiles = isChecked;
    }

    public Torrent getTorrentInfo()
    {
        return torrentInfo;
    }

    private void onCancelClicked(View view)
    {
        finish();
    }

    private void onOkClicked(View view)
    {
        try {
            // The torrent is written to private storage under a fixed name before the service is
            // started, so the file exists before the service can read it.
            try (FileOutputStream outputStream = openFileOutput("toOpen.torrent", MODE_PRIVATE)) {
                torrentInfo.write(outputStream);
            }
            Intent i = new Intent(getBaseContext(), TorrentService.class);
            i.setAction("com.dalmeria.piratecat.service.addTorrent");
            i.putExtra("com.dalmeria.piratecat.service.infoHash", torrentInfo.getInfoHashBytes());
            // The path is sent as text, since HierarchicalUri itself is not placed in the intent.
            i.putExtra("com.dalmeria.piratecat.service.torrentDownloadPath", downloadPath.toString());
            i.putExtra("com.dalmeria.piratecat.service.torrentDownloadFiles", downloadFiles);
            i.putExtra("com.dalmeria.piratecat.service.torrentSequentialDownload", sequentialDownload);
            startService(i);
        } catch (IOException|InvalidBEncodingException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.couldnt_load_torrent, Toast.LENGTH_SHORT).show();
        }
        // The dialog closes whether or not the torrent was handed to the service.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 6385 are handled; a missing extra leaves the current path
        // unchanged.
        if (requestCode == 6385) {
            if (resultCode == RESULT_OK  && data != null) {
                try {
                    String path = data.getStringExtra("resultFilePath");
                    if (path != null)
                    {
                        downloadPath = HierarchicalUri.parse(path);
                        // Assumes the info page at position 0 is currently alive, because the
                        // fragment comes from the adapter's map of live pages.
                        TorrentInfoFragment frag = (TorrentInfoFragment)((TorrentPagerAdapter)viewPager.getAdapter()).getFragment(0);
                        frag.refreshPath(downloadPath);
                    }
                } catch (URISyntaxException e) {
                    Crashlytics.log(data.getStringExtra("resultFilePath"));
                    Crashlytics.logException(e);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // viewPager stays null until initViews has run, so back presses before the dialog is built
        // are ignored.
        if (viewPager != null)
        {
            // Back moves to the previous tab, and only the first tab closes the dialog.
            if (viewPager.getCurrentItem() == 0)
                super.onBackPressed();
            else
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getDialogThemeRes(this));
        super.onCreate(savedInstanceState);

        // The torrent is loaded only after storage write permission is available; otherwise
        // loading waits for onRequestPermissionsResult with request code 5.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    5);
        } else {
            loadTorrent();
        }
    }

    private void loadTorrent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String defaultPathSetting = preferences.getString("default_download_path", null);
        try {
            // With no saved setting, the public Downloads directory is used.
            if (defaultPathSetting == null)
                downloadPath = HierarchicalUri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            else
            {
                downloadPath = HierarchicalUri.parse(defaultPathSetting);
                if (downloadPath.getScheme() == null)
                {
                    // A path stored without a scheme is converted and saved back with one
                    downloadPath = StorageManager.toRemoteLocation(defaultPathSetting, this);
                    preferences.edit().putString("default_download_path",
                            downloadPath.toString()).apply();
                    Log.i("UPGRADE", "UPGRADED Default download path preference");
                }
            }
        } catch (URISyntaxException e) {
            Log.e("INTENT", "Couldn't load torrent", e);
            Toast.makeText(AddTorrentDialog.this, R.string.couldnt_load_torrent, Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e);
            Crashlytics.log(defaultPathSetting);
            finish();
            return;
        }
        Uri uri = getIntent().getData();
        if (uri == null)
        {
            finish();
            return;
        }
        String title = getString(R.string.add_torrent_dialog_title);
        try {
            // Cleared so that the null check below also covers any path that did not produce a
            // torrent.
            torrentInfo = null;
            if ("file".equals(uri.getScheme())) {
                torrentInfo = new TorrentParser().parseFile(new File(uri.getPath()));
                title = getString(R.string.add_torrent_dialog_title);
                Analytics.getInstance().logEvent(new AnalyticsEvent("AddTorrentDialog").putAttribute("Source", "File")
                .putAttribute("Version", "0.7.0"));
            } else if ("content".equals(uri.getScheme())) {
                try (InputStream ios = getContentResolver().openInputStream(uri)) {
                    if (ios != null) {
                        // The whole stream is read into memory, because the parser takes a buffer
                        // instead of a stream.
                        torrentInfo = new TorrentParser().parse(ByteBuffer.wrap(ByteStreams.toByteArray(ios)), null);
                        title = getString(R.string.add_torrent_dialog_title);
                        Analytics.getInstance().logEvent(new AnalyticsEvent("AddTorrentDialog")
                                .putAttribute("Source", "ContentStream")
                                .putAttribute("Version", "0.7.0"));
                    }
                } catch (SecurityException e) {
                    // The stream could not be opened because permission was refused; this message
                    // is shown instead of the generic one.
                    Toast.makeText(AddTorrentDialog.this, "Couldn't load torrent. If you're using Opera please try another browser", Toast.LENGTH_SHORT).show();
                    Crashlytics.logException(e);
                }
            } else if ("magnet".equals(uri.getScheme())) {
                try {
                    torrentInfo = new TorrentParser().parseMagnet(uri.toString());
                    title = getString(R.string.add_magnet_dialog_title);
                    Analytics.getInstance().logEvent(new AnalyticsEvent("AddTorrentDialog").putAttribute("Source", "MagnetLink")
                    .putAttribute("Version", "0.7.0"));
                } catch (MalformedURLException e) {
                    Crashlytics.setString("magnet", uri.toString());
                    Crashlytics.logException(e);
                }
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                // The download runs asynchronously, so this method returns without building the
                // dialog; onPostExecute builds it once the file has been parsed.
                DownloadTorrentTask downloadTorrentTask = new DownloadTorrentTask();
                setContentView(R.layout.downloading_torrent_file);
                URL torrentUrl = new URL(uri.toString());
                downloadTorrentTask.execute(torrentUrl);
                return;
            }
            // An unknown scheme, a null stream or a caught magnet or security error all leave
            // torrentInfo null, and the dialog closes.
            if (torrentInfo == null)
            {
                finish();
                return;
            }
        } catch (IOException|InvalidBEncodingException e) {
            Log.e("INTENT", "Couldn't load torrent", e);
            Toast.makeText(AddTorrentDialog.this, R.string.couldnt_load_torrent, Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e);
            Crashlytics.log(uri.toString());
            finish();
            return;
        }
        initViews(title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 5:
                // An empty result array means the request was interrupted, and that is treated the
                // same as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    loadTorrent();
                else
                    finish();

                break;
        }
    }

    private void initViews(String title)
    {
        setContentView(R.layout.activity_add_torrent_dialog);

        TorrentPagerAdapter adapter = new TorrentPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.torrent_dialog_pager);
        viewPager.setAdapter(adapter);

        TextView header = (TextView) findViewById(R.id.add_torrent_dialog_header);
        header.setText(title);

        Button okButton = (Button)findViewById(R.id.add_torrent_dialog_ok);
        okButton.setOnClickListener(v -> AddTorrentDialog.this.onOkClicked(v));

        Button cancelButton = (Button) findViewById(R.id.add_torrent_dialog_cancel);
        cancelButton.setOnClickListener(v -> AddTorrentDialog.this.onCancelClicked(v));

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class TorrentPagerAdapter extends FragmentPagerAdapter {
        SparseArray<Fragment> fragments = new SparseArray<>();
        TorrentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (torrentInfo != null)
                        return TorrentInfoFragment.newInstance(torrentInfo.getName(),downloadPath,
                            torrentInfo.getInfoHashString(), torrentInfo.getTotalLength(), torrentInfo.getFiles().size());
                    else
                        return TorrentInfoFragment.newInstance("", downloadPath, "", 0, 0);
                case 1: if (!torrentInfo.getFiles().isEmpty()) return TorrentFilesFragment.newInstance();
                default: return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each created page is remembered by position so that onActivityResult can reach the
            // info fragment and refresh the path it shows.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped when its page is destroyed, so getFragment returns null for a
            // page that is not currently alive.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Without file entries there is only the info tab, so page 1 is never requested in
            // that case.
            if (torrentInfo == null || torrentInfo.getFiles().isEmpty())
                return 1;
            else
                return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.details_title_info).toUpperCase(l);
                case 1:
                    return getString(R.string.files).toUpperCase(l);
            }
            return getString(R.string.unknown);
        }

        /**
         * Returns null when the page at this position has not been created or has already been
         * destroyed.
         */
        Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Downloads a torrent file from an http or https address into private storage, then parses it
     * and builds the dialog on the main thread.
     */
    private class DownloadTorrentTask extends AsyncTask<URL, Integer, Long> {

        private WakeLock wakeLock;

        private long downloadTorrentFile(URL torrentUrl) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) torrentUrl.openConnection();
            // A 15 second connect limit plus a 20 second read limit, so a server that stalls makes
            // the download fail rather than hang.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            try (InputStream is = urlConnection.getInputStream()) {
                try (OutputStream os = openFileOutput("tmp.torrent", MODE_PRIVATE)) {
                    // Returns the number of bytes copied, which onPostExecute receives as its
                    // result.
                    return ByteStreams.copy(is, os);
                }
            }
        }

        private void showDownloadError()
        {
            Toast.makeText(AddTorrentDialog.this, R.string.couldnt_download_torrent_file, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Long doInBackground(URL... params) {
            try {
                return downloadTorrentFile(params[0]);
            } catch (Exception e) {
                Log.e("INTENT", "Couldn't download torrent", e);
                Crashlytics.logException(e);
                // Toasts must be shown from the main thread, and this method runs on a background
                // thread.
                runOnUiThread(() -> showDownloadError());
                return null;
            }
        }

        @Override
        protected void onCancelled(Long aBoolean) {
            onDownloadFailed(aBoolean);
        }

        @Override
        protected void onPostExecute(Long downloaded) {
            super.onPostExecute(downloaded);
            // A cancelled task is handled by onCancelled, so nothing here may touch the views or
            // the wake lock again.
            if (isCancelled())
                return;

            // Null means doInBackground caught an exception; a non-null count, even zero, still
            // goes to the parser.
            if (downloaded != null)
            {
                // Rebuilds the same location that openFileOutput("tmp.torrent") wrote to, which is
                // the app's private files directory.
                String path = getApplicationContext().getFilesDir() + File.separator + "tmp.torrent";
                try {
                    torrentInfo = new TorrentParser().parseFile(new File(path));
                    initViews(getString(R.string.add_torrent_dialog_title));
                } catch (IOException|InvalidBEncodingException e) {
                    Log.e("INTENT", "Couldn't download torrent", e);
                    try {
                        // The file is still on disk here because the finally block deletes it only
                        // afterwards; at most 65000 characters of it are attached to the report.
                        Crashlytics.log("torrent contents: " + ThemeUtils.readTextPrefix(new File(path), 65000));
                    } catch (Exception readException) {
                        Crashlytics.logException(readException);
                    }
                    Crashlytics.logException(e);
                    Toast.makeText(AddTorrentDialog.this, R.string.couldnt_load_torrent, Toast.LENGTH_SHORT).show();
                    AddTorrentDialog.this.finish();
                } finally {
                    // The downloaded copy is only needed for this one parse, so it is removed
                    // whether parsing succeeded or not.
                    new File(path).delete();
                }
            }
            else
                AddTorrentDialog.this.finish();

            // Reached on both the success and the parse-failure path; a cancelled task returns
            // before this and releases the lock in onDownloadFailed instead.
            if (wakeLock.isHeld())
                wakeLock.release();
        }

        protected void onDownloadFailed(Long downloaded)
        {
            if (wakeLock.isHeld())
                wakeLock.release();
            AddTorrentDialog.this.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download while allowing the
            // screen to turn off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The lock is given a one-minute timeout, so the device can sleep again even if no
            // release call is reached.
            wakeLock.acquire(TimeUnit.MINUTES.toMillis(1));
        }
    }
}
