/*
 * Bulk access to the `application_key` table. It inserts a list, updates a list, clears the whole
 * table, and loads the keys stored under one mesh UUID. The constructor prepares an insert
 * adapter, an update adapter and a shared DELETE statement, all on one RoomDatabase. Each write
 * wraps its whole batch in a single transaction and marks it successful only after the last row,
 * so one failing key undoes the batch. The load maps each cursor row to an ApplicationKey by
 * column name and frees the cursor and query in a finally block.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;

public final class ApplicationKeysDao_MeshNetworkDb_Impl implements ApplicationKeysDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ApplicationKey> __insertionAdapterOfApplicationKey;

  private final EntityDeletionOrUpdateAdapter<ApplicationKey> __updateAdapterOfApplicationKey;

  /**
   * This pooled statement backs deleteAll. Each call acquires it and must release it so later
   * calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ApplicationKeysDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplicationKey = new EntityInsertionAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is sent as NULL through nullif, so SQLite picks the id for an integer primary
        // key. Id 4 is kept as 4 and replaces whatever row conflicts with it.
        return "INSERT OR REPLACE INTO `application_key` (`id`,`mesh_uuid`,`index`,`name`,`key`,`old_key`,`bound_key_index`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        // Parameters are bound in the order of the listed columns. Null fields are written as NULL
        // through bindNull.
        stmt.bindLong(1, value.getId());
        if (value.getMeshUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshUuid());
        }
        stmt.bindLong(3, value.getKeyIndex());
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getKey());
        }
        if (value.getOldKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getOldKey());
        }
        stmt.bindLong(7, value.getBoundNetKeyIndex());
      }
    };
    this.__updateAdapterOfApplicationKey = new EntityDeletionOrUpdateAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // When the new values collide with another row under a uniqueness constraint, OR REPLACE
        // deletes that row so the update can proceed.
        return "UPDATE OR REPLACE `application_key` SET `id` = ?,`mesh_uuid` = ?,`index` = ?,`name` = ?,`key` = ?,`old_key` = ?,`bound_key_index` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        stmt.bindLong(1, value.getId());
        if (value.getMeshUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshUuid());
        }
        stmt.bindLong(3, value.getKeyIndex());
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getKey());
        }
        if (value.getOldKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getOldKey());
        }
        stmt.bindLong(7, value.getBoundNetKeyIndex());
        // Position 8 feeds the WHERE clause with the same id as position 1, so updates never move
        // a row to a new id.
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The statement has no filter, so it empties the table for all meshes.
        final String _query = "DELETE FROM application_key";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction opens. The finally block returns it only after
    // the transaction ends, including when the delete throws.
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
  public void insert(final List<ApplicationKey> applicationKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All keys are written inside one transaction, so an exception on any key rolls back the
      // ones before it. No ids come back to the caller.
      __insertionAdapterOfApplicationKey.insert(applicationKeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ApplicationKey> loadApplicationKeys(final String meshUuid) {
    // A row whose mesh_uuid is NULL never equals the parameter, so passing null yields an empty
    // list.
    final String _sql = "SELECT * from application_key WHERE mesh_uuid = ?";
    // The query is borrowed from a pool with room for one argument, and it is returned in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meshUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUuid);
    }
    __db.assertNotSuspendingTransaction();
    // This read is not wrapped in a transaction and uses no cursor copy and no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Lookup by column name lets SELECT * return columns in any order. A column absent from the
      // table makes this throw.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfKeyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfOldKey = CursorUtil.getColumnIndexOrThrow(_cursor, "old_key");
      final int _cursorIndexOfBoundNetKeyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bound_key_index");
      // The list is sized from the row count, so when nothing matches it is empty rather than
      // null.
      final List<ApplicationKey> _result = new ArrayList<ApplicationKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ApplicationKey _item;
        final int _tmpKeyIndex;
        _tmpKeyIndex = _cursor.getInt(_cursorIndexOfKeyIndex);
        final byte[] _tmpKey;
        _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
        // The constructor takes only the key index and key bytes. The remaining fields come from
        // the setters below.
        _item = new ApplicationKey(_tmpKeyIndex,_tmpKey);
        final int _tmpId;
        // Id is read as an int to match setId.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpMeshUuid;
        _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
        _item.setMeshUuid(_tmpMeshUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final byte[] _tmpOldKey;
        _tmpOldKey = _cursor.getBlob(_cursorIndexOfOldKey);
        _item.setOldKey(_tmpOldKey);
        final int _tmpBoundNetKeyIndex;
        _tmpBoundNetKeyIndex = _cursor.getInt(_cursorIndexOfBoundNetKeyIndex);
        _item.setBoundNetKeyIndex(_tmpBoundNetKeyIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Closing the cursor and then releasing the pooled query also happens when reading a row
      // throws.
      _statement.release();
    }
  }

  @Override
  public void update(final List<ApplicationKey> applicationKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each key is updated in turn within this one transaction, so an exception undoes all
      // earlier updates in the list.
      __updateAdapterOfApplicationKey.handleMultiple(applicationKeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
