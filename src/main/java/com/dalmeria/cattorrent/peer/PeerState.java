package com.dalmeria.cattorrent.peer;

import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.model.TorrentState;

import java.util.BitSet;

/**
 * Per-connection view of one remote peer: its connection, its torrent state, the pieces it
 * advertised as a bit set and our interest flag.
 */
public class PeerState {
    private HierarchicalUri info;
    private TorrentState peer;
    private BitSet bitfield;
    private boolean interested;

    public PeerState(HierarchicalUri info, TorrentState peer, BitSet bitfield, boolean interested) {
        this.info = info;
        this.peer = peer;
        this.bitfield = bitfield;
        this.interested = interested;
    }

    public HierarchicalUri getInfo() {
        return info;
    }

    public void setPeer(TorrentState peer) {
        this.peer = peer;
    }

    public void setInfo(HierarchicalUri info) {
        this.info = info;
    }

    public void setBitfield(BitSet bitfield) {
        this.bitfield = bitfield;
    }

    public void setInterested(boolean interested) {
        this.interested = interested;
    }

    public TorrentState getPeer() {
        return peer;
    }

    public BitSet getBitfield() {
        return bitfield;
    }

    /**
     * Renders bit 0 first as '1' or '0'. BitSet.length() stops at the highest set bit, so trailing
     * zero bits are omitted and an all-clear set gives an empty string.
     */
    public String toBitString() {
        StringBuilder bitStr = new StringBuilder(bitfield.length());
        for (int i = 0; i < bitfield.length(); i++) {
            bitStr.append(bitfield.get(i) ? "1" : "0");
        }

        return bitStr.toString();
    }

    public boolean isInterested() {
        return interested;
    }
}
