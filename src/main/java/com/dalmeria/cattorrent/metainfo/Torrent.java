/*
 * Holds a torrent's top-level metainfo: the info hash fixed at construction, tracker URLs, an
 * optional comment, author and creation date, and an info section that may be absent and set later
 * through setInfo. Most getters delegate to the info and fall back to zero, an empty list or the
 * comment when it is missing. write builds a bencoded dictionary from these fields, and save sends
 * it to a file.
 */
package com.dalmeria.cattorrent.metainfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Torrent implements Serializable {

    /**
     * Not final: null for a torrent built without metadata, and replaced through setInfo.
     */
    private TorrentInfo info;
    private final byte[] infoHashBytes;
    private final String infoHashString;
    private final Set<String> announceUrls;
    private final Date creationDate;
    private final String createdBy;
    private final String comment;

    public Torrent(TorrentInfo info, byte[] infoHashBytes, Set<String> announceUrls, Date creationDate, String createdBy, String comment) {
        this.info = info;
        this.infoHashBytes = infoHashBytes;
        // The hex form is computed once here and is not refreshed from the byte array later.
        this.infoHashString = BytesCodec.toHex(infoHashBytes);
        this.announceUrls = announceUrls;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.comment = comment;
    }

    /**
     * Needs info to be set.
     */
    public HierarchicalUri getFileLocation(HierarchicalUri downloadPath, int index) {
        return info.getFileLocation(downloadPath, index);
    }

    public Collection<String> getAnnounceUrls() {
        return announceUrls;
    }

    public void setInfo(TorrentInfo info) {
        this.info = info;
    }

    public void save(File torrentFile) throws IOException, InvalidBEncodingException {
        try (OutputStream os = new FileOutputStream(torrentFile)) {
            write(os);
        }
    }

    public void write(OutputStream os) throws IOException, InvalidBEncodingException {
        Map<String, BencodeValue> torrentInfo = Maps.newHashMap();

        // The first URL in the set's iteration order goes into announce, and every URL becomes its
        // own one-element tier in announce-list. An announce-list of [[a, b]] is therefore written
        // back as [[a], [b]].
        if (!announceUrls.isEmpty()) {
            torrentInfo.put("announce", new BencodeValue(announceUrls.iterator().next()));

            ImmutableList.Builder<BencodeValue> announceList = ImmutableList.builder();
            for (String announceUrl : announceUrls) {
                announceList.add(new BencodeValue(ImmutableList.of(new BencodeValue(announceUrl))));
            }
            torrentInfo.put("announce-list", new BencodeValue(announceList.build()));
        }

        if (comment != null) {
            // The UTF-8 bytes are wrapped as an ISO-8859-1 string, one char per byte. This is the
            // same single-byte form the info section is decoded into below.
            torrentInfo.put("comment", new BencodeValue(new String(
                    comment.getBytes(TorrentParser.UTF_8),
                    TorrentParser.ISO_8859_1
            )));
        }
        if (creationDate != null) {
            // Stored in whole seconds, so 1500 ms becomes 1 and the milliseconds are lost.
            torrentInfo.put("creation date", new BencodeValue(creationDate.getTime() / 1000));
        }
        if (createdBy != null) {
            torrentInfo.put("created by", new BencodeValue(
                    new String(
                            createdBy.getBytes(TorrentParser.UTF_8),
                            TorrentParser.ISO_8859_1
                    ))
            );
        }
        if (info != null) {
            // The info entry comes from the stored raw bytes decoded one char per byte, not
            // rebuilt from the parsed fields.
            torrentInfo.put("info", new BencodeValue(info.decodeInfo(TorrentParser.ISO_8859_1), true));
        }

        BEncoder.writeTo(os, torrentInfo);
    }

    public byte[] getInfoHashBytes() {
        return infoHashBytes;
    }

    public String getInfoHashString() {
        return infoHashString;
    }

    public TorrentInfo getInfo() {
        return info;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Torrent torrent = (Torrent) o;

        // Two nulls count as equal, and the hash bytes are compared by content rather than by
        // reference.
        if (info != null ? !info.equals(torrent.info) : torrent.info != null) return false;
        if (!announceUrls.equals(torrent.announceUrls)) return false;
        if (creationDate != null ? !creationDate.equals(torrent.creationDate) : torrent.creationDate != null)
            return false;
        if (comment != null ? !comment.equals(torrent.comment) : torrent.comment != null) return false;
        if (createdBy != null ? !createdBy.equals(torrent.createdBy) : torrent.createdBy != null) return false;
        return Arrays.equals(infoHashBytes, torrent.infoHashBytes);

    }

    public int getPieceLength() {
        return info != null ? info.getPieceLength() : 0;
    }

    public String getName() {
        // Without info the comment is used instead; for a magnet link, the comment holds the
        // display name.
        return info != null ? info.getName().trim() : comment;
    }

    public List<TorrentFile> getFiles() {
        return info != null ? info.getFiles() : Collections.<TorrentFile>emptyList();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal torrents get equal hash codes.
        int result = info != null ? info.hashCode() : 0;
        result = 31 * result + announceUrls.hashCode();
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (createdBy != null ? createdBy.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(infoHashBytes);
        return result;
    }

    public long getTotalLength() {
        return info != null ? info.getTotalLength() : 0;
    }

    public boolean isSingleFile() {
        // Returns false when info is missing, because the file count is then unknown.
        return info != null && info.getFiles().size() == 1;
    }

    public boolean hasNoInfo() {
        return info == null;
    }

    public int getPieceCount() {
        return info == null ? 0 : info.getPieceCount();
    }

    @Override
    public String toString() {
        return "Torrent{" +
                "info=" + info +
                ", announce=" + announceUrls +
                ", creationDate=" + creationDate +
                ", comment='" + comment + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", infoHashString='" + infoHashString + '\'' +
                '}';
    }
}
