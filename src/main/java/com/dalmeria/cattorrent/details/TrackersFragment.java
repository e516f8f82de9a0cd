/*
 * Shows the trackers of one torrent in a ListView backed by a TrackerListAdapter, following the
 * same lifecycle as the peers tab but with tracker data. The info hash comes from saved state when
 * present, or else from the arguments given to newInstance. onCreateView either redraws restored
 * trackers or calls refresh directly. While resumed, Main's refreshes pull the tracker list from
 * the TorrentService and replace the adapter data on the UI thread.
 */
package com.dalmeria.cattorrent.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalmeria.cattorrent.adapter.TrackerListAdapter;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.Refreshable;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.Serializable;
import java.util.List;

public class TrackersFragment extends Fragment implements Refreshable {

    private Main main;
    private String infoHash;
    private TrackerListAdapter adapter;

    /**
     * Both notify helpers skip the redraw once the fragment is detached, because they run as
     * posted UI-thread tasks that may outlive it.
     */
    private void notifyTrackersLoaded() {
        if (isAdded()) {
            adapter.notifyDataSetChanged();
        }
    }

    private void notifyTrackersShown() {
        if (isAdded()) {
            adapter.notifyDataSetChanged();
        }
    }

    public static TrackersFragment newInstance(String infoHash) {
        TrackersFragment trackersFragment = new TrackersFragment();
        Bundle args = new Bundle();
        args.putString("INFO_HASH", infoHash);
        trackersFragment.setArguments(args);

        return trackersFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_torrent_details_trackers, container, false);
        ListView listView = fragment.findViewById(R.id.details_trackers_list);
        listView.setAdapter(adapter);

        // Restored trackers are just redrawn; an empty adapter triggers an immediate fetch on the
        // thread creating the view.
        if (!adapter.isEmpty()){
            getActivity().runOnUiThread(this::notifyTrackersShown);
        } else {
            refresh();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = (Main) getActivity();
        adapter = new TrackerListAdapter(main);

        if (savedInstanceState != null && savedInstanceState.containsKey("INFO_HASH")) {
            infoHash = savedInstanceState.getString("INFO_HASH");
            // The trackers key is only written when the adapter was non-empty at save time, so
            // this value can be absent even when the hash is present.
            List<Tracker> trackers = (List<Tracker>) savedInstanceState.getSerializable(TorrentDetailsFragment.torrentTrackersStatusKey);
            adapter.setTrackers(trackers);
        } else {
            infoHash = getArguments().getString("INFO_HASH");
        }
    }

    @Override
    public void refresh() {
        TorrentService torrentService = main.getTorrentService();

        // Without a service, nothing changes and the adapter keeps its current trackers until a
        // later refresh.
        if (torrentService != null) {
            List<Tracker> trackers = torrentService.getTrackers(infoHash);
            // The list is fetched on the calling thread; the adapter data is replaced and the
            // change notified on the UI thread.
            getActivity().runOnUiThread(() -> {
                adapter.setTrackers(trackers);
                notifyTrackersLoaded();
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("INFO_HASH", infoHash);

        // Skipping the empty case leaves the trackers key out of the bundle, which the restore in
        // onCreate reads regardless.
        if(!adapter.isEmpty()){
            List<Tracker> trackers = adapter.getTrackers();
            outState.putSerializable(TorrentDetailsFragment.torrentTrackersStatusKey, (Serializable) trackers);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receives Main's refreshes until onPause() unregisters it.
        main.addRefreshable(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so Main stops refreshing a fragment that is no
        // longer in the foreground.
        main.removeRefreshable(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().trackFragment(this);
    }
}
