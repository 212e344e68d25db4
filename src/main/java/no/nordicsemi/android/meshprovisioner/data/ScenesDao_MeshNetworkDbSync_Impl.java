/*
 * Handles the scene table in batches: insert or update a list of scenes, delete every row, or load
 * the scenes of one mesh. The constructor builds an insert-or-replace adapter, an update adapter
 * keyed on number and a shared delete-all statement, and the methods reuse them. Writes serialise
 * the addresses list to JSON, and loadScenes parses it back with the matching converter. Each
 * write method runs in one transaction, so a list is stored whole or not at all.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomDatabase;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.Scene;

public final class ScenesDao_MeshNetworkDbSync_Impl implements ScenesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfScene;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfScene;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ScenesDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScene = new EntityInsertionAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order sets bind indices 1 to 4. On a key conflict the new row replaces the
        // old one instead of failing.
        return "INSERT OR REPLACE INTO `scene` (`mesh_uuid`,`name`,`addresses`,`number`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The addresses list becomes JSON text. A null result is bound as SQL NULL.
        final String _tmp = MeshTypeConverters.integerToJson(value.getAddresses());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getNumber());
      }
    };
    this.__updateAdapterOfScene = new EntityDeletionOrUpdateAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // The WHERE clause uses number. Indices 4 and 5 both get getNumber, so the SET keeps the
        // scene's number unchanged.
        return "UPDATE OR REPLACE `scene` SET `mesh_uuid` = ?,`name` = ?,`addresses` = ?,`number` = ? WHERE `number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final String _tmp = MeshTypeConverters.integerToJson(value.getAddresses());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getNumber());
        stmt.bindLong(5, value.getNumber());
      }
    };
    // The delete statement is compiled once and shared between calls through acquire and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so scenes of all meshes are removed.
        final String _query = "DELETE FROM scene";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it returns for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // This line is reached only if the delete succeeded. endTransaction then commits; on an
      // exception it rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(List<Scene> scenes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All scenes go in under one transaction, so if any element fails, the elements before it
      // roll back too.
      __insertionAdapterOfScene.insert(scenes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Scene> loadScenes(String meshUuid) {
    // SQLite accepts == as equality. A null meshUuid binds NULL, which equals nothing, so an empty
    // list comes back.
    final String _sql = "SELECT * from scene WHERE mesh_uuid == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meshUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUuid);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly without copying, and the query has no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looking columns up by name keeps the mapping right whatever column order SELECT * returns,
      // and a missing column throws.
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddresses = CursorUtil.getColumnIndexOrThrow(_cursor, "addresses");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final List<Scene> _result = new ArrayList<Scene>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Scene _item;
        final String _tmpMeshUuid;
        _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
        final List<Integer> _tmpAddresses;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAddresses);
        // Parses the stored JSON text back into the list of addresses.
        _tmpAddresses = MeshTypeConverters.fromJsonToIntegerList(_tmp);
        final int _tmpNumber;
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
        // Number, addresses and mesh UUID go through the constructor. The name is applied
        // afterwards with setName.
        _item = new Scene(_tmpNumber,_tmpAddresses,_tmpMeshUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when parsing throws, so the cursor is always closed and the query returned to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(List<Scene> scenes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the keyed UPDATE for each scene in one transaction. Scenes whose number has no row
      // are not inserted.
      __updateAdapterOfScene.handleMultiple(scenes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
