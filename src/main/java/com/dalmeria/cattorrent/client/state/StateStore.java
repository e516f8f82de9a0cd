package com.dalmeria.cattorrent.client.state;

import com.google.common.base.Function;
import com.google.common.collect.Table;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.piece.TorrentSession;

import java.util.BitSet;
import java.util.List;

/**
 * Persistence for per-torrent client state keyed by info hash; every failing operation is reported
 * as StateManipulationException.
 */
public interface StateStore {

  void saveTorrentState(Torrent torrent) throws StateManipulationException;
  void savePeers(Iterable<Node> peers) throws StateManipulationException;
  void setProgress(String infoHash, int completedPieces, int completedBytes, int uploadedBytes)
      throws StateManipulationException;
  void setCountAt(String infoHash, int index, int count) throws StateManipulationException;
  void setCounter(String infoHash, int counter) throws StateManipulationException;
  /**
   * Applies the given function to the stored entry for this info hash and stores its result.
   */
  void  updateEntry(String infoHash, Function<TorrentConfig, TorrentConfig> upd)
      throws StateManipulationException;
  void putEntry(String infoHash, TorrentConfig torrentConfig) throws StateManipulationException;
  void setBitfield(String infoHash, BitSet bitSet) throws StateManipulationException;
  void notifyListeners(List<TorrentSession> sessionList);

  Torrent getTorrentState(String infoHash) throws StateManipulationException;
  Iterable<Node> getPeers() throws StateManipulationException;
  Table<Integer, Integer, Integer> getProgress(String infoHash) throws StateManipulationException;
  BitSet getBitfield(String infoHash) throws StateManipulationException;
  TorrentConfig getEntry(String infoHash) throws StateManipulationException;
  List<String> listKeys();

  void remove(String infoHash) throws StateManipulationException;
  /**
   * Declares no checked exception, unlike remove.
   */
  void discard(String infoHash);

}
