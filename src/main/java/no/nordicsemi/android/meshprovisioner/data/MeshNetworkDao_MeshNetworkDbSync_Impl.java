/*
 * Saves and loads MeshNetwork objects in the mesh_network table of a Room database. The
 * constructor prepares four reusable helpers bound to one RoomDatabase: an insert-or-replace
 * adapter, a delete-by-uuid adapter, an update-or-replace adapter and a shared delete-all
 * statement. Each write method first checks it is not inside a suspending transaction, then runs
 * its helper between beginTransaction and endTransaction, so a failure before
 * setTransactionSuccessful rolls the change back. The two readers rebuild MeshNetwork objects
 * column by column. Sequence numbers move as JSON text through MeshTypeConverters in both
 * directions, and last_selected is stored as 1 or 0.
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
public final class MeshNetworkDao_MeshNetworkDbSync_Impl implements MeshNetworkDao {
  // The one database that every adapter, statement and query in this DAO runs against; all
  // transactions here are opened and closed on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMeshNetwork;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMeshNetwork;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMeshNetwork;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MeshNetworkDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE makes insert also overwrite: when the new row clashes with an existing one on a
    // unique or primary-key constraint, SQLite deletes the old row and writes this one.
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
        // The int update state is widened to long because SQLite integers are bound through
        // bindLong.
        stmt.bindLong(5, (long) value.getIvUpdateState());
        // The boolean is kept as 1 or 0; the readers below turn any nonzero value back into true.
        stmt.bindLong(6, value.isLastSelected() ? 1l : 0l);
        final String _tmp;
        // Sequence numbers are serialised to JSON text; if the converter returns null the column
        // gets NULL.
        _tmp = MeshTypeConverters.sparseIntArrayToJson(value.getSequenceNumbers());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
      }
    };
    // Deletion matches on mesh_uuid alone, so the other fields of the passed object are ignored,
    // and an object whose uuid has no row deletes nothing.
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
    // Eight placeholders: the seven SET values, then the uuid again for the WHERE clause. Because
    // SET writes the same uuid it matches on, the row keeps its key; OR REPLACE removes any other
    // row that a new value would clash with.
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
        // Placeholder 8 is the WHERE uuid, bound separately from the SET copy in placeholder 1.
        if (value.getMeshUUID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMeshUUID());
        }
      }
    };
    // One compiled DELETE shared between calls; deleteAll must pair every acquire with a release.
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
    // Room refuses this blocking call while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeshNetwork.insert(network);
      // Only after this flag does endTransaction commit; an exception from insert skips it and the
      // row is rolled back.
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
      // handle binds the uuid and runs the DELETE; the affected row count it yields is not used
      // here.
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
      // A network whose uuid matches no row changes nothing; unlike insert, update never creates a
      // row.
      __updateAdapterOfMeshNetwork.handle(network);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns to the shared slot even if the delete throws.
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
    // No arguments are bound, so the query object is acquired with zero parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so every row is read by
      // index and the SELECT * column order does not matter.
      final int _cursorIndexOfMeshUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfMeshName = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfIvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_index");
      final int _cursorIndexOfIvUpdateState = CursorUtil.getColumnIndexOrThrow(_cursor, "iv_update_state");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      final int _cursorIndexOfSequenceNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_numbers");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<MeshNetwork> _result = new ArrayList<MeshNetwork>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MeshNetwork _item;
        final String _tmpMeshUUID;
        _tmpMeshUUID = _cursor.getString(_cursorIndexOfMeshUUID);
        // The uuid goes through the constructor; every other column is applied with a setter
        // afterwards.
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
        // Any nonzero stored value reads as true, so 1 becomes true and 0 becomes false.
        _tmpLastSelected = _tmp != 0;
        _item.setLastSelected(_tmpLastSelected);
        final android.util.SparseIntArray _tmpSequenceNumbers;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfSequenceNumbers);
        // The JSON text from the column is turned back into a SparseIntArray by the shared
        // converter.
        _tmpSequenceNumbers = MeshTypeConverters.fromJsonToSparseIntArray(_tmp_1);
        _item.setSequenceNumbers(_tmpSequenceNumbers);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MeshNetwork getMeshNetwork(final boolean isMeshLastSelected) {
    // IS compares like = here because a long is always bound: getMeshNetwork(true) binds 1 and
    // matches rows whose last_selected is 1.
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
      // Only the first matching row is used; with no ORDER BY, which of several matches comes
      // first is left to SQLite. No match returns null.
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
