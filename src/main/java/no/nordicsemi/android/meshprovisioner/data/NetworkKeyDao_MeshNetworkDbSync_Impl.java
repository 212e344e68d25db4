/*
 * Writes NetworkKey entities into the network_key table of a Room database, with insert, delete
 * and update as the only operations. The constructor builds three adapters on one RoomDatabase,
 * and each method asserts no suspending transaction is active, then runs its adapter inside a
 * transaction that commits only after setTransactionSuccessful. Rows are addressed by the numeric
 * id; key material is stored as blobs and the security flag as 1 or 0.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;
import no.nordicsemi.android.meshprovisioner.NetworkKey;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NetworkKeyDao_MeshNetworkDbSync_Impl implements NetworkKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfNetworkKey;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfNetworkKey;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfNetworkKey;

  public NetworkKeyDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns a bound id of 0 into NULL, so an id of 0 is never written literally; any
    // other id is inserted as given, and OR REPLACE overwrites a clashing row.
    this.__insertionAdapterOfNetworkKey = new EntityInsertionAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `network_key` (`id`,`mesh_uuid`,`index`,`name`,`key`,`old_key`,`phase`,`security`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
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
        // The key and old key byte arrays go in as blobs, or NULL when absent.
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
        stmt.bindLong(7, (long) value.getPhase());
        final int _tmp;
        // true is stored as 1 and false as 0.
        _tmp = value.isMinSecurity() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getTimestamp());
      }
    };
    // Deletion is by id alone; the other fields of the passed key are not used.
    this.__deletionAdapterOfNetworkKey = new EntityDeletionOrUpdateAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `network_key` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Nine SET values, then the id again as placeholder 10 for the WHERE. Unlike the insert, the
    // id is bound raw, so a key with id 0 matches only a row whose id is 0.
    this.__updateAdapterOfNetworkKey = new EntityDeletionOrUpdateAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `network_key` SET `id` = ?,`mesh_uuid` = ?,`index` = ?,`name` = ?,`key` = ?,`old_key` = ?,`phase` = ?,`security` = ?,`timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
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
        stmt.bindLong(7, (long) value.getPhase());
        final int _tmp;
        _tmp = value.isMinSecurity() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getTimestamp());
        stmt.bindLong(10, value.getId());
      }
    };
  }

  @Override
  public void insert(final NetworkKey networkKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNetworkKey.insert(networkKey);
      // Without this call endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final NetworkKey networkKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfNetworkKey.handle(networkKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final NetworkKey networkKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A key whose id matches no row changes nothing.
      __updateAdapterOfNetworkKey.handle(networkKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
