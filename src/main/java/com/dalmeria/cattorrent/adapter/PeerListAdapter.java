/*
 * Shows one row per peer with its address and port, upload and download figures and client name,
 * read from a list that setPeers replaces.
 */
package com.dalmeria.cattorrent.adapter;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.cattorrent.model.PeerInfo;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;

import java.util.List;

public class PeerListAdapter extends BaseAdapter {

    private final Main activity;
    /**
     * Null until setPeers is first called; getCount reports zero rows in the meantime.
     */
    private List<PeerInfo> peers;

    public PeerListAdapter(Main activity) {
        this.activity = activity;
    }

    public PeerInfo getPeer(int position) {
        return this.peers == null ? null : this.peers.get(position);
    }

    public List<PeerInfo> getPeers() {
        return this.peers;
    }

    /**
     * Only swaps the list; the view redraws once notifyDataSetChanged is called on the adapter.
     */
    public void setPeers(List<PeerInfo> peers) {
        this.peers = peers;
    }

    @Override
    public int getCount() {
        return this.peers == null ? 0 : this.peers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getPeer(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row gets id 0, so ids do not tell peers apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (this.peers == null) return null;

        if (convertView == null)
            convertView = LayoutInflater.from(this.activity)
                    .inflate(R.layout.torrent_peer_item, parent, false);

        PeerInfo peer = this.peers.get(position);

        TextView tv = convertView.findViewById(R.id.peer_item_address);
        tv.setText(String.format("%s:%d", peer.getAddress().getAddress()
                .getHostAddress(), peer.getAddress().getPort()));

        tv = convertView.findViewById(R.id.peer_item_info);
        String shortSecond = convertView.getResources()
                .getString(R.string.short_second);
        // The uploaded figure comes first and the downloaded figure second, each followed by "/"
        // and the short-second string, with " / " between the two.
        tv.setText(String.format("%s/%s / %s/%s", Formatter
                        .formatShortFileSize(convertView.getContext(), peer.getUploaded()), shortSecond,
                Formatter.formatShortFileSize(convertView.getContext(),
                        peer.getDownloaded()), shortSecond));

        tv = convertView.findViewById(R.id.peer_item_version);
        tv.setText(peer.getClientName());

        return convertView;
    }
}
