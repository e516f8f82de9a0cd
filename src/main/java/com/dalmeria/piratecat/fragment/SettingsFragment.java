package com.dalmeria.piratecat.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.g;
import android.support.v7.preference.j;

import com.dalmeria.cattorrent.piece2.HierarchicalUri;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;
import com.dalmeria.piratecat.custom_preferences.NumberPickerDialog;
import com.dalmeria.piratecat.custom_preferences.NumberPickerPreference;
import com.dalmeria.piratecat.service.TorrentService;

import java.net.URISyntaxException;

public class SettingsFragment extends g implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int CHOOSE_DOWNLOAD_PATH_REQUEST_CODE = 6385;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 5;

    private boolean sendDownloadsMax(Preference preference, Object newValue) {
        Intent serviceIntent = new Intent(l(), TorrentService.class);
        serviceIntent.setAction("com.dalmeria.piratecat.service.updateDownloadsMax");
        // The extra is named by the preference key, so the service tells the settings apart by
        // key; newValue must be an Integer or the cast throws.
        serviceIntent.putExtra(preference.C(), (Integer) newValue);
        n().startService(serviceIntent);
        return true;
    }

    private void chooseDownloadPath() {
        // A stored path that fails to parse is reported and then treated as unset.
        String defaultDownloadPath = j.a(l()).getString("default_download_path", null);
        HierarchicalUri root = null;
        if(defaultDownloadPath != null) {
            try {
                root = HierarchicalUri.parse(defaultDownloadPath);
            } catch (URISyntaxException e) {
                com.crashlytics.android.a.a(e);
            }
        }
        try {
            // Fall back to the public downloads directory
            if(root == null) {
                root = HierarchicalUri.fromFile(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS));
            }
            Intent intent = new Intent(l(), Chooser.class);
            intent.putExtra("save", true);
            // An empty info hash is passed together with save=true for choosing a save folder.
            intent.putExtra("infoHash", "");
            intent.putExtra("root", root.toString());
            a(intent, CHOOSE_DOWNLOAD_PATH_REQUEST_CODE);
        } catch (URISyntaxException e) {
            com.crashlytics.android.a.a(e);
        }
    }

    private boolean onDownloadPathClick(Preference preference) {
        boolean isPermitted = android.support.v4.content.a.b(l(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without the write permission the chooser is not opened; this click only asks for
        // permission, and the user must click again after granting it.
        if(!isPermitted) {
            android.support.v4.app.a.a(n(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            chooseDownloadPath();
        }
        return true;
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // Both a cancelled chooser and a result without a path leave the stored path as it was.
        if(requestCode == CHOOSE_DOWNLOAD_PATH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String resultFilePath = data.getStringExtra("resultFilePath");
            if(resultFilePath != null) {
                SharedPreferences sharedPreferences = j.a(l());
                sharedPreferences.edit().putString("default_download_path", resultFilePath).apply();
            }
        }
    }

    private void recreateActivity() {
        // Skipped when the fragment is no longer attached, since the activity would then be
        // unavailable.
        if(s()) {
            Activity activity = n();
            activity.finish();
            // Restarting the same activity class reloads the layout so a new app style applies.
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    private boolean sendSpeedLimit(Preference preference, Object newValue) {
        Intent serviceIntent = new Intent(l(), TorrentService.class);
        serviceIntent.setAction("com.dalmeria.piratecat.service.updateSpeedLimits");
        serviceIntent.putExtra(preference.C(), (Integer) newValue);
        n().startService(serviceIntent);
        return true;
    }

    private boolean restartTorrentManager(Preference preference) {
        TorrentService torrentService = ((Main)n()).getTorrentService();
        if(torrentService != null)  {
            torrentService.startManager();
        }
        // Returning false means the click is not treated as handled.
        return false;
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.preferences);
        a("default_download_path").a(pref -> onDownloadPathClick(pref));
        // Each of these toggles restarts the torrent manager whenever it is clicked; if the
        // service is not bound yet nothing happens.
        Preference.c restartTorrentManagerListener = (Preference pref) -> restartTorrentManager(pref);
        a("plugged_only").a(restartTorrentManagerListener);
        a("battery_ok_only").a(restartTorrentManagerListener);
        a("wifi_only").a(restartTorrentManagerListener);
        Preference downloadLimit = a("download_limit");
        Preference uploadLimit = a("upload_limit");
        // One listener covers both limits; the service reads the value under each preference's own
        // key.
        Preference.b speedLimitChangeListener = (pref, newValue) -> sendSpeedLimit(pref, newValue);
        downloadLimit.a(speedLimitChangeListener);
        uploadLimit.a(speedLimitChangeListener);
        a("downloads_max").a((pref, newValue) -> sendDownloadsMax(pref, newValue));
    }

    @Override
    public void b(Preference preference) {
        final NumberPickerDialog dialogFragment;
        if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerDialog.newInstance((NumberPickerPreference) preference);
        } else {
            super.b(preference);
            return;
        }

        // The target fragment lets the dialog find its preference again after being recreated.
        dialogFragment.a(this, 0);
        // The tag matches the one used by the support preference dialogs.
        dialogFragment.a(p(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if("app_style".equals(key)) {
            // The listener may fire off the UI thread, so recreating the activity is posted to it.
            n().runOnUiThread(() -> recreateActivity());
        }
    }

    @Override
    public void v() {
        ((Main)n()).setCurrentScreen("preferences");
        n().setTitle(R.string.settings);
        // Listening only while resumed avoids recreating the activity while it is not in the
        // foreground.
        j.a(l()).registerOnSharedPreferenceChangeListener(this);
        super.v();
    }

    @Override
    public void w() {
        j.a(l()).unregisterOnSharedPreferenceChangeListener(this);
        super.w();
    }

    @Override
    public void x() {
        super.x();
        // Watches this fragment for leaks once it is destroyed.
        App.getRefWatcher().a(this);
    }
}
