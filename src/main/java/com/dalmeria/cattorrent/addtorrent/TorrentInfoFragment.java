package com.dalmeria.cattorrent.addtorrent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.cattorrent.dialogs.PickDestinationDialog;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.R;

import java.net.URISyntaxException;

/**
 * Shows name, hash, size, file count, destination and free space for a torrent being added; the
 * host activity must implement TorrentInfoListener.
 */
public class TorrentInfoFragment extends Fragment implements PickDestinationDialog.DestinationListener{

    //keys for arguments and saved state
    public static final String packageName = App.getInstance().getPackageName();
    public static final String setPathKey = packageName + ".setPath";
    private static final String downloadPathKey = packageName + ".downloadPath";
    private static final String infoHashKey = packageName + ".infoHash";
    private static final String sizeKey = packageName + ".size";
    private static final String filesKey = packageName + ".files";
    private static final String torrentNameKey = packageName + ".torrentName";
    private static final String sequentialKey = packageName + ".sequentialDownload";
    private TextView downloadPathView;
    private TextView freeSpaceView;

    //values passed in arguments
    private String torrentName;
    private HierarchicalUri torrentPath;
    private String infoHash;
    private long size;
    private int fileCount;

    private TorrentInfoListener listener;

    private static void toggleSwitch(SwitchCompat s, View v) {
        s.toggle();
    }

    /**
     * When switch is toggled, call appropriate listener method
     * @param compoundButton Switch widget
     * @param b its value (True or False)
     */
    private void onSequentialChanged(CompoundButton compoundButton, boolean b) {
        listener.onSequentialToggled(b);
    }

    private void onChangePathClick(View v) {
        PickDestinationDialog pickDestinationDialog = new PickDestinationDialog();
        pickDestinationDialog.setInfoHash(infoHash);
        pickDestinationDialog.setListener(this);

        // setPathKey serves as the dialog tag; the chosen path comes back through
        // onDestinationSelected.
        pickDestinationDialog.show(getActivity().getSupportFragmentManager(), setPathKey);
    }

    /**
     * Checks for free space
     */
    private void updateFreeSpace() {
        // A null path, for example after a failed parse, shows "unknown" instead of asking the
        // file system.
        if (torrentPath != null) {
            long fsize = ((App) getActivity().getApplication()).getFileSystem().getFreeSpace(torrentPath);
            String hsize = Formatter.formatShortFileSize(getContext(), fsize);
            //torrent wont fit on disk
            if (fsize < size) {
                freeSpaceView.setText(Html.fromHtml(String.format("<font color=\"red\">%s</font>", hsize)));
            } else {
                freeSpaceView.setText(hsize);
            }
        } else {
            freeSpaceView.setText(R.string.unknown);
        }
    }

    public static TorrentInfoFragment newInstance(String torrentName, HierarchicalUri downloadPath, String infoHash,
                                                  long size, int fileCount) {
        TorrentInfoFragment fragment = new TorrentInfoFragment();
        Bundle args = new Bundle();
        args.putString(torrentNameKey, torrentName);
        // downloadPath must not be null because toString is called on it here.
        args.putString(downloadPathKey, downloadPath.toString());
        args.putString(infoHashKey, infoHash);
        args.putLong(sizeKey, size);
        args.putInt(filesKey, fileCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A path restored after recreation wins over the argument parsed in onCreate(), and the listener
        // is told about it again so the activity matches what is shown.
        if (savedInstanceState != null && savedInstanceState.containsKey(downloadPathKey)) {
            try {
                torrentPath = HierarchicalUri.parse(savedInstanceState.getString(downloadPathKey));
            } catch (URISyntaxException e) { //FIXME: handle this
                // This logs the argument path, not the saved one that failed to parse.
                Crashlytics.log(getArguments().getString(downloadPathKey));
                Crashlytics.logException(e);
            }
            // On a parse failure torrentPath keeps the value parsed from the arguments.
            listener.onTorrentPathChanged(torrentPath);
        }

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_torrent_info, container, false);
        TextView textView;

        //download path
        textView = (TextView) rootView.findViewById(R.id.download_path_value);
        textView.setText(ThemeUtils.toExternalPath(torrentPath));
        downloadPathView = textView;

        //free space
        textView = (TextView) rootView.findViewById(R.id.free_space_value);
        freeSpaceView = textView;
        // Needs freeSpaceView assigned just above.
        updateFreeSpace();

        //torrent name
        textView = (TextView) rootView.findViewById(R.id.torrent_name);
        if (this.torrentName == null || this.torrentName.isEmpty()) {
            textView.setText(R.string.name_not_found);
        } else {
            textView.setText(this.torrentName);
        }

        //info hash
        textView = (TextView) rootView.findViewById(R.id.info_hash_value);
        textView.setText(infoHash);

        //total files
        textView = (TextView) rootView.findViewById(R.id.total_files_value);
        // A count or size of zero or less is treated as unknown.
        if (fileCount > 0) {
            textView.setText(String.valueOf(fileCount));
        } else {
            textView.setText(R.string.unknown);
        }

        //total size
        textView = (TextView) rootView.findViewById(R.id.total_size_value);
        if (size > 0) {
            textView.setText(Formatter.formatShortFileSize(getContext(), size));
        } else {
            textView.setText(R.string.unknown);
        }

        //change download button
        ImageView changeDownloadButton = (ImageView) rootView.findViewById(R.id.change_download_path_button);
        changeDownloadButton.getDrawable()
                .setColorFilter(ThemeUtils.resolveColorAttr(getContext(), android.R.attr.textColorSecondary),
                        PorterDuff.Mode.MULTIPLY);
        changeDownloadButton.setOnClickListener(v -> onChangePathClick(v));

        //sequential download switch
        SwitchCompat sequentialSwitch = (SwitchCompat) rootView.findViewById(R.id.sequential_download_switch);
        sequentialSwitch.setOnCheckedChangeListener((view, isChecked) -> onSequentialChanged(view, isChecked));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Sequential download starts from the user's default preference; setting it after the
        // listener is attached passes that default on through onSequentialToggled.
        boolean checked = prefs.getBoolean("default_sequential_download", false);
        sequentialSwitch.setChecked(checked);

        //need to toggle switch when user clicks on its title
        textView = (TextView) rootView.findViewById(R.id.sequential_download_title);
        textView.setOnClickListener(view -> TorrentInfoFragment.toggleSwitch(sequentialSwitch, view));

        return rootView;
    }

    /**
     * When user changes path to current torrent
     * @param requestCode path code
     * @param resultCode must be ok
     * @param data path and info hash
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 6385 are handled; others pass through to super only.
        if (requestCode == 6385 && resultCode == Activity.RESULT_OK &&
                data != null) {
            HierarchicalUri newPath = null;
            try {
                newPath = HierarchicalUri.parse(data.getStringExtra("resultFilePath"));
            } catch (URISyntaxException e) {
                Crashlytics.log(data.getStringExtra("resultFilePath"));
                Crashlytics.logException(e);
            }
            // Results meant for another torrent are ignored. A path that fails to parse still goes
            // through as null.
            if (data.getStringExtra("infoHash").equals(this.infoHash)) {
                this.torrentPath= newPath;
                downloadPathView.setText(ThemeUtils.toExternalPath(this.torrentPath));
                updateFreeSpace();
                listener.onTorrentPathChanged(this.torrentPath);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TorrentInfoListener) {
            listener = (TorrentInfoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TorrentInfoInteractionListener");
        }
    }

    //reads the values passed in arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance; without them every field keeps its default and
        // the path stays null.
        if (getArguments() != null) {
            torrentName = getArguments().getString(torrentNameKey);
            try {
                torrentPath = HierarchicalUri.parse(getArguments().getString(downloadPathKey));
            } catch (URISyntaxException e) { //FIXME: handle this
                Crashlytics.log(getArguments().getString(downloadPathKey));
                Crashlytics.logException(e);
            }
            infoHash = getArguments().getString(infoHashKey);
            fileCount = getArguments().getInt(filesKey);
            size = getArguments().getLong(sizeKey);
        }
    }

    /**
     * This interface must be implemented by the {@link Activity}, which contains
     * {@link TorrentInfoFragment}.
     * It provides callbacks, when one of options is chosen
     */
    public interface TorrentInfoListener {

        /**
         * When user changes download path
         * @param path new download path
         */
        void onTorrentPathChanged(HierarchicalUri path);

        /**
         * When user toggles sequential download
         * @param isChecked its state
         */
        void onSequentialToggled(boolean isChecked);
    }

    /**
     * When user chooses new path from {@link PickDestinationDialog}
     * @param newPath which was chosen
     */
    @Override
    public void onDestinationSelected(HierarchicalUri newPath) {
        this.torrentPath= newPath;
        downloadPathView.setText(ThemeUtils.toExternalPath(this.torrentPath));
        updateFreeSpace();
        listener.onTorrentPathChanged(this.torrentPath);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Unlike onDestinationSelected, this does not notify the listener, so the caller already has
     * the new path.
     */
    public void refreshPath(HierarchicalUri path) {
        torrentPath = path;
        downloadPathView.setText(ThemeUtils.toExternalPath(torrentPath));
        updateFreeSpace();
    }

    //saves the chosen download path
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A path that failed to parse is not saved, so a restore keeps the argument's path.
        if (torrentPath != null) {
            outState.putString(downloadPathKey, torrentPath.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().watch(this);
    }

}
