/*
 * Persists MeshNetwork entities in the mesh_network table of a Room database and reads them back.
 * Four helpers built in the constructor share one RoomDatabase: an insert-or-replace adapter, a
 * delete adapter keyed on mesh_uuid, an update-or-replace adapter and a reusable delete-all
 * statement. Writes check that no suspending transaction is open and then run inside begin/end,
 * committing only once setTransactionSuccessful has been reached. Reads map each cursor row back
 * into a MeshNetwork, turning last_selected from 1/0 into a boolean and sequence_numbers from JSON
 * into a SparseIntArray through MeshTypeConverters.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import roomutil.CursorUtil;
import roomutil.DBUtil;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeshNetworkDao_MeshNetworkDb_Impl implements MeshNetworkDao {
  // Shared by every helper below; each write method opens and ends its own transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMeshNetwork;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMeshNetwork;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMeshNetwork;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MeshNetworkDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Writes all seven columns; on a unique or primary-key clash SQLite drops the old row and
    // stores the new one, so repeated inserts of one uuid overwrite.
    this.__insertionAdapterOfMeshNetwork = new EntityInsertionAdapter<MeshNetwork>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `mesh_network` (`mesh_uuid`,`mesh_name`,`timestamp`,`iv_index`,`iv_update_state`,`last_selected`,`sequence_numbers`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshNetwork value) {
        if (value.getMeshUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUUID());
        }
        if (value.getMeshName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshName());
        }
        stmt.bindLong(3, value.getTimestamp());
        stmt.bindLong(4, value.getIvIndex());
        // The int is widened to long, the only integer bind SQLite statements offer.
        stmt.bindLong(5, (long) value.getIvUpdateState());
        // true is stored as 1 and false as 0.
        stmt.bindLong(6, value.isLastSelected() ? 1l : 0l);
        final String _tmp;
        // The SparseIntArray becomes a JSON string; a null result stores NULL in sequence_numbers.
        _tmp = MeshTypeConverters.sparseIntArrayToJson(value.getSequenceNumbers());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
      }
    };
    // Only mesh_uuid is bound, so the row removed is chosen by uuid and all other fields of the
    // object are ignored.
    this.__deletionAdapterOfMeshNetwork = new EntityDeletionOrUpdateAdapter<MeshNetwork>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `mesh_network` WHERE `mesh_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshNetwork value) {
        if (value.getMeshUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUUID());
        }
      }
    };
    // SET takes seven values and the WHERE takes the uuid a second time, eight placeholders in
    // all; the uuid is rewritten with itself, so the key never moves.
    this.__updateAdapterOfMeshNetwork = new EntityDeletionOrUpdateAdapter<MeshNetwork>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `mesh_network` SET `mesh_uuid` = ?,`mesh_name` = ?,`timestamp` = ?,`iv_index` = ?,`iv_update_state` = ?,`last_selected` = ?,`sequence_numbers` = ? WHERE `mesh_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshNetwork value) {
        if (value.getMeshUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUUID());
        }
        if (value.getMeshName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshName());
        }
        stmt.bindLong(3, value.getTimestamp());
        stmt.bindLong(4, value.getIvIndex());
        stmt.bindLong(5, (long) value.getIvUpdateState());
        stmt.bindLong(6, value.isLastSelected() ? 1l : 0l);
        final String _tmp;
        _tmp = MeshTypeConverters.sparseIntArrayToJson(value.getSequenceNumbers());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        // This last binding feeds the WHERE clause that picks the row to update.
        if (value.getMeshUUID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMeshUUID());
        }
      }
    };
    // Compiled once and shared; deleteAll borrows it with acquire and must give it back with
    // release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mesh_network";
        return _query;
      }
    };
  }

  @Override
  public void insert(final MeshNetwork network) {
    // Room throws if this blocking write runs while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeshNetwork.insert(network);
      // Skipped when insert throws, and endTransaction then rolls back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MeshNetwork network) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of deleted rows from handle is discarded, so deleting an absent uuid is silent.
      __deletionAdapterOfMeshNetwork.handle(network);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MeshNetwork network) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matching is by uuid only; if no row has it, nothing is written and no row is created.
      __updateAdapterOfMeshNetwork.handle(network);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally after endTransaction, so a
    // failing delete still frees the shared statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<MeshNetwork> getAllMeshNetworks() {
    final String _sql = "SELECT * from mesh_network";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query is run directly against the database; the cursor must be closed in the finally
    // below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is found by column name once, outside the row loop, so the per-row reads do not
      // depend on the column order of SELECT *.
      final int _cursorIndexOfMeshUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfMeshName = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfIvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_index");
      final int _cursorIndexOfIvUpdateState = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_update_state");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      final int _cursorIndexOfSequenceNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_numbers");
      // Pre-sized to the row count; no rows give an empty list rather than null.
      final List<MeshNetwork> _result = new ArrayList<MeshNetwork>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MeshNetwork _item;
        final String _tmpMeshUUID;
        _tmpMeshUUID = _cursor.getString(_cursorIndexOfMeshUUID);
        // The uuid is required by the constructor, so it is read first and the remaining columns
        // are set on the new object.
        _item = new MeshNetwork(_tmpMeshUUID);
        final String _tmpMeshName;
        _tmpMeshName = _cursor.getString(_cursorIndexOfMeshName);
        _item.setMeshName(_tmpMeshName);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final int _tmpIvIndex;
        _tmpIvIndex = _cursor.getInt(_cursorIndexOfIvIndex);
        _item.setIvIndex(_tmpIvIndex);
        final int _tmpIvUpdateState;
        _tmpIvUpdateState = _cursor.getInt(_cursorIndexOfIvUpdateState);
        _item.setIvUpdateState(_tmpIvUpdateState);
        final boolean _tmpLastSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLastSelected);
        // Zero reads as false and every other value as true.
        _tmpLastSelected = _tmp != 0;
        _item.setLastSelected(_tmpLastSelected);
        final android.util.SparseIntArray _tmpSequenceNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfSequenceNumbers);
        // Decodes the stored JSON back into the sequence-number map.
        _tmpSequenceNumbers = MeshTypeConverters.fromJsonToSparseIntArray(_tmp_1);
        _item.setSequenceNumbers(_tmpSequenceNumbers);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query object are freed on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MeshNetwork getMeshNetwork(final boolean isMeshLastSelected) {
    // A long is always bound, so IS behaves like =: passing false binds 0 and matches rows with
    // last_selected 0.
    final String _sql = "SELECT * from mesh_network WHERE last_selected IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, isMeshLastSelected ? 1l : 0l);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeshUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfMeshName = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfIvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_index");
      final int _cursorIndexOfIvUpdateState = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_update_state");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      final int _cursorIndexOfSequenceNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_numbers");
      final MeshNetwork _result;
      // Reads only the first row; extra matches are ignored and their order is not fixed since
      // there is no ORDER BY. An empty result returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpMeshUUID;
        _tmpMeshUUID = _cursor.getString(_cursorIndexOfMeshUUID);
        _result = new MeshNetwork(_tmpMeshUUID);
        final String _tmpMeshName;
        _tmpMeshName = _cursor.getString(_cursorIndexOfMeshName);
        _result.setMeshName(_tmpMeshName);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final int _tmpIvIndex;
        _tmpIvIndex = _cursor.getInt(_cursorIndexOfIvIndex);
        _result.setIvIndex(_tmpIvIndex);
        final int _tmpIvUpdateState;
        _tmpIvUpdateState = _cursor.getInt(_cursorIndexOfIvUpdateState);
        _result.setIvUpdateState(_tmpIvUpdateState);
        final boolean _tmpLastSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLastSelected);
        _tmpLastSelected = _tmp != 0;
        _result.setLastSelected(_tmpLastSelected);
        final android.util.SparseIntArray _tmpSequenceNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfSequenceNumbers);
        _tmpSequenceNumbers = MeshTypeConverters.fromJsonToSparseIntArray(_tmp_1);
        _result.setSequenceNumbers(_tmpSequenceNumbers);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
