/*
 * Shows the peers of one torrent's details status as rows of address and port, download and upload
 * speed, and client version. Until setDetailsStatus supplies a status, getCount is zero and no
 * rows are built; setting it only replaces the reference and does not redraw the list.
 */
package com.dalmeria.piratecat.model;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.cattorrent.common.model.PeerStatus;
import com.dalmeria.cattorrent.common.model.TorrentDetailsStatus;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;

/**
 * Adapter that bounds peer information to list of peers
 */
public class TorrentPeerAdapter extends BaseAdapter {

    private TorrentDetailsStatus detailsStatus;

    private final Main main;

    public TorrentPeerAdapter(Main main) {
        this.main = main;
    }

    @Override
    public int getCount() {
        // A missing status counts as no peers, so the list stays empty.
        return detailsStatus == null ? 0 : detailsStatus.getPeerStatuses().size();
    }

    @Override
    public PeerStatus getItem(int position) {
        return detailsStatus == null ? null : detailsStatus.getPeerStatuses().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (detailsStatus == null) {
            return null;
        }

        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(main).inflate(R.layout.torrent_peer_item, parent, false);
        }
        // The row reads the same peer list that getCount measured, so positions match only while
        // that status is unchanged.
        PeerStatus peerStatus = detailsStatus.getPeerStatuses().get(position);
        TextView peerAddress = v.findViewById(R.id.peer_item_address);
        // Shows the host address and port of the peer's socket address.
        peerAddress.setText(String.format("%s:%d", peerStatus.getAddress().getAddress().getHostAddress(),
                peerStatus.getAddress().getPort()));
        // Download speed comes first, then upload, e.g. "1.2 MB/s / 300 kB/s".
        String speedString = String.format("%s/%s / %s/%s", Formatter.formatShortFileSize(v.getContext(), peerStatus.getDownloadSpeed())
                ,v.getResources().getString(R.string.short_second), Formatter.formatShortFileSize(v.getContext(), peerStatus.getUploadSpeed())
                , v.getResources().getString(R.string.short_second));
        TextView peerSpeed = v.findViewById(R.id.peer_item_info);
        peerSpeed.setText(speedString);
        TextView peerVersion = v.findViewById(R.id.peer_item_version);
        peerVersion.setText(peerStatus.getVersion());
        return v;
    }

    public void setDetailsStatus(TorrentDetailsStatus detailsStatus) {
        this.detailsStatus = detailsStatus;
    }
}
