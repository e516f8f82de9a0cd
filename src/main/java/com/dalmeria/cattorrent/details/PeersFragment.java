/*
 * Shows the peers of one torrent, named by the info hash given to newInstance, in a ListView
 * backed by a PeerListAdapter. onCreate builds the adapter and takes the hash, plus any saved peer
 * list, from saved state, or else takes the hash from the arguments. While resumed, the fragment
 * is registered with Main, and each refresh asks the TorrentService for peers and swaps them into
 * the adapter on the UI thread.
 */
package com.dalmeria.cattorrent.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalmeria.cattorrent.adapter.PeerListAdapter;
import com.dalmeria.cattorrent.model.PeerInfo;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.Refreshable;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.Serializable;
import java.util.List;

public class PeersFragment extends Fragment implements Refreshable {

    /**
     * Set in onCreate and written back in onSaveInstanceState, so the same torrent is shown after
     * recreation.
     */
    private String infoHash;
    private Main main;
    private PeerListAdapter adapter;



    /**
     * Only touches the adapter when the isAdded() check passes. refresh() posts this to the UI thread,
     * so the fragment may be gone by the time it runs.
     */
    private void updatePeers(List<PeerInfo> peers) {
        if (isAdded()) {
            adapter.setPeers(peers);
            adapter.notifyDataSetChanged();
        }
    }

    private void reloadPeers() {
        refresh();
    }

    private void notifyPeersChanged() {
        if (isAdded()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The hash goes into the arguments bundle, not a field, so the framework can hand it back when
     * it recreates the fragment.
     */
    public static PeersFragment newInstance(String infoHash) {
        PeersFragment peersFragment = new PeersFragment();
        Bundle args = new Bundle();
        args.putString("INFO_HASH", infoHash);
        peersFragment.setArguments(args);

        return peersFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_torrent_details_peers, container, false);
        ListView listView = fragment.findViewById(R.id.details_peers_list);
        listView.setAdapter(adapter);

        // A non-empty adapter means peers were restored, so they are only redrawn; otherwise the
        // fetch is deferred through main.post instead of running inside view creation.
        if (!adapter.isEmpty()) {
            getActivity().runOnUiThread(this::notifyPeersChanged);
        } else {
            main.post(this::reloadPeers);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        main = (Main) getActivity();
        adapter = new PeerListAdapter(main);

        // Saved state takes priority whenever it holds the hash, keeping the restored peer list
        // paired with its own torrent.
        if (savedInstanceState != null && savedInstanceState.containsKey("INFO_HASH")) {
            infoHash = savedInstanceState.getString("INFO_HASH");
            // Uses the key owned by TorrentDetailsFragment. It must match the key written in
            // onSaveInstanceState.
            List<PeerInfo> peers = (List<PeerInfo>) savedInstanceState.getSerializable(TorrentDetailsFragment.torrentPeersStatusKey);
            adapter.setPeers(peers);
        } else {
            infoHash = getArguments().getString("INFO_HASH");
        }
    }

    @Override
    public void refresh() {
        TorrentService torrentService = main.getTorrentService();

        // With no service yet the call does nothing and the current list stays. The peers are
        // fetched on the calling thread; only the adapter update goes to the UI thread.
        if (torrentService != null) {
            List<PeerInfo> peers = torrentService.getPeers(infoHash);
            getActivity().runOnUiThread(() -> updatePeers(peers));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("INFO_HASH", infoHash);

        // An empty list is not written, so a restore finds no peer list under the key.
        if (!adapter.isEmpty()) {
            List<PeerInfo> peers = adapter.getPeers();
            outState.putSerializable(TorrentDetailsFragment.torrentPeersStatusKey, (Serializable) peers);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for Main's refreshes here, and it stays registered until onPause() removes it.
        main.addRefreshable(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        main.removeRefreshable(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().trackFragment(this);
    }
}
