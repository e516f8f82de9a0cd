/*
 * Persists a torrent client's state in an Android SQLite database named "torrents" at schema
 * version 4. It holds per-torrent settings rows, serialized torrent bodies, completed piece
 * indices, per-file piece relocations and a global list of DHT peer addresses. Every table except
 * dht_peers is keyed by the infohash string, which lets discard drop one torrent from the other
 * four tables together. Reads rebuild domain objects from cursors (TorrentConfig, Torrent through
 * TorrentParser, BitSet, a Guava Table, Node lists), and multi-row writes run in transactions that
 * commit only when setTransactionSuccessful is reached before endTransaction. onCreate builds the
 * current schema directly, while onUpgrade moves older databases forward one version at a time.
 */
package com.dalmeria.cattorrent.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.piece.BitSetUtils;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.client.state.StateStore;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.io.BytesCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;

/**
 * Implements StateStore on top of SQLiteOpenHelper, which opens the database on the first
 * getReadableDatabase or getWritableDatabase call and runs onCreate or onUpgrade at that point.
 */
public class SqliteTorrentStore extends SQLiteOpenHelper implements StateStore {

    /**
     * Used only in onUpgrade, where StorageManager needs it to convert stored download paths.
     */
    private final Context context;

    public SqliteTorrentStore(Context context) {
        // File name "torrents", default cursor factory, schema version 4; raising the version
        // makes SQLiteOpenHelper call onUpgrade with the old number, so each new version needs its
        // own oldVer branch there.
        super(context, "torrents", null, 4);
        this.context = context;
    }

    /**
     * Shared by onCreate and the version-4 upgrade step so fresh and upgraded databases get the
     * same dht_peers layout.
     */
    private void createDhtPeersTable(SQLiteDatabase db) {
        db.execSQL(String.format(
                "CREATE TABLE %s (%s BLOB, %s INTEGER)",
                "dht_peers",
                "ipaddress",
                "port"
        ));
    }

    /**
     * Builds a torrent_list row without torrent_order, which putEntry and saveOrder write.
     */
    private ContentValues toContentValues(String key, TorrentConfig value) {
        ContentValues values = new ContentValues(6);
        values.put("infohash", key);
        values.put("download_path", value.getDownloadPath().toString());
        values.put("status", value.getState().name());
        // The file selection is packed into a blob that getEntry and updateEntry turn back into a
        // BitSet with bytesToBitSet.
        values.put("download_mask", BitSetUtils.bitSetToBytes(value.getFilesToDownload().size(), value.getFilesToDownload()));
        // SQLite stores this Boolean as integer 1 or 0, which is why the readers test getInt(3) !=
        // 0.
        values.put(
                "sequential_download",
                value.isSequentialDownload()
        );
        return values;
    }

    @Override
    public TorrentConfig getEntry(String key) throws StateManipulationException {
        try {
            // The projection order fixes the cursor indexes 0 to 3 used below, so the two must
            // change together; updateEntry repeats the same projection and parsing.
            try (Cursor cursor = getReadableDatabase().query(
                    "torrent_list",
                    new String[]{
                            "download_path",
                            "status",
                            "download_mask",
                            "sequential_download"
                    },
                    "infohash = ?",
                    new String[]{key}, null, null, null
            )) {
                // The unique index on infohash allows at most one match; a missing row is reported
                // as an exception, never as a null return.
                if (cursor.moveToFirst()) {
                    return new TorrentConfig(
                            HierarchicalUri.parse(cursor.getString(0)),
                            TorrentState.valueOf(cursor.getString(1)),
                            BitSetUtils.bytesToBitSet(cursor.getBlob(2)),
                            cursor.getInt(3) != 0
                    );
                } else {
                    throw new StateManipulationException(String.format("Config for %s not exist", key));
                }
            }
        } catch (URISyntaxException e) {
            // Only a stored path that HierarchicalUri cannot parse is wrapped here; other
            // exceptions from the row conversion pass through unchanged.
            throw new StateManipulationException(e);
        }
    }

    @Override
    public List<String> listKeys() {
        // Ascending torrent_order: rows written by putEntry carry Integer.MAX_VALUE until
        // saveOrder renumbers them, so new torrents list last, and SQLite gives ties among them no
        // fixed order.
        try (Cursor cursor = getReadableDatabase().query(
                "torrent_list",
                new String[]{"infohash"},
                null, null, null, null, "torrent_order"
        )) {
            // An empty table gives an empty list.
            ImmutableList.Builder<String> keysBuilder = ImmutableList.builder();
            while (cursor.moveToNext()) {
                keysBuilder.add(cursor.getString(0));
            }

            return keysBuilder.build();
        }
    }

    @Override
    public void saveTorrent(Torrent torrent) throws StateManipulationException {
        // The torrent serializes itself into memory and the blob is upserted; the unique index on
        // torrent_body.infohash makes a second save for the same hash overwrite the first body.
        try {
            ContentValues cv = new ContentValues();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            torrent.write(byteArrayOutputStream);
            cv.put("torrent", byteArrayOutputStream.toByteArray());
            cv.put("infohash", torrent.getInfoHashString());
            getWritableDatabase().replaceOrThrow(
                    "torrent_body",
                    null,
                    cv
            );
        } catch (IOException | InvalidBEncodingException | SQLException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void savePeers(Iterable<Node> peers) {
        // Replaces the whole peer list: the delete and all inserts share one transaction, so an
        // insertOrThrow failure propagates and rolls back to the previous list.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("dht_peers", null, null);

            for (Node peer : peers) {
                ContentValues values = new ContentValues(2);
                // Stores the raw IP bytes, which getPeers turns back into an address with
                // InetAddress.getByAddress.
                values.put(
                        "ipaddress",
                        peer.getAddress().getAddress().getAddress()
                );
                values.put(
                        "port",
                        peer.getAddress().getPort()
                );
                db.insertOrThrow("dht_peers", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void addPiece(String infoHashString, int pieceIndex) throws StateManipulationException {
        try {
            ContentValues cv = new ContentValues();
            cv.put("piece_index", pieceIndex);
            cv.put("infohash", infoHashString);
            // The pieces table has no unique key, so replace inserts another row for a piece
            // already present; getBitfield sets the same bit for each, so the resulting bitfield
            // is unchanged.
            getWritableDatabase().replaceOrThrow("pieces", null, cv);
        } catch (SQLException e) {
            throw new StateManipulationException(e);
        }
    }


    // Removes a single relocation entry for the given file and piece
    @Override
    public void removeRelocation(String infoHashString, int fileIndex, int pieceIndex) throws StateManipulationException {
        // All three key columns must match, and they form a unique index, so at most one row goes;
        // the indexes bound as strings still match the INTEGER columns through SQLite's numeric
        // affinity conversion, and a missing row deletes nothing without error.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                "relocations",
                String.format("%s = ? AND %s = ? AND %s = ?", "infohash", "file_index", "piece_index"),
                new String[]{infoHashString, Integer.toString(fileIndex), Integer.toString(pieceIndex)}
        );
    }

    @Override
    public void addRelocation(String infoHashString, int fileIndex, int pieceIndex, int relocationIndex) throws StateManipulationException {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues(3);
            cv.put("infohash", infoHashString);
            cv.put("file_index", fileIndex);
            cv.put("piece_index", pieceIndex);
            cv.put("relocation_index", relocationIndex);
            // For an existing file and piece pair only the latest value survives, for example
            // (file 0, piece 5, relocation 2) then (0, 5, 7) leaves relocation 7.
            db.replaceOrThrow("relocations", null, cv);
        } catch (SQLException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void updateEntry(final String key, Function<TorrentConfig, TorrentConfig> mutator) throws StateManipulationException {
        // Read, mutate and write back in one transaction so no other write lands between them; if
        // the row is missing or its path does not parse, endTransaction runs without success and
        // nothing changes.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (
                    Cursor cursor = db.query(
                            "torrent_list",
                            new String[]{
                                    "download_path",
                                    "status",
                                    "download_mask",
                                    "sequential_download"
                            },
                            "infohash = ?",
                            new String[]{key},
                            null,
                            null,
                            null
                    )
            ) {
                if (cursor.moveToFirst()) {
                    TorrentConfig oldValue = new TorrentConfig(
                            HierarchicalUri.parse(cursor.getString(0)),
                            TorrentState.valueOf(cursor.getString(1)),
                            BitSetUtils.bytesToBitSet(cursor.getBlob(2)),
                            cursor.getInt(3) != 0
                    );

                    // The mutator's result replaces the stored settings; toContentValues omits
                    // torrent_order, so the row keeps its place in listKeys.
                    TorrentConfig newValue = mutator.apply(oldValue);
                    // The affected-row count is not checked; the row was just read in this
                    // transaction.
                    db.update(
                            "torrent_list",
                            toContentValues(key, newValue),
                            "infohash = ?",
                            new String[]{key}
                    );

                    db.setTransactionSuccessful();
                } else {
                    throw new StateManipulationException("Config not exist");
                }
            }
        } catch (URISyntaxException e) {
            throw new StateManipulationException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces every relocation for one torrent: the delete and the inserts commit together. The
     * table's row key is the file index, its column key the piece index and its value the
     * relocation index, the same layout getRelocations returns.
     */
    public void saveRelocations(
            String infoHash,
            Table<Integer, Integer, Integer> relocations
    ) throws StateManipulationException {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(
                        "relocations",
                        String.format("%s = ?", "infohash"),
                        new String[]{infoHash}
                );
                for (Table.Cell<Integer, Integer, Integer> cell : relocations.cellSet()) {
                    ContentValues cv = new ContentValues(3);
                    cv.put("infohash", infoHash);
                    cv.put("file_index", cell.getRowKey());
                    cv.put("piece_index", cell.getColumnKey());
                    cv.put("relocation_index", cell.getValue());
                    db.insertOrThrow("relocations", null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            // Runs after the inner finally has already ended the transaction without success, so a
            // failed insert leaves the earlier relocations in place.
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void putEntry(String key, TorrentConfig value) throws StateManipulationException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = toContentValues(key, value);
            // New entries go to the end of the ordering
            values.put("torrent_order", Integer.MAX_VALUE);
            // Because infohash is unique, putting an existing key replaces the whole row, which
            // also resets its torrent_order to Integer.MAX_VALUE and moves it to the end.
            db.replaceOrThrow(
                    "torrent_list",
                    null,
                    values
            );
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new StateManipulationException(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void setBitfield(String key, BitSet bitset) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Standard nextSetBit walk; an empty bitset returns -1 at once and commits an empty
            // transaction.
            for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i + 1)) {
                ContentValues cv = new ContentValues();
                cv.put("infohash", key);
                cv.put("piece_index", i);

                db.replaceOrThrow("pieces", null, cv);

                if (i == Integer.MAX_VALUE) {
                    break; // or (i+1) would overflow
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public void saveOrder(List<TorrentSession> sessions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int size = sessions.size();
            for (int i = 0; i < size; i++) {
                ContentValues cv = new ContentValues(1);
                cv.put("torrent_order", i);
                db.update(
                        "torrent_list",
                        cv,
                        "infohash = ?",
                        new String[]{sessions.get(i).getName()}
                );
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Torrent getTorrent(String infoHash) throws StateManipulationException {
        try (
                Cursor cursor = getReadableDatabase().query(
                        "torrent_body",
                        new String[]{"torrent"},
                        "infohash = ?",
                        new String[]{infoHash},
                        null,
                        null,
                        null)
        ) {
            if (cursor.moveToFirst()) {
                // The hex or text infohash key is decoded back to bytes and handed to the parser
                // together with the stored body.
                byte[] infoHashBytes = BytesCodec.decode(infoHash);
                return new TorrentParser().parse(ByteBuffer.wrap(cursor.getBlob(0)), infoHashBytes);
            } else {
                // A missing body is an exception, as in getEntry.
                throw new StateManipulationException("Torrent body not exist");
            }
        } catch (InvalidBEncodingException | IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public Iterable<Node> getPeers() {
        try (
                Cursor cursor = getReadableDatabase().query(
                        "dht_peers",
                        new String[]{
                                "ipaddress",
                                "port"
                        },
                        null,
                        null,
                        null,
                        null,
                        null
                )
        ) {
            // Rows come back in SQLite's unspecified order, since the query has no ORDER BY.
            ImmutableList.Builder<Node> nodesBuilder = ImmutableList.builder();

            while (cursor.moveToNext()) {
                nodesBuilder.add(
                        new Node(
                                new NodeId(),
                                new InetSocketAddress(
                                        InetAddress.getByAddress(cursor.getBlob(0)),
                                        cursor.getInt(1)
                                )
                        )
                );
            }
            return nodesBuilder.build();
        } catch (UnknownHostException e) {
            // getByAddress throws this only for byte arrays of illegal length, neither 4 nor 16;
            // one such row makes the whole result empty, not just that peer.
            return ImmutableList.of();
        }
    }

    @Override
    public BitSet getBitfield(String infohash) {
        // Stays empty when the torrent has no piece rows; stored rows 0 and 3 give the set {0, 3}.
        BitSet bitSet = new BitSet();
        try (
                Cursor cursor = getReadableDatabase().query(
                        "pieces", new String[]{"piece_index"},
                        "infohash = ?",
                        new String[]{infohash}, null, null, null
                )
        ) {
            while (cursor.moveToNext()) {
                bitSet.set(cursor.getInt(0));
            }
        }
        return bitSet;
    }

    @Override
    public void clearPieces(String infohash) throws StateManipulationException {
        try {
            getWritableDatabase().delete(
                    "pieces",
                    "infohash = ?",
                    new String[]{infohash}
            );
        } catch (Exception e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void discard(String infohash) {
        // Removes the torrent from the four infohash-keyed tables in one transaction; dht_peers is
        // global and untouched, and an unknown hash simply deletes nothing.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String[] whereArgs = new String[]{infohash};
            db.delete(
                    "torrent_body",
                    "infohash = ?",
                    whereArgs
            );

            db.delete(
                    "pieces",
                    "infohash = ?",
                    whereArgs
            );

            db.delete(
                    "torrent_list",
                    "infohash = ?",
                    whereArgs
            );

            db.delete(
                    "relocations",
                    "infohash = ?",
                    whereArgs
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Table<Integer, Integer, Integer> getRelocations(String infohash) throws StateManipulationException {
        try (
                Cursor cursor = getReadableDatabase().query(
                        "relocations",
                        new String[]{
                                "file_index",
                                "piece_index",
                                "relocation_index"
                        },
                        "infohash = ?",
                        new String[]{infohash},
                        null, null, null)
        ) {
            // No rows builds an empty table.
            ImmutableTable.Builder<Integer, Integer, Integer> relocationBuilder = ImmutableTable.builder();
            while (cursor.moveToNext()) {
                // Row key file_index, column key piece_index, value relocation_index.
                relocationBuilder.put(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
            }
            return relocationBuilder.build();
        } catch (SQLException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declared as BOOLEAN, sequential_download gets NUMERIC affinity in SQLite, so the 1 or 0
        // written by toContentValues is kept as an integer.
        db.execSQL(String.format(
                "CREATE TABLE %s (%s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s BLOB, %s BOOLEAN)",
                "torrent_list",
                "torrent_order",
                "infohash",
                "download_path",
                "status",
                "download_mask",
                "sequential_download"
        ));
        // This unique index is what turns replaceOrThrow in putEntry into a per-infohash upsert.
        db.execSQL(String.format(
                "CREATE UNIQUE INDEX %s_%s ON %s (%s)",
                "torrent_list",
                "infohash",
                "torrent_list",
                "infohash"
        ));

        // One serialized torrent per infohash, written by saveTorrent and read by getTorrent.
        db.execSQL(String.format(
                "CREATE TABLE %s (%s TEXT, %s BLOB)",
                "torrent_body",
                "infohash",
                "torrent"
        ));
        db.execSQL(String.format(
                "CREATE UNIQUE INDEX %s_%s ON %s (%s)",
                "torrent_body",
                "infohash",
                "torrent_body",
                "infohash"
        ));

        // One row per completed piece; a torrent's bitfield is the set of its piece_index values.
        db.execSQL(String.format(
                "CREATE TABLE %s (%s TEXT, %s INTEGER)",
                "pieces",
                "infohash",
                "piece_index"
        ));
        // Non-unique, it only speeds the per-torrent lookups and deletes in getBitfield,
        // clearPieces and discard.
        db.execSQL(String.format(
                "CREATE INDEX %s_%s ON %s (%s)",
                "pieces",
                "infohash",
                "pieces",
                "infohash"
        ));

        db.execSQL(String.format(
                "CREATE TABLE %s (%s TEXT, %s INTEGER, %s INTEGER, %s INTEGER)",
                "relocations",
                "infohash",
                "file_index",
                "piece_index",
                "relocation_index"
        ));
        db.execSQL(String.format(
                "CREATE INDEX %s_%s ON %s (%s)",
                "relocations",
                "infohash",
                "relocations",
                "infohash"
        ));
        // This unique key makes replace in addRelocation an overwrite and keeps duplicate cells out
        // of getRelocations.
        db.execSQL(String.format(
                "CREATE UNIQUE INDEX %s_%s_%s_%s ON %s (%s, %s, %s)",
                "relocations",
                "infohash",
                "file_index",
                "piece_index",
                "relocations",
                "infohash",
                "file_index",
                "piece_index"
        ));

        // A fresh install starts at version 4 and never runs onUpgrade, so the peers table must
        // also be created here.
        createDhtPeersTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Convert stored download paths into storage locations; entries that can't be converted are dropped
        if (oldVer < 2) {
            // Each step has its own transaction and runs when oldVer is below its target, so a
            // version-1 database runs all three in order.
            db.beginTransaction();
            try {
                try (
                        Cursor cursor = db.query(
                                "torrent_list",
                                new String[]{"download_path", "infohash"},
                                null,
                                null,
                                null,
                                null,
                                null
                        )
                ) {
                    while (cursor.moveToNext()) {
                        String externalFileString = cursor.getString(0);
                        try {
                            // The old path string is turned into a HierarchicalUri with the app
                            // context; a URISyntaxException sends the row to the delete below
                            // instead.
                            HierarchicalUri remoteFileUri = StorageManager.toRemoteLocation(externalFileString, context);
                            ContentValues cv = new ContentValues(1);
                            cv.put("download_path", remoteFileUri.toString());
                            db.update(
                                    "torrent_list",
                                    cv,
                                    "infohash = ?",
                                    new String[]{
                                            cursor.getString(1)
                                    }
                            );
                        } catch (URISyntaxException e) {
                            // Logged rather than thrown so one path that cannot be mapped does not
                            // abort the upgrade; the torrent's settings row is removed, but its
                            // other tables are left as they are.
                            Crashlytics.logException(new Exception("Couldn't find root for external path: " + externalFileString, e));
                            db.delete(
                                    "torrent_list",
                                    "infohash = ?",
                                    new String[]{
                                            cursor.getString(1)
                                    }
                            );
                        }
                    }
                    // Commits only after every row was converted or removed.
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        }

        // Convert any remaining absolute paths
        if (oldVer < 3) {
            db.beginTransaction();
            try {
                try (
                        Cursor cursor = db.query(
                                "torrent_list",
                                new String[]{"download_path", "infohash"},
                                null,
                                null,
                                null,
                                null,
                                null
                        )
                ) {
                    while (cursor.moveToNext()) {
                        String maybeExternalFileString = cursor.getString(0);
                        // Only strings starting with "/" count as filesystem paths; any other
                        // value is taken as already converted and left alone.
                        if (maybeExternalFileString.startsWith("/")) {
                            try {
                                HierarchicalUri remoteFileUri = StorageManager.toRemoteLocation(
                                        maybeExternalFileString,
                                        context
                                );
                                ContentValues cv = new ContentValues(1);
                                cv.put("download_path", remoteFileUri.toString());
                                db.update(
                                        "torrent_list",
                                        cv,
                                        "infohash = ?",
                                        new String[]{
                                                cursor.getString(1)
                                        }
                                );
                            } catch (URISyntaxException e) {
                                Crashlytics.logException(new Exception(
                                        "Couldn't find root for external path: " + maybeExternalFileString,
                                        e
                                ));
                                db.delete(
                                        "torrent_list",
                                        "infohash = ?",
                                        new String[]{
                                                cursor.getString(1)
                                        }
                                );
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        }

        if (oldVer < 4) {
            db.beginTransaction();
            try {
                // Version 4 only adds the empty peers table; existing rows are untouched.
                createDhtPeersTable(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
