package com.dalmeria.cattorrent.details;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dalmeria.cattorrent.dialogs.PickDestinationDialog;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.events.FileMove;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.Refreshable;
import com.dalmeria.piratecat.service.TorrentService;

/**
 * Shows and edits the settings of a running torrent (comment, path, size, free space, sequential
 * mode), reading them from the TorrentService of the Main activity.
 */
public class TorrentDetailsFragment extends Fragment implements PickDestinationDialog.DestinationListener,
        Refreshable {

    private Main mainActivity;

    private String infoHash;
    private TorrentStatistics torrent;

    private TextView commentView;
    private TextView savePathView;
    private TextView totalSizeView;
    private TextView diskSpaceView;
    private SwitchCompat sequentialSwitch;

    /**
     * When the service is not bound yet, nothing is loaded and the views keep their last values.
     */
    private void loadTorrent() {
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            torrent = service.getTorrentInfo(infoHash);

            // May be called off the UI thread, for example from an event, so the view update is
            // posted to the UI thread.
            mainActivity.runOnUiThread(this::refreshUi);
        }
    }

    private void updateViews() {
        if (torrent != null) {
            commentView.setText(torrent.getComment());
            savePathView.setText(ThemeUtils.toExternalPath(torrent.getDownloadPath()));
            totalSizeView.setText(String.format("%s (%s %s)",
                    Formatter.formatShortFileSize(mainActivity, torrent.getSize()),
                    Formatter.formatShortFileSize(mainActivity, torrent.getDownloaded()),
                    getResources().getString(R.string.done)));
            // setChecked fires the change listener when the value differs, so a refresh can send
            // setDownloadStrategy back to the service.
            sequentialSwitch.setChecked(torrent.isSequential());

            // Free space turns red when it does not cover the remaining bytes, size minus
            // downloaded; for example 5 GB free for 8 GB with 2 GB done shows red.
            if (torrent.getFreeSpace() > (torrent.getSize() - torrent.getDownloaded())) {
                diskSpaceView.setText(String.format("%s",
                        Formatter.formatShortFileSize(mainActivity, torrent.getFreeSpace())));
            } else {
                diskSpaceView.setText(Html.fromHtml(String.format("<font color=\"red\">%s</font>",
                        Formatter.formatShortFileSize(mainActivity, torrent.getFreeSpace()))));
            }
        }
    }

    private void refreshUi() {
        if (isAdded()) {
            updateViews();
        }
    }

    private void refreshOnResume() {
        if (isAdded()) {
            updateViews();
        }
    }

    public static TorrentDetailsFragment newInstance(String infoHash) {
        TorrentDetailsFragment fragment = new TorrentDetailsFragment();
        Bundle args = new Bundle();
        /* put info hash as extras so we can access it when the view is created */
        args.putString("INFO_HASH", infoHash);
        fragment.setArguments(args);
        return fragment;
    }

    private void onSequentialChanged(CompoundButton button, boolean enabled) {
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            service.setDownloadStrategy(infoHash, enabled);
        }
    }

    private void onSequentialTitleClick(View v) {
        sequentialSwitch.toggle();
    }

    private void onChangePathClick(View v) {
        /* Change download path */
        PickDestinationDialog pickDestinationDialog = new PickDestinationDialog();
        pickDestinationDialog.setInfoHash(infoHash);
        pickDestinationDialog.setListener(this);

        pickDestinationDialog.show(mainActivity.getSupportFragmentManager(), "changePath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_torrent_details_info, container, false);

        //setup view
        commentView = (TextView) rootView.findViewById(R.id.details_comment);
        savePathView = (TextView) rootView.findViewById(R.id.details_save_path);
        totalSizeView = (TextView) rootView.findViewById(R.id.details_total_size);
        diskSpaceView = (TextView) rootView.findViewById(R.id.details_disk_space);
        sequentialSwitch = (SwitchCompat) rootView.findViewById(R.id.sequential_download_switch);

        // Saved state wins over the arguments and brings back the last torrent snapshot so the
        // views fill before the service answers.
        if (savedInstanceState != null && savedInstanceState.containsKey("INFO_HASH")) {
            infoHash = savedInstanceState.getString("INFO_HASH");
            torrent = (TorrentStatistics) savedInstanceState.getSerializable(TorrentDetailsFragment2.torrentStatusKey);
            mainActivity.runOnUiThread(this::refreshOnResume);
        } else {
            infoHash = getArguments().getString("INFO_HASH");
            // Starts the first load directly; the null event is never read.
            gotEvent(null);
        }

        //set click listeners
        View.OnClickListener onClickListener = v -> onChangePathClick(v);
        savePathView.setOnClickListener(onClickListener);

        ImageView changePathButton = (ImageView) rootView.findViewById(R.id.change_download_path_button);
        changePathButton.getDrawable()
                .setColorFilter(ThemeUtils.resolveColorAttr(mainActivity, android.R.attr.textColorSecondary),
                        PorterDuff.Mode.MULTIPLY);
        changePathButton.setOnClickListener(onClickListener);

        // The listener is attached after the first load is posted, so the initial setChecked from
        // the snapshot may or may not reach the service.
        sequentialSwitch.setOnCheckedChangeListener((compoundButton, b) -> onSequentialChanged(compoundButton, b));

        //need to toggle switch when user clicks on its title
        TextView sequentialTitle = (TextView) rootView.findViewById(R.id.sequential_download_title);
        sequentialTitle.setOnClickListener(view -> onSequentialTitleClick(view));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is Main; any other activity throws ClassCastException.
        mainActivity = (Main) getActivity();
    }

    @Override
    public void onDestinationSelected(HierarchicalUri newPath) {
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            // The new path is only sent to the service; the view updates once the next refresh or
            // move event calls loadTorrent.
            service.setDownloadPath(infoHash, newPath);
        }
    }

    @Override
    public void refresh() {
        loadTorrent();
    }

    //saves the info hash and the last loaded torrent state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INFO_HASH", infoHash);
        if (torrent != null) outState.putSerializable(TorrentDetailsFragment2.torrentStatusKey, torrent);
    }

    @Subscribe
    public void gotEvent(FileMove fileMove) {
        loadTorrent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscriptions live from start to stop, so a stopped fragment gets neither events nor
        // refreshes.
        mainActivity.register(infoHash, this);
        mainActivity.addRefreshable((Refreshable) this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.unregister(infoHash, this);
        mainActivity.removeRefreshable(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().watch(this);
    }
}
