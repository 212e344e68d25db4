/*
 * Stores ProvisionedMeshNode objects as rows of the `nodes` SQLite table through Room statement
 * adapters. The constructor prepares four statements once: a full-row insert-or-replace, a delete
 * keyed on `uuid`, a full-row update keyed on `uuid`, and a shared sequence-number update keyed on
 * `unicast_address`. Each public method opens a transaction, runs one statement, marks the
 * transaction successful and ends it in a finally block, so an exception leaves the table
 * unchanged. Nested settings objects are flattened into adjacent columns, and key lists and
 * elements are stored as JSON text produced by MeshTypeConverters.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl implements ProvisionedMeshNodeDao {
  // Database handle that every adapter is built on and that each DAO method opens its transaction
  // on.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProvisionedMeshNode> __insertionAdapterOfProvisionedMeshNode;

  // Binds only the node's uuid, so every other field of the passed node is ignored when deleting.
  private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> __deletionAdapterOfProvisionedMeshNode;

  private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> __updateAdapterOfProvisionedMeshNode;

  // One compiled statement reused across calls; each use must pair acquire() with release().
  private final SharedSQLiteStatement __preparedStmtOfUpdateSeqNumber;

  // Builds all statements up front; none of them touches the database until a DAO method runs.
  public ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvisionedMeshNode = new EntityInsertionAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a conflicting row be deleted and replaced rather than failing the
        // insert. The 27 placeholders follow the column list, so each bind index below must keep
        // the same position as its column here.
        return "INSERT OR REPLACE INTO `nodes` (`timestamp`,`name`,`ttl`,`blacklisted`,`secureNetworkBeacon`,`mesh_uuid`,`uuid`,`security`,`unicast_address`,`configured`,`device_key`,`seq_number`,`cid`,`pid`,`vid`,`crpl`,`netKeys`,`appKeys`,`mElements`,`networkTransmitCount`,`networkIntervalSteps`,`relayTransmitCount`,`relayIntervalSteps`,`friend`,`lowPower`,`proxy`,`relay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
        // Index 1 is read straight from the field, so it is always bound, even when it is zero.
        stmt.bindLong(1, value.mTimeStampInMillis);
        // Nullable values bind SQL NULL explicitly, because the bindString and bindLong calls take
        // no null argument.
        if (value.getNodeName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNodeName());
        }
        if (value.getTtl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTtl());
        }
        // Primitive booleans are stored as integers: true becomes 1, false becomes 0.
        final int _tmp;
        _tmp = value.isBlackListed() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // A Boolean that can be null is stored in three states: null becomes NULL, true becomes 1
        // and false becomes 0.
        final Integer _tmp_1;
        if (value.isSecureNetworkBeaconSupported() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isSecureNetworkBeaconSupported() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        if (value.getMeshUuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMeshUuid());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUuid());
        }
        // Security, unicast address and sequence number are primitive getters, so they are bound
        // without a null check.
        stmt.bindLong(8, value.getSecurity());
        stmt.bindLong(9, value.getUnicastAddress());
        final int _tmp_2;
        _tmp_2 = value.isConfigured() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        if (value.getDeviceKey() == null) {
          stmt.bindNull(11);
        } else {
          // The device key is written as raw bytes in a BLOB column, not as text.
          stmt.bindBlob(11, value.getDeviceKey());
        }
        stmt.bindLong(12, value.getSequenceNumber());
        if (value.getCompanyIdentifier() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getCompanyIdentifier());
        }
        if (value.getProductIdentifier() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getProductIdentifier());
        }
        if (value.getVersionIdentifier() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getVersionIdentifier());
        }
        if (value.getCrpl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getCrpl());
        }
        final String _tmp_3;
        // Network key list stored as JSON text; if the converter returns null the column holds
        // NULL.
        _tmp_3 = MeshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
        if (_tmp_3 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = MeshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
        if (_tmp_4 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_4);
        }
        final String _tmp_5;
        // The element list is serialised to one JSON string in the same way as the key lists.
        _tmp_5 = MeshTypeConverters.elementsToJson(value.getElements());
        if (_tmp_5 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_5);
        }
        // Both transmit columns come from one object: a null settings object nulls both columns,
        // and a present one fills both, so the pair is never half set.
        final NetworkTransmitSettings _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
        if (_tmpNetworkTransmitSettings != null) {
          stmt.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
          stmt.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
        } else {
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
        // Relay settings use the same paired-column rule, on columns 22 and 23.
        final RelaySettings _tmpRelaySettings = value.getRelaySettings();
        if (_tmpRelaySettings != null) {
          stmt.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
          stmt.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
        } else {
          stmt.bindNull(22);
          stmt.bindNull(23);
        }
        // The four feature flags share one object; a null Features writes NULL to all four columns
        // 24 to 27.
        final Features _tmpNodeFeatures = value.getNodeFeatures();
        if (_tmpNodeFeatures != null) {
          stmt.bindLong(24, _tmpNodeFeatures.getFriend());
          stmt.bindLong(25, _tmpNodeFeatures.getLowPower());
          stmt.bindLong(26, _tmpNodeFeatures.getProxy());
          stmt.bindLong(27, _tmpNodeFeatures.getRelay());
        } else {
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
        }
      }
    };
    this.__deletionAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        // SQL `= NULL` is never true, so a node whose uuid is null matches no row and nothing is
        // deleted.
        return "DELETE FROM `nodes` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
    this.__updateAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        // 28 placeholders: the 27 new column values, then the uuid in the WHERE clause. OR REPLACE
        // means a constraint clash with another row removes that row instead of aborting the
        // update.
        return "UPDATE OR REPLACE `nodes` SET `timestamp` = ?,`name` = ?,`ttl` = ?,`blacklisted` = ?,`secureNetworkBeacon` = ?,`mesh_uuid` = ?,`uuid` = ?,`security` = ?,`unicast_address` = ?,`configured` = ?,`device_key` = ?,`seq_number` = ?,`cid` = ?,`pid` = ?,`vid` = ?,`crpl` = ?,`netKeys` = ?,`appKeys` = ?,`mElements` = ?,`networkTransmitCount` = ?,`networkIntervalSteps` = ?,`relayTransmitCount` = ?,`relayIntervalSteps` = ?,`friend` = ?,`lowPower` = ?,`proxy` = ?,`relay` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
        // Indexes 1 to 27 mirror the insert binding, so the two blocks must change together if a
        // column is added.
        stmt.bindLong(1, value.mTimeStampInMillis);
        if (value.getNodeName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNodeName());
        }
        if (value.getTtl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTtl());
        }
        final int _tmp;
        _tmp = value.isBlackListed() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final Integer _tmp_1;
        if (value.isSecureNetworkBeaconSupported() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isSecureNetworkBeaconSupported() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        if (value.getMeshUuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMeshUuid());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUuid());
        }
        stmt.bindLong(8, value.getSecurity());
        stmt.bindLong(9, value.getUnicastAddress());
        final int _tmp_2;
        _tmp_2 = value.isConfigured() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        if (value.getDeviceKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindBlob(11, value.getDeviceKey());
        }
        stmt.bindLong(12, value.getSequenceNumber());
        if (value.getCompanyIdentifier() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getCompanyIdentifier());
        }
        if (value.getProductIdentifier() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getProductIdentifier());
        }
        if (value.getVersionIdentifier() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getVersionIdentifier());
        }
        if (value.getCrpl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getCrpl());
        }
        final String _tmp_3;
        _tmp_3 = MeshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
        if (_tmp_3 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = MeshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
        if (_tmp_4 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = MeshTypeConverters.elementsToJson(value.getElements());
        if (_tmp_5 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_5);
        }
        final NetworkTransmitSettings _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
        if (_tmpNetworkTransmitSettings != null) {
          stmt.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
          stmt.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
        } else {
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
        final RelaySettings _tmpRelaySettings = value.getRelaySettings();
        if (_tmpRelaySettings != null) {
          stmt.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
          stmt.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
        } else {
          stmt.bindNull(22);
          stmt.bindNull(23);
        }
        final Features _tmpNodeFeatures = value.getNodeFeatures();
        if (_tmpNodeFeatures != null) {
          stmt.bindLong(24, _tmpNodeFeatures.getFriend());
          stmt.bindLong(25, _tmpNodeFeatures.getLowPower());
          stmt.bindLong(26, _tmpNodeFeatures.getProxy());
          stmt.bindLong(27, _tmpNodeFeatures.getRelay());
        } else {
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
        }
        // Index 28 is the WHERE key; it comes from the same getUuid() as index 7, so the row keeps
        // its uuid.
        if (value.getUuid() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getUuid());
        }
      }
    };
    this.__preparedStmtOfUpdateSeqNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The two-argument MAX keeps the stored number from going backwards: a stored 100 with an
        // argument of 90 stays 100, and with 120 it becomes 120. Rows are matched by unicast
        // address, not by uuid.
        final String _query = "UPDATE nodes SET seq_number = MAX(seq_number, ?) WHERE unicast_address == ?";
        return _query;
      }
    };
  }

  // Removes the row whose uuid equals the node's uuid; the count of deleted rows is discarded.
  @Override
  public void delete(final ProvisionedMeshNode node) {
    // Room check against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The transaction is committed only if setTransactionSuccessful runs; any exception from
    // handle skips it, so endTransaction rolls back.
    __db.beginTransaction();
    try {
      __deletionAdapterOfProvisionedMeshNode.handle(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes every column of the node; an existing row that clashes on a unique constraint is
  // replaced.
  @Override
  public void insert(final ProvisionedMeshNode node) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row id returned by the adapter is not returned to the caller.
      __insertionAdapterOfProvisionedMeshNode.insert(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites all columns of the row with the node's uuid; if no such row exists nothing changes
  // and no row is inserted.
  @Override
  public void update(final ProvisionedMeshNode node) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfProvisionedMeshNode.handle(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Raises the stored sequence number of the node at the given unicast address, never lowering it.
  @Override
  public void updateSeqNumber(final int unicastAddress, final int sequenceNumber) {
    __db.assertNotSuspendingTransaction();
    // Acquire hands out the cached compiled statement, creating another only while the cached one
    // is still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSeqNumber.acquire();
    int _argIndex = 1;
    // The sequence number is bound first because its placeholder comes first in the SQL, inside
    // MAX; the address fills the second placeholder in WHERE.
    _stmt.bindLong(_argIndex, sequenceNumber);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, unicastAddress);
    // The values are bound before the transaction begins; only the execution runs inside it.
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so an address with no matching row is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs in finally so the shared statement goes back for reuse even when execution
      // throws.
      __preparedStmtOfUpdateSeqNumber.release(_stmt);
    }
  }
}
