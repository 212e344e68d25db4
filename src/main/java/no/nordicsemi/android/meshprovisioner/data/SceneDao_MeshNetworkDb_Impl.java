/*
 * Writes single Scene rows to the scene table. A scene can be inserted or replaced, removed by its
 * number, or updated in place by its number. The three adapters are built once in the constructor
 * and reused, and each public method wraps its one statement in a transaction. The addresses list
 * travels as JSON text produced by MeshTypeConverters.integerToJson.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.Scene;

public final class SceneDao_MeshNetworkDb_Impl implements SceneDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfScene;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfScene;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfScene;

  public SceneDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScene = new EntityInsertionAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that collides with an existing key replace the old row.
        // The placeholder order fixes bind indices 1 to 4.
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
        // A null JSON result binds SQL NULL instead of a string, so a missing list stays NULL in
        // the column.
        final String _tmp = MeshTypeConverters.integerToJson(value.getAddresses());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getNumber());
      }
    };
    this.__deletionAdapterOfScene = new EntityDeletionOrUpdateAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // The WHERE clause tests only number, so every row sharing that number is deleted
        // regardless of which mesh it belongs to.
        return "DELETE FROM `scene` WHERE `number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        stmt.bindLong(1, value.getNumber());
      }
    };
    this.__updateAdapterOfScene = new EntityDeletionOrUpdateAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on number. Because index 5 repeats the value bound at index 4, the
        // number column is rewritten unchanged.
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
  }

  @Override
  public void delete(Scene scene) {
    // Room's check that this blocking call is not running inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfScene.handle(scene);
      // Skipped if the delete throws, in which case endTransaction rolls the change back instead
      // of committing it.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Scene scene) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScene.insert(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Scene scene) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the keyed UPDATE for this scene. If no row has its number, nothing is written and no
      // row is inserted.
      __updateAdapterOfScene.handle(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
