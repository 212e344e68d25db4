/*
 * Stores ProvisionedMeshNode objects in the SQLite `nodes` table through Room. The constructor
 * builds four reusable statement helpers against the given database: insert, delete, full update,
 * and a sequence-number bump. Each public method runs exactly one of them inside its own
 * transaction. Insert and update write 27 columns in a fixed order. Booleans become 0/1, key lists
 * and elements become JSON strings via MeshTypeConverters, and the transmit, relay and feature
 * objects are flattened into separate columns. Delete and update find rows by the node's uuid,
 * while the sequence bump finds them by unicast address.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.Features;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.NetworkTransmitSettings;
import no.nordicsemi.android.meshprovisioner.utils.RelaySettings;

public final class ProvisionedMeshNodeDao_MeshNetworkDb_Impl implements ProvisionedMeshNodeDao {
  /**
   * Database that opens and closes the transaction around every write; each adapter and the shared
   * statement are also built on it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so under SQLite rules a new node that clashes with an existing row's
   * unique or primary key replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<ProvisionedMeshNode> __insertionAdapterOfProvisionedMeshNode;

  private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> __deletionAdapterOfProvisionedMeshNode;

  private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> __updateAdapterOfProvisionedMeshNode;

  /**
   * One compiled UPDATE that is acquired and released on each updateSeqNumber call, so it is not
   * recompiled every time.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateSeqNumber;

  public ProvisionedMeshNodeDao_MeshNetworkDb_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvisionedMeshNode = new EntityInsertionAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the meaning of bind indices 1 to 27 below; adding or moving
        // a column means shifting every index in both bind methods.
        return "INSERT OR REPLACE INTO `nodes` (`timestamp`,`name`,`ttl`,`blacklisted`,`secureNetworkBeacon`,`mesh_uuid`,`uuid`,`security`,`unicast_address`,`configured`,`device_key`,`seq_number`,`cid`,`pid`,`vid`,`crpl`,`netKeys`,`appKeys`,`mElements`,`networkTransmitCount`,`networkIntervalSteps`,`relayTransmitCount`,`relayIntervalSteps`,`friend`,`lowPower`,`proxy`,`relay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ProvisionedMeshNode value) {
        // The timestamp is read straight from the field and always bound, with no null case.
        statement.bindLong(1, value.mTimeStampInMillis);
        if (value.getNodeName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getNodeName());
        }
        // A missing ttl is stored as NULL, not 0, so an unset value stays distinct from a real
        // zero.
        if (value.getTtl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, value.getTtl());
        }
        final int _tmp;
        // blacklisted always has a value and is stored as 1 for true and 0 for false.
        _tmp = value.isBlackListed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final Integer _tmp_1;
        // The beacon flag has three states: null gives a NULL column, true gives 1 and false gives
        // 0.
        if (value.isSecureNetworkBeaconSupported() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isSecureNetworkBeaconSupported() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_1);
        }
        if (value.getMeshUuid() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getMeshUuid());
        }
        if (value.getUuid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getUuid());
        }
        // Security and unicast address are bound with no null check, unlike the nullable fields
        // around them.
        statement.bindLong(8, value.getSecurity());
        statement.bindLong(9, value.getUnicastAddress());
        final int _tmp_2;
        _tmp_2 = value.isConfigured() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        if (value.getDeviceKey() == null) {
          statement.bindNull(11);
        } else {
          // The device key is stored as raw bytes in a BLOB column, or NULL when absent.
          statement.bindBlob(11, value.getDeviceKey());
        }
        statement.bindLong(12, value.getSequenceNumber());
        if (value.getCompanyIdentifier() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getCompanyIdentifier());
        }
        if (value.getProductIdentifier() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getProductIdentifier());
        }
        if (value.getVersionIdentifier() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, value.getVersionIdentifier());
        }
        if (value.getCrpl() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, value.getCrpl());
        }
        // The net-key list is saved as a JSON string, and a null result from the converter leaves
        // the column NULL.
        final String _tmp_3 = MeshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
        if (_tmp_3 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_3);
        }
        final String _tmp_4 = MeshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
        if (_tmp_4 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_4);
        }
        // Elements are also kept as one JSON text column rather than in a separate table.
        final String _tmp_5 = MeshTypeConverters.elementsToJson(value.getElements());
        if (_tmp_5 == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmp_5);
        }
        // Both transmit columns come from one object, so a missing object sets both to NULL rather
        // than to zero counts.
        final NetworkTransmitSettings _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
        if (_tmpNetworkTransmitSettings != null) {
          statement.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
          statement.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
        } else {
          statement.bindNull(20);
          statement.bindNull(21);
        }
        final RelaySettings _tmpRelaySettings = value.getRelaySettings();
        if (_tmpRelaySettings != null) {
          statement.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
          statement.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
        } else {
          statement.bindNull(22);
          statement.bindNull(23);
        }
        // The four feature columns are written together; with no Features object all four are
        // NULL.
        final Features _tmpFeatures = value.getNodeFeatures();
        if (_tmpFeatures != null) {
          statement.bindLong(24, _tmpFeatures.getFriend());
          statement.bindLong(25, _tmpFeatures.getLowPower());
          statement.bindLong(26, _tmpFeatures.getProxy());
          statement.bindLong(27, _tmpFeatures.getRelay());
        } else {
          statement.bindNull(24);
          statement.bindNull(25);
          statement.bindNull(26);
          statement.bindNull(27);
        }
      }
    };
    // Delete matches on uuid only, so no other field of the passed node matters. A null uuid binds
    // NULL, and `uuid` = NULL is never true in SQL, so no row is removed.
    this.__deletionAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `nodes` WHERE `uuid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ProvisionedMeshNode value) {
        if (value.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getUuid());
        }
      }
    };
    // UPDATE OR REPLACE means that if the new values break a unique constraint held by another
    // row, SQLite removes that other row so the update can go ahead.
    this.__updateAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `nodes` SET `timestamp` = ?,`name` = ?,`ttl` = ?,`blacklisted` = ?,`secureNetworkBeacon` = ?,`mesh_uuid` = ?,`uuid` = ?,`security` = ?,`unicast_address` = ?,`configured` = ?,`device_key` = ?,`seq_number` = ?,`cid` = ?,`pid` = ?,`vid` = ?,`crpl` = ?,`netKeys` = ?,`appKeys` = ?,`mElements` = ?,`networkTransmitCount` = ?,`networkIntervalSteps` = ?,`relayTransmitCount` = ?,`relayIntervalSteps` = ?,`friend` = ?,`lowPower` = ?,`proxy` = ?,`relay` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ProvisionedMeshNode value) {
        // Parameters 1 to 27 are bound exactly as in the insert adapter, so a change to one bind
        // method must be mirrored in the other.
        statement.bindLong(1, value.mTimeStampInMillis);
        if (value.getNodeName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getNodeName());
        }
        if (value.getTtl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, value.getTtl());
        }
        final int _tmp;
        _tmp = value.isBlackListed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final Integer _tmp_1;
        if (value.isSecureNetworkBeaconSupported() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isSecureNetworkBeaconSupported() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_1);
        }
        if (value.getMeshUuid() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getMeshUuid());
        }
        if (value.getUuid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getUuid());
        }
        statement.bindLong(8, value.getSecurity());
        statement.bindLong(9, value.getUnicastAddress());
        final int _tmp_2;
        _tmp_2 = value.isConfigured() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        if (value.getDeviceKey() == null) {
          statement.bindNull(11);
        } else {
          statement.bindBlob(11, value.getDeviceKey());
        }
        statement.bindLong(12, value.getSequenceNumber());
        if (value.getCompanyIdentifier() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getCompanyIdentifier());
        }
        if (value.getProductIdentifier() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getProductIdentifier());
        }
        if (value.getVersionIdentifier() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, value.getVersionIdentifier());
        }
        if (value.getCrpl() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, value.getCrpl());
        }
        final String _tmp_3 = MeshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
        if (_tmp_3 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_3);
        }
        final String _tmp_4 = MeshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
        if (_tmp_4 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_4);
        }
        final String _tmp_5 = MeshTypeConverters.elementsToJson(value.getElements());
        if (_tmp_5 == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmp_5);
        }
        final NetworkTransmitSettings _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
        if (_tmpNetworkTransmitSettings != null) {
          statement.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
          statement.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
        } else {
          statement.bindNull(20);
          statement.bindNull(21);
        }
        final RelaySettings _tmpRelaySettings = value.getRelaySettings();
        if (_tmpRelaySettings != null) {
          statement.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
          statement.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
        } else {
          statement.bindNull(22);
          statement.bindNull(23);
        }
        final Features _tmpFeatures = value.getNodeFeatures();
        if (_tmpFeatures != null) {
          statement.bindLong(24, _tmpFeatures.getFriend());
          statement.bindLong(25, _tmpFeatures.getLowPower());
          statement.bindLong(26, _tmpFeatures.getProxy());
          statement.bindLong(27, _tmpFeatures.getRelay());
        } else {
          statement.bindNull(24);
          statement.bindNull(25);
          statement.bindNull(26);
          statement.bindNull(27);
        }
        // Parameter 28 feeds the WHERE clause with the same uuid written to column 7, so the key
        // never changes during an update. A null uuid matches no row.
        if (value.getUuid() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, value.getUuid());
        }
      }
    };
    this.__preparedStmtOfUpdateSeqNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // MAX stops the stored sequence number from going backwards. With a stored value of 100,
        // passing 90 leaves 100 and passing 120 stores 120. Every row with that unicast address is
        // affected.
        final String _query = "UPDATE nodes SET seq_number = MAX(seq_number, ?) WHERE unicast_address == ?";
        return _query;
      }
    };
  }

  @Override
  public void delete(final ProvisionedMeshNode node) {
    // Room's guard runs before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    // The change commits only if setTransactionSuccessful is reached. If handle throws,
    // endTransaction in the finally block rolls the delete back.
    __db.beginTransaction();
    try {
      __deletionAdapterOfProvisionedMeshNode.handle(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final ProvisionedMeshNode node) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row id from insert is not used; the transaction commits the write or rolls it back if
      // it throws.
      __insertionAdapterOfProvisionedMeshNode.insert(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ProvisionedMeshNode node) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The update runs in its own transaction, just like insert and delete, and an unmatched uuid
      // changes nothing and raises no error.
      __updateAdapterOfProvisionedMeshNode.handle(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSeqNumber(final int unicastAddress, final int seqNumber) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts, and it is released only
    // in the finally block after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSeqNumber.acquire();
    int _argIndex = 1;
    // The sequence number must go to placeholder 1 and the address to placeholder 2 to match the
    // query. Swapping them would compare addresses against sequence numbers.
    _stmt.bindLong(_argIndex, seqNumber);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, unicastAddress);
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so an address that matches no node quietly does
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing the statement lets the next call reuse it, and it still happens when the update
      // throws.
      __preparedStmtOfUpdateSeqNumber.release(_stmt);
    }
  }
}
