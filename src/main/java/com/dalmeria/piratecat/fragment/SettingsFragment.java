package com.dalmeria.piratecat.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;
import com.dalmeria.piratecat.custom_preferences.NumberPickerDialog;
import com.dalmeria.piratecat.custom_preferences.NumberPickerPreference;
import com.dalmeria.piratecat.service.TorrentService;

import java.net.URISyntaxException;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int CHOOSE_DOWNLOAD_PATH_REQUEST_CODE = 6385;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 5;

    private boolean sendDownloadsMax(Preference preference, Object newValue) {
        Intent serviceIntent = new Intent(getContext(), TorrentService.class);
        serviceIntent.setAction("com.dalmeria.piratecat.service.updateDownloadsMax");
        // The extra is named by the preference key, so the service tells the settings apart by
        // key; newValue must be an Integer or the cast throws.
        serviceIntent.putExtra(preference.getKey(), (Integer) newValue);
        getActivity().startService(serviceIntent);
        return true;
    }

    private void chooseDownloadPath() {
        // A stored path that fails to parse is reported and then treated as unset.
        String defaultDownloadPath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("default_download_path", null);
        HierarchicalUri root = null;
        if(defaultDownloadPath != null) {
            try {
                root = HierarchicalUri.parse(defaultDownloadPath);
            } catch (URISyntaxException e) {
                Crashlytics.logException(e);
            }
        }
        try {
            // Fall back to the public downloads directory
            if(root == null) {
                root = HierarchicalUri.fromFile(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS));
            }
            Intent intent = new Intent(getContext(), Chooser.class);
            intent.putExtra("save", true);
            // An empty info hash is passed together with save=true for choosing a save folder.
            intent.putExtra("infoHash", "");
            intent.putExtra("root", root.toString());
            startActivityForResult(intent, CHOOSE_DOWNLOAD_PATH_REQUEST_CODE);
        } catch (URISyntaxException e) {
            Crashlytics.logException(e);
        }
    }

    private boolean onDownloadPathClick(Preference preference) {
        boolean isPermitted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without the write permission the chooser is not opened; this click only asks for
        // permission, and the user must click again after granting it.
        if(!isPermitted) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            chooseDownloadPath();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a cancelled chooser and a result without a path leave the stored path as it was.
        if(requestCode == CHOOSE_DOWNLOAD_PATH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String resultFilePath = data.getStringExtra("resultFilePath");
            if(resultFilePath != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                sharedPreferences.edit().putString("default_download_path", resultFilePath).apply();
            }
        }
    }

    private void recreateActivity() {
        // Skipped when the fragment is no longer attached, since the activity would then be
        // unavailable.
        if(isAdded()) {
            Activity activity = getActivity();
            activity.finish();
            // Restarting the same activity class reloads the layout so a new app style applies.
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    private boolean sendSpeedLimit(Preference preference, Object newValue) {
        Intent serviceIntent = new Intent(getContext(), TorrentService.class);
        serviceIntent.setAction("com.dalmeria.piratecat.service.updateSpeedLimits");
        serviceIntent.putExtra(preference.getKey(), (Integer) newValue);
        getActivity().startService(serviceIntent);
        return true;
    }

    private boolean restartTorrentManager(Preference preference) {
        TorrentService torrentService = ((Main)getActivity()).getTorrentService();
        if(torrentService != null)  {
            torrentService.startManager();
        }
        // Returning false means the click is not treated as handled.
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        findPreference("default_download_path").setOnPreferenceClickListener(pref -> onDownloadPathClick(pref));
        // Each of these toggles restarts the torrent manager whenever it is clicked; if the
        // service is not bound yet nothing happens.
        Preference.OnPreferenceClickListener restartTorrentManagerListener = (Preference pref) -> restartTorrentManager(pref);
        findPreference("plugged_only").setOnPreferenceClickListener(restartTorrentManagerListener);
        findPreference("battery_ok_only").setOnPreferenceClickListener(restartTorrentManagerListener);
        findPreference("wifi_only").setOnPreferenceClickListener(restartTorrentManagerListener);
        Preference downloadLimit = findPreference("download_limit");
        Preference uploadLimit = findPreference("upload_limit");
        // One listener covers both limits; the service reads the value under each preference's own
        // key.
        Preference.OnPreferenceChangeListener speedLimitChangeListener = (pref, newValue) -> sendSpeedLimit(pref, newValue);
        downloadLimit.setOnPreferenceChangeListener(speedLimitChangeListener);
        uploadLimit.setOnPreferenceChangeListener(speedLimitChangeListener);
        findPreference("downloads_max").setOnPreferenceChangeListener((pref, newValue) -> sendDownloadsMax(pref, newValue));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        final NumberPickerDialog dialogFragment;
        if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerDialog.newInstance((NumberPickerPreference) preference);
        } else {
            super.onDisplayPreferenceDialog(preference);
            return;
        }

        // The target fragment lets the dialog find its preference again after being recreated.
        dialogFragment.setTargetFragment(this, 0);
        // The tag matches the one used by the support preference dialogs.
        dialogFragment.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if("app_style".equals(key)) {
            // The listener may fire off the UI thread, so recreating the activity is posted to it.
            getActivity().runOnUiThread(() -> recreateActivity());
        }
    }

    @Override
    public void onResume() {
        ((Main)getActivity()).setCurrentScreen("preferences");
        getActivity().setTitle(R.string.settings);
        // Listening only while resumed avoids recreating the activity while it is not in the
        // foreground.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Watches this fragment for leaks once it is destroyed.
        App.getRefWatcher().watch(this);
    }
}
