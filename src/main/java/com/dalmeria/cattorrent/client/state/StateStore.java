/*
 * Declares a persistence contract for client state, most of it keyed by a torrent's info-hash
 * string. It covers torrent metadata, a peer node list, per-file piece relocations, piece
 * bitfields and per-torrent config entries. All but three methods report failure through the
 * checked StateManipulationException.
 */
package com.dalmeria.cattorrent.client.state;

import com.google.common.base.Function;
import com.google.common.collect.Table;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.piece.TorrentSession;

import java.util.BitSet;
import java.util.List;

public interface StateStore {

  void saveTorrent(Torrent torrent) throws StateManipulationException;
  void savePeers(Iterable<Node> peers) throws StateManipulationException;
  void addRelocation(String infoHash, int fileIndex, int pieceIndex, int relocationIndex)
      throws StateManipulationException;
  void removeRelocation(String infoHash, int fileIndex, int pieceIndex) throws StateManipulationException;
  void addPiece(String infoHash, int pieceIndex) throws StateManipulationException;
  /**
   * Takes a function from TorrentConfig to TorrentConfig, in contrast to putEntry, which is handed
   * a whole value.
   */
  void  updateEntry(String infoHash, Function<TorrentConfig, TorrentConfig> upd)
      throws StateManipulationException;
  void putEntry(String infoHash, TorrentConfig torrentConfig) throws StateManipulationException;
  void setBitfield(String infoHash, BitSet bitSet) throws StateManipulationException;
  /**
   * saveOrder and listKeys, like discard, declare no checked exception, so callers get no
   * StateManipulationException from them.
   */
  void saveOrder(List<TorrentSession> sessionList);

  Torrent getTorrent(String infoHash) throws StateManipulationException;
  Iterable<Node> getPeers() throws StateManipulationException;
  Table<Integer, Integer, Integer> getRelocations(String infoHash) throws StateManipulationException;
  BitSet getBitfield(String infoHash) throws StateManipulationException;
  TorrentConfig getEntry(String infoHash) throws StateManipulationException;
  List<String> listKeys();

  void clearPieces(String infoHash) throws StateManipulationException;
  /**
   * Declares no checked exception, unlike clearPieces.
   */
  void discard(String infoHash);

}
