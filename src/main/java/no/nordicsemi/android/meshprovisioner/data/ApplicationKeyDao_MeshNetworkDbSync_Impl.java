/*
 * Stores and removes single ApplicationKey rows in the `application_key` table through Room. The
 * constructor builds three statement adapters on the shared RoomDatabase: an insert-or-replace, a
 * delete matched on id, and an update matched on id. Each public method first asserts it is not
 * inside a suspending transaction. It then opens a transaction, runs one adapter, marks the
 * transaction successful and ends it in a finally block. If the adapter throws, the transaction is
 * never marked successful and ending it rolls the write back.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;

public final class ApplicationKeyDao_MeshNetworkDbSync_Impl implements ApplicationKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ApplicationKey> __insertionAdapterOfApplicationKey;

  private final EntityDeletionOrUpdateAdapter<ApplicationKey> __deletionAdapterOfApplicationKey;

  private final EntityDeletionOrUpdateAdapter<ApplicationKey> __updateAdapterOfApplicationKey;

  /**
   * All three adapters are built on the same database passed in here, so every write goes through
   * that database's connection and transaction state.
   */
  public ApplicationKeyDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplicationKey = new EntityInsertionAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL. An unsaved key with id 0 then gets its id from
        // SQLite when `id` is an integer primary key. An id of 7 is stored as 7 and, on a
        // conflict, replaces the existing row.
        return "INSERT OR REPLACE INTO `application_key` (`id`,`mesh_uuid`,`index`,`name`,`key`,`old_key`,`bound_key_index`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        // Parameter positions 1 to 7 follow the column list in the query above. Each nullable
        // string or byte array is sent to bindNull instead of its typed bind call.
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
    this.__deletionAdapterOfApplicationKey = new EntityDeletionOrUpdateAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // Only the id picks the row to delete and the other fields are ignored, so a key still
        // holding id 0 removes nothing unless a row has id 0.
        return "DELETE FROM `application_key` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfApplicationKey = new EntityDeletionOrUpdateAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an update that breaks a uniqueness constraint delete the conflicting
        // row instead of failing.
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
        // Parameter 8 is the WHERE id and parameter 1 sets the same value, so the row keeps its
        // id.
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public void delete(final ApplicationKey applicationKey) {
    // Room throws here when this blocking method is called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows it touched and that count is dropped, so deleting a key
      // that has no row is not an error.
      __deletionAdapterOfApplicationKey.handle(applicationKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final ApplicationKey applicationKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new row id is captured before the transaction is marked successful, and it is returned
      // after the finally block has ended the transaction.
      final long _result = __insertionAdapterOfApplicationKey.insertAndReturnId(applicationKey);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ApplicationKey applicationKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A key whose id matches no row updates nothing and raises no error, because the
      // affected-row count is ignored.
      __updateAdapterOfApplicationKey.handle(applicationKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
