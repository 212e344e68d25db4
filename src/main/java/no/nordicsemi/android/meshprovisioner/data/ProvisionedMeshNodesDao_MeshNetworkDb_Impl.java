/*
 * Maps ProvisionedMeshNode objects to and from rows of the `nodes` table through a RoomDatabase.
 * Writes bind each node's fields to positional statement parameters. They flatten the network
 * transmit, relay and feature objects into separate integer columns, and turn key lists and
 * elements into JSON strings through MeshTypeConverters. Reads rebuild each node column by column
 * with the no-argument constructor and setters, recreating a nested settings object only when at
 * least one of its columns is not NULL. Each write runs in its own transaction, and every method
 * first asserts that the caller is not inside a suspending transaction.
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

import no.nordicsemi.android.meshprovisioner.Features;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.NetworkTransmitSettings;
import no.nordicsemi.android.meshprovisioner.utils.RelaySettings;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisionedMeshNodesDao_MeshNetworkDb_Impl implements ProvisionedMeshNodesDao {
    // Database that all statements, queries and transactions in this class run against; set once
    // in the constructor and never replaced.
    private final RoomDatabase __db;

    // Holds the INSERT OR REPLACE statement: an inserted row that collides with an existing row on
    // a uniqueness constraint replaces that row instead of failing.
    private final EntityInsertionAdapter<ProvisionedMeshNode> __insertionAdapterOfProvisionedMeshNode;

    // Holds the per-node UPDATE statement, which matches rows by the `uuid` column.
    private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> __updateAdapterOfProvisionedMeshNode;

    // Parameterless delete statement shared across calls; each call must acquire it and release it
    // again so the next call can reuse it.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Instance converter, used only to turn the elements JSON back into objects; the other three
    // JSON conversions here are static calls on MeshTypeConverters.
    private final MeshTypeConverters __meshTypeConverters = new MeshTypeConverters();

    // Builds the three statement holders once per DAO, all bound to the same database, so every
    // later call reuses them.
    public ProvisionedMeshNodesDao_MeshNetworkDb_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProvisionedMeshNode = new EntityInsertionAdapter<ProvisionedMeshNode>(__db) {
            @Override
            public String createQuery() {
                // The column list fixes parameter positions 1 to 27 that bind() below relies on;
                // for example `unicast_address` is the 9th column, so it must be bound at index 9.
                // Adding, removing or reordering a column here means renumbering every bind call.
                return "INSERT OR REPLACE INTO `nodes` (`timestamp`,`name`,`ttl`,`blacklisted`,`secureNetworkBeacon`,`mesh_uuid`,`uuid`,`security`,`unicast_address`,`configured`,`device_key`,`seq_number`,`cid`,`pid`,`vid`,`crpl`,`netKeys`,`appKeys`,`mElements`,`networkTransmitCount`,`networkIntervalSteps`,`relayTransmitCount`,`relayIntervalSteps`,`friend`,`lowPower`,`proxy`,`relay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
                // Timestamp is read straight from the field rather than through a getter, so that
                // field must stay visible to this package.
                stmt.bindLong(1, value.mTimeStampInMillis);
                // Nullable references are bound as SQL NULL explicitly, since binding a null value
                // with bindString is not allowed.
                if (value.getNodeName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getNodeName());
                }
                // TTL is a boxed Integer, so an unset TTL is stored as NULL rather than as 0.
                if (value.getTtl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getTtl());
                }
                final int _tmp;
                // Primitive booleans are stored as 1 for true and 0 for false; this column is
                // never NULL.
                _tmp = value.isBlackListed() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                // Tri-state Boolean: null is stored as NULL, true as 1 and false as 0, so
                // "unknown" stays distinct from "not supported" after a round trip.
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
                // Security and unicast address are primitives and are always bound as integers.
                stmt.bindLong(8, value.getSecurity());
                stmt.bindLong(9, value.getUnicastAddress());
                final int _tmp_2;
                _tmp_2 = value.isConfigured() ? 1 : 0;
                stmt.bindLong(10, _tmp_2);
                // Device key bytes go into a BLOB column unchanged.
                if (value.getDeviceKey() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindBlob(11, value.getDeviceKey());
                }
                // Sequence number is a primitive int, so this column always gets a value.
                stmt.bindLong(12, value.getSequenceNumber());
                // Company, product and version identifiers and crpl are boxed Integers; each
                // absent value becomes NULL.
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
                // Net key list is stored as JSON text; if the converter yields null the column is
                // set to NULL.
                _tmp_3 = MeshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
                if (_tmp_3 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_3);
                }
                final String _tmp_4;
                // App keys use the same static converter and the same null handling as the net
                // keys.
                _tmp_4 = MeshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
                if (_tmp_4 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp_4);
                }
                final String _tmp_5;
                // Elements are stored as JSON; the read path turns them back with the instance
                // converter.
                _tmp_5 = MeshTypeConverters.elementsToJson(value.getElements());
                if (_tmp_5 == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmp_5);
                }
                // The transmit settings object spans two columns: both get values when it is
                // present and both are NULL when it is absent, which is the condition the read
                // path tests.
                final NetworkTransmitSettings _tmpNetworkTransmitSettings;
                _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
                if (_tmpNetworkTransmitSettings != null) {
                    stmt.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
                    stmt.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
                } else {
                    stmt.bindNull(20);
                    stmt.bindNull(21);
                }
                // Relay settings follow the same two-column, all-or-nothing pattern as the
                // transmit settings.
                final RelaySettings _tmpRelaySettings;
                _tmpRelaySettings = value.getRelaySettings();
                if (_tmpRelaySettings != null) {
                    stmt.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
                    stmt.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
                } else {
                    stmt.bindNull(22);
                    stmt.bindNull(23);
                }
                // Features spread over four columns, all filled or all NULL; a read recreates the
                // Features object unless all four are NULL.
                final Features _tmpNodeFeatures;
                _tmpNodeFeatures = value.getNodeFeatures();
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
        // Update statement: the SET list and its order match the insert's column list, so
        // parameters 1 to 27 are bound identically and parameter 28 is the `uuid` used by the
        // WHERE clause. OR REPLACE means a new value that collides with another row on a
        // uniqueness constraint deletes that other row.
        this.__updateAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `nodes` SET `timestamp` = ?,`name` = ?,`ttl` = ?,`blacklisted` = ?,`secureNetworkBeacon` = ?,`mesh_uuid` = ?,`uuid` = ?,`security` = ?,`unicast_address` = ?,`configured` = ?,`device_key` = ?,`seq_number` = ?,`cid` = ?,`pid` = ?,`vid` = ?,`crpl` = ?,`netKeys` = ?,`appKeys` = ?,`mElements` = ?,`networkTransmitCount` = ?,`networkIntervalSteps` = ?,`relayTransmitCount` = ?,`relayIntervalSteps` = ?,`friend` = ?,`lowPower` = ?,`proxy` = ?,`relay` = ? WHERE `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
                // Parameters 1 to 27 are bound exactly as in the insertion adapter; any change to
                // one binding must be mirrored in the other to keep the two in step.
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
                final NetworkTransmitSettings _tmpNetworkTransmitSettings;
                _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
                if (_tmpNetworkTransmitSettings != null) {
                    stmt.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
                    stmt.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
                } else {
                    stmt.bindNull(20);
                    stmt.bindNull(21);
                }
                final RelaySettings _tmpRelaySettings;
                _tmpRelaySettings = value.getRelaySettings();
                if (_tmpRelaySettings != null) {
                    stmt.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
                    stmt.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
                } else {
                    stmt.bindNull(22);
                    stmt.bindNull(23);
                }
                final Features _tmpNodeFeatures;
                _tmpNodeFeatures = value.getNodeFeatures();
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
                // Parameter 28 feeds `WHERE uuid = ?`. A node whose uuid is null binds NULL here,
                // and `uuid = NULL` matches no row in SQL, so that node updates nothing.
                if (value.getUuid() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getUuid());
                }
            }
        };
        // Unfiltered delete: it removes the nodes of every mesh, not just one mesh.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE from nodes";
                return _query;
            }
        };
    }

    // Inserts the whole list in one transaction. If binding or inserting any node throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the rows already written,
    // so the list is stored entirely or not at all. An empty list commits an empty transaction.
    @Override
    public void insert(final List<ProvisionedMeshNode> meshNodes) {
        // Room check that throws when this blocking call is made from inside a suspending
        // transaction; it runs before the transaction is opened.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfProvisionedMeshNode.insert(meshNodes);
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is always closed; it commits only
            // if setTransactionSuccessful was reached.
            __db.endTransaction();
        }
    }

    // Updates each node by uuid inside one transaction, with the same all-or-nothing rollback as
    // insert. handleMultiple returns the number of changed rows, but that count is discarded here,
    // so a node with no matching row is skipped without any signal to the caller.
    @Override
    public void update(final List<ProvisionedMeshNode> meshNodes) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfProvisionedMeshNode.handleMultiple(meshNodes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Clears the whole table inside a transaction, using the shared prepared statement.
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction begins and released in finally after it ends, so the
        // shared statement is returned even when the delete throws.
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

    // Returns the nodes whose mesh_uuid equals the argument. Because the query compares with `==`,
    // a null argument binds NULL, and `mesh_uuid == NULL` is never true in SQL, so it returns an
    // empty list even if rows have a NULL mesh_uuid; getNodes uses IS to match those rows instead.
    @Override
    public List<ProvisionedMeshNode> loadMeshNodes(final String meshUuid) {
        final String _sql = "SELECT * from nodes WHERE mesh_uuid == ?";
        // Pooled query with room for one argument; it has to be released after use, which the
        // finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The only placeholder is at index 1 (SQL parameters count from 1).
        int _argIndex = 1;
        if (meshUuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, meshUuid);
        }
        __db.assertNotSuspendingTransaction();
        // Runs the query with no cancellation signal; the cursor it returns is owned by this
        // method and closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // SELECT * returns columns in table order, so every index is looked up by name once
            // before the loop; getColumnIndexOrThrow throws if a column is missing from the table,
            // which stops the load before any row is read.
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfNodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
            final int _cursorIndexOfBlackListed = CursorUtil.getColumnIndexOrThrow(_cursor, "blacklisted");
            final int _cursorIndexOfSecureNetworkBeaconSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "secureNetworkBeacon");
            final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "security");
            final int _cursorIndexOfUnicastAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "unicast_address");
            final int _cursorIndexOfIsConfigured = CursorUtil.getColumnIndexOrThrow(_cursor, "configured");
            final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "device_key");
            final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seq_number");
            final int _cursorIndexOfCompanyIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfProductIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
            final int _cursorIndexOfVersionIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "vid");
            final int _cursorIndexOfCrpl = CursorUtil.getColumnIndexOrThrow(_cursor, "crpl");
            final int _cursorIndexOfAddedNetKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "netKeys");
            final int _cursorIndexOfAddedAppKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "appKeys");
            final int _cursorIndexOfElements = CursorUtil.getColumnIndexOrThrow(_cursor, "mElements");
            final int _cursorIndexOfNetworkTransmitCount = CursorUtil.getColumnIndexOrThrow(_cursor, "networkTransmitCount");
            final int _cursorIndexOfNetworkIntervalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "networkIntervalSteps");
            final int _cursorIndexOfRelayTransmitCount = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTransmitCount");
            final int _cursorIndexOfRelayIntervalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "relayIntervalSteps");
            final int _cursorIndexOfFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "friend");
            final int _cursorIndexOfLowPower = CursorUtil.getColumnIndexOrThrow(_cursor, "lowPower");
            final int _cursorIndexOfProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy");
            final int _cursorIndexOfRelay = CursorUtil.getColumnIndexOrThrow(_cursor, "relay");
            // Sized from the row count up front; with no matching rows the loop never runs and an
            // empty list is returned, never null.
            final List<ProvisionedMeshNode> _result = new ArrayList<ProvisionedMeshNode>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ProvisionedMeshNode _item;
                final NetworkTransmitSettings _tmpNetworkTransmitSettings;
                // The transmit settings are rebuilt unless both columns are NULL. If only one is
                // NULL, the object is still created and that value is read with getInt.
                if (! (_cursor.isNull(_cursorIndexOfNetworkTransmitCount) && _cursor.isNull(_cursorIndexOfNetworkIntervalSteps))) {
                    final int _tmpNetworkTransmitCount;
                    _tmpNetworkTransmitCount = _cursor.getInt(_cursorIndexOfNetworkTransmitCount);
                    final int _tmpNetworkIntervalSteps;
                    _tmpNetworkIntervalSteps = _cursor.getInt(_cursorIndexOfNetworkIntervalSteps);
                    _tmpNetworkTransmitSettings = new NetworkTransmitSettings(_tmpNetworkTransmitCount,_tmpNetworkIntervalSteps);
                } else  {
                    _tmpNetworkTransmitSettings = null;
                }
                final RelaySettings _tmpRelaySettings;
                // Relay settings apply the same rule: null only when both columns are NULL.
                if (! (_cursor.isNull(_cursorIndexOfRelayTransmitCount) && _cursor.isNull(_cursorIndexOfRelayIntervalSteps))) {
                    final int _tmpRelayTransmitCount;
                    _tmpRelayTransmitCount = _cursor.getInt(_cursorIndexOfRelayTransmitCount);
                    final int _tmpRelayIntervalSteps;
                    _tmpRelayIntervalSteps = _cursor.getInt(_cursorIndexOfRelayIntervalSteps);
                    _tmpRelaySettings = new RelaySettings(_tmpRelayTransmitCount,_tmpRelayIntervalSteps);
                } else  {
                    _tmpRelaySettings = null;
                }
                final Features _tmpNodeFeatures;
                // Features is null only when all four columns are NULL; a row with, say, only
                // `proxy` set still produces a Features object, with all four values read through
                // getInt.
                if (! (_cursor.isNull(_cursorIndexOfFriend) && _cursor.isNull(_cursorIndexOfLowPower) && _cursor.isNull(_cursorIndexOfProxy) && _cursor.isNull(_cursorIndexOfRelay))) {
                    final int _tmpFriend;
                    _tmpFriend = _cursor.getInt(_cursorIndexOfFriend);
                    final int _tmpLowPower;
                    _tmpLowPower = _cursor.getInt(_cursorIndexOfLowPower);
                    final int _tmpProxy;
                    _tmpProxy = _cursor.getInt(_cursorIndexOfProxy);
                    final int _tmpRelay;
                    _tmpRelay = _cursor.getInt(_cursorIndexOfRelay);
                    _tmpNodeFeatures = new Features(_tmpFriend,_tmpLowPower,_tmpProxy,_tmpRelay);
                } else  {
                    _tmpNodeFeatures = null;
                }
                // Nested objects are computed before the node exists, but they are attached near
                // the end together with the other setter calls.
                _item = new ProvisionedMeshNode();
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                // Assigned straight to the field, mirroring the direct field read in the binders.
                _item.mTimeStampInMillis = _tmpTimeStamp;
                final String _tmpNodeName;
                _tmpNodeName = _cursor.getString(_cursorIndexOfNodeName);
                _item.setNodeName(_tmpNodeName);
                final Integer _tmpTtl;
                // Explicit NULL check so that a missing TTL comes back as null instead of a
                // numeric default.
                if (_cursor.isNull(_cursorIndexOfTtl)) {
                    _tmpTtl = null;
                } else {
                    _tmpTtl = _cursor.getInt(_cursorIndexOfTtl);
                }
                _item.setTtl(_tmpTtl);
                final boolean _tmpBlackListed;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfBlackListed);
                // Any non-zero stored value reads back as true, not just 1.
                _tmpBlackListed = _tmp != 0;
                _item.setBlackListed(_tmpBlackListed);
                final Boolean _tmpSecureNetworkBeaconSupported;
                final Integer _tmp_1;
                // Restores the tri-state value: NULL gives null, 0 gives false, and any other
                // integer gives true.
                if (_cursor.isNull(_cursorIndexOfSecureNetworkBeaconSupported)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfSecureNetworkBeaconSupported);
                }
                if (_tmp_1 == null) {
                    _tmpSecureNetworkBeaconSupported = null;
                } else {
                    _tmpSecureNetworkBeaconSupported = _tmp_1 != 0;
                }
                _item.setSecureNetworkBeaconSupported(_tmpSecureNetworkBeaconSupported);
                final String _tmpMeshUuid;
                // Both uuid columns come back as strings, which are null for NULL columns.
                _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
                _item.setMeshUuid(_tmpMeshUuid);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _item.setUuid(_tmpUuid);
                final int _tmpSecurity;
                _tmpSecurity = _cursor.getInt(_cursorIndexOfSecurity);
                _item.setSecurity(_tmpSecurity);
                final int _tmpUnicastAddress;
                _tmpUnicastAddress = _cursor.getInt(_cursorIndexOfUnicastAddress);
                _item.setUnicastAddress(_tmpUnicastAddress);
                final boolean _tmpIsConfigured;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsConfigured);
                _tmpIsConfigured = _tmp_2 != 0;
                _item.setConfigured(_tmpIsConfigured);
                final byte[] _tmpDeviceKey;
                // getBlob yields the stored bytes, or null for a NULL device key.
                _tmpDeviceKey = _cursor.getBlob(_cursorIndexOfDeviceKey);
                _item.setDeviceKey(_tmpDeviceKey);
                final int _tmpSequenceNumber;
                _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                _item.setSequenceNumber(_tmpSequenceNumber);
                final Integer _tmpCompanyIdentifier;
                // Each boxed identifier is checked for NULL first so that an absent identifier
                // stays null.
                if (_cursor.isNull(_cursorIndexOfCompanyIdentifier)) {
                    _tmpCompanyIdentifier = null;
                } else {
                    _tmpCompanyIdentifier = _cursor.getInt(_cursorIndexOfCompanyIdentifier);
                }
                _item.setCompanyIdentifier(_tmpCompanyIdentifier);
                final Integer _tmpProductIdentifier;
                if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
                    _tmpProductIdentifier = null;
                } else {
                    _tmpProductIdentifier = _cursor.getInt(_cursorIndexOfProductIdentifier);
                }
                _item.setProductIdentifier(_tmpProductIdentifier);
                final Integer _tmpVersionIdentifier;
                if (_cursor.isNull(_cursorIndexOfVersionIdentifier)) {
                    _tmpVersionIdentifier = null;
                } else {
                    _tmpVersionIdentifier = _cursor.getInt(_cursorIndexOfVersionIdentifier);
                }
                _item.setVersionIdentifier(_tmpVersionIdentifier);
                final Integer _tmpCrpl;
                if (_cursor.isNull(_cursorIndexOfCrpl)) {
                    _tmpCrpl = null;
                } else {
                    _tmpCrpl = _cursor.getInt(_cursorIndexOfCrpl);
                }
                _item.setCrpl(_tmpCrpl);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAddedNetKeys);
                // Key JSON is parsed back with the static converter that wrote it, so the two
                // conversions must stay in step.
                _item.setAddedNetKeys(MeshTypeConverters.fromJsonToNodeKeys(_tmp_3));
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfAddedAppKeys);
                _item.setAddedAppKeys(MeshTypeConverters.fromJsonToNodeKeys(_tmp_4));
                final String _tmp_5;
                _tmp_5 = _cursor.getString(_cursorIndexOfElements);
                // Elements are parsed back with the instance converter held by this DAO.
                _item.setElements(__meshTypeConverters.fromJsonToElements(_tmp_5));
                _item.setNetworkTransmitSettings(_tmpNetworkTransmitSettings);
                _item.setRelaySettings(_tmpRelaySettings);
                _item.setNodeFeatures(_tmpNodeFeatures);
                // Rows are added in cursor order; the query has no ORDER BY, so the order is
                // whatever SQLite returns.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and returning the query to the pool happen in finally, so a
            // converter or column-lookup failure still frees both.
            _cursor.close();
            _statement.release();
        }
    }

    // Same row-to-node mapping as loadMeshNodes; only the comparison differs. With `IS`, a null
    // meshUUID matches rows whose mesh_uuid is NULL, so getNodes(null) can return nodes where
    // loadMeshNodes(null) returns an empty list.
    @Override
    public List<ProvisionedMeshNode> getNodes(final String meshUUID) {
        // IS behaves like = for non-null strings, but treats two NULLs as equal.
        final String _sql = "SELECT * from nodes WHERE mesh_uuid IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (meshUUID == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, meshUUID);
        }
        __db.assertNotSuspendingTransaction();
        // Same blocking query call as above; the cursor is closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfNodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
            final int _cursorIndexOfBlackListed = CursorUtil.getColumnIndexOrThrow(_cursor, "blacklisted");
            final int _cursorIndexOfSecureNetworkBeaconSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "secureNetworkBeacon");
            final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "security");
            final int _cursorIndexOfUnicastAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "unicast_address");
            final int _cursorIndexOfIsConfigured = CursorUtil.getColumnIndexOrThrow(_cursor, "configured");
            final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "device_key");
            final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seq_number");
            final int _cursorIndexOfCompanyIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfProductIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
            final int _cursorIndexOfVersionIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "vid");
            final int _cursorIndexOfCrpl = CursorUtil.getColumnIndexOrThrow(_cursor, "crpl");
            final int _cursorIndexOfAddedNetKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "netKeys");
            final int _cursorIndexOfAddedAppKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "appKeys");
            final int _cursorIndexOfElements = CursorUtil.getColumnIndexOrThrow(_cursor, "mElements");
            // Name-based lookup keeps the mapping correct even if the table's column order
            // changes.
            final int _cursorIndexOfNetworkTransmitCount = CursorUtil.getColumnIndexOrThrow(_cursor, "networkTransmitCount");
            final int _cursorIndexOfNetworkIntervalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "networkIntervalSteps");
            final int _cursorIndexOfRelayTransmitCount = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTransmitCount");
            final int _cursorIndexOfRelayIntervalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "relayIntervalSteps");
            final int _cursorIndexOfFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "friend");
            final int _cursorIndexOfLowPower = CursorUtil.getColumnIndexOrThrow(_cursor, "lowPower");
            final int _cursorIndexOfProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy");
            final int _cursorIndexOfRelay = CursorUtil.getColumnIndexOrThrow(_cursor, "relay");
            // Empty result gives an empty list, never null.
            final List<ProvisionedMeshNode> _result = new ArrayList<ProvisionedMeshNode>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ProvisionedMeshNode _item;
                final NetworkTransmitSettings _tmpNetworkTransmitSettings;
                // Same rule as loadMeshNodes: the settings are null only when both of their
                // columns are NULL.
                if (! (_cursor.isNull(_cursorIndexOfNetworkTransmitCount) && _cursor.isNull(_cursorIndexOfNetworkIntervalSteps))) {
                    final int _tmpNetworkTransmitCount;
                    _tmpNetworkTransmitCount = _cursor.getInt(_cursorIndexOfNetworkTransmitCount);
                    final int _tmpNetworkIntervalSteps;
                    _tmpNetworkIntervalSteps = _cursor.getInt(_cursorIndexOfNetworkIntervalSteps);
                    _tmpNetworkTransmitSettings = new NetworkTransmitSettings(_tmpNetworkTransmitCount,_tmpNetworkIntervalSteps);
                } else  {
                    _tmpNetworkTransmitSettings = null;
                }
                final RelaySettings _tmpRelaySettings;
                if (! (_cursor.isNull(_cursorIndexOfRelayTransmitCount) && _cursor.isNull(_cursorIndexOfRelayIntervalSteps))) {
                    final int _tmpRelayTransmitCount;
                    _tmpRelayTransmitCount = _cursor.getInt(_cursorIndexOfRelayTransmitCount);
                    final int _tmpRelayIntervalSteps;
                    _tmpRelayIntervalSteps = _cursor.getInt(_cursorIndexOfRelayIntervalSteps);
                    _tmpRelaySettings = new RelaySettings(_tmpRelayTransmitCount,_tmpRelayIntervalSteps);
                } else  {
                    _tmpRelaySettings = null;
                }
                final Features _tmpNodeFeatures;
                // Features stays null only when none of the four feature columns has a value.
                if (! (_cursor.isNull(_cursorIndexOfFriend) && _cursor.isNull(_cursorIndexOfLowPower) && _cursor.isNull(_cursorIndexOfProxy) && _cursor.isNull(_cursorIndexOfRelay))) {
                    final int _tmpFriend;
                    _tmpFriend = _cursor.getInt(_cursorIndexOfFriend);
                    final int _tmpLowPower;
                    _tmpLowPower = _cursor.getInt(_cursorIndexOfLowPower);
                    final int _tmpProxy;
                    _tmpProxy = _cursor.getInt(_cursorIndexOfProxy);
                    final int _tmpRelay;
                    _tmpRelay = _cursor.getInt(_cursorIndexOfRelay);
                    _tmpNodeFeatures = new Features(_tmpFriend,_tmpLowPower,_tmpProxy,_tmpRelay);
                } else  {
                    _tmpNodeFeatures = null;
                }
                _item = new ProvisionedMeshNode();
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                // Direct field write, matching how the binders read the timestamp.
                _item.mTimeStampInMillis = _tmpTimeStamp;
                final String _tmpNodeName;
                _tmpNodeName = _cursor.getString(_cursorIndexOfNodeName);
                _item.setNodeName(_tmpNodeName);
                final Integer _tmpTtl;
                if (_cursor.isNull(_cursorIndexOfTtl)) {
                    _tmpTtl = null;
                } else {
                    _tmpTtl = _cursor.getInt(_cursorIndexOfTtl);
                }
                _item.setTtl(_tmpTtl);
                final boolean _tmpBlackListed;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfBlackListed);
                _tmpBlackListed = _tmp != 0;
                _item.setBlackListed(_tmpBlackListed);
                final Boolean _tmpSecureNetworkBeaconSupported;
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfSecureNetworkBeaconSupported)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfSecureNetworkBeaconSupported);
                }
                if (_tmp_1 == null) {
                    _tmpSecureNetworkBeaconSupported = null;
                } else {
                    // Non-zero reads back as true; NULL stays null.
                    _tmpSecureNetworkBeaconSupported = _tmp_1 != 0;
                }
                _item.setSecureNetworkBeaconSupported(_tmpSecureNetworkBeaconSupported);
                final String _tmpMeshUuid;
                _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
                _item.setMeshUuid(_tmpMeshUuid);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _item.setUuid(_tmpUuid);
                final int _tmpSecurity;
                _tmpSecurity = _cursor.getInt(_cursorIndexOfSecurity);
                _item.setSecurity(_tmpSecurity);
                final int _tmpUnicastAddress;
                _tmpUnicastAddress = _cursor.getInt(_cursorIndexOfUnicastAddress);
                _item.setUnicastAddress(_tmpUnicastAddress);
                final boolean _tmpIsConfigured;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsConfigured);
                _tmpIsConfigured = _tmp_2 != 0;
                _item.setConfigured(_tmpIsConfigured);
                final byte[] _tmpDeviceKey;
                // A NULL device key comes back as a null array.
                _tmpDeviceKey = _cursor.getBlob(_cursorIndexOfDeviceKey);
                _item.setDeviceKey(_tmpDeviceKey);
                final int _tmpSequenceNumber;
                _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                _item.setSequenceNumber(_tmpSequenceNumber);
                final Integer _tmpCompanyIdentifier;
                if (_cursor.isNull(_cursorIndexOfCompanyIdentifier)) {
                    _tmpCompanyIdentifier = null;
                } else {
                    _tmpCompanyIdentifier = _cursor.getInt(_cursorIndexOfCompanyIdentifier);
                }
                _item.setCompanyIdentifier(_tmpCompanyIdentifier);
                final Integer _tmpProductIdentifier;
                if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
                    _tmpProductIdentifier = null;
                } else {
                    _tmpProductIdentifier = _cursor.getInt(_cursorIndexOfProductIdentifier);
                }
                _item.setProductIdentifier(_tmpProductIdentifier);
                final Integer _tmpVersionIdentifier;
                if (_cursor.isNull(_cursorIndexOfVersionIdentifier)) {
                    _tmpVersionIdentifier = null;
                } else {
                    _tmpVersionIdentifier = _cursor.getInt(_cursorIndexOfVersionIdentifier);
                }
                _item.setVersionIdentifier(_tmpVersionIdentifier);
                final Integer _tmpCrpl;
                if (_cursor.isNull(_cursorIndexOfCrpl)) {
                    _tmpCrpl = null;
                } else {
                    _tmpCrpl = _cursor.getInt(_cursorIndexOfCrpl);
                }
                _item.setCrpl(_tmpCrpl);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAddedNetKeys);
                // Static JSON parser for both key lists; the elements below go through the
                // instance converter.
                _item.setAddedNetKeys(MeshTypeConverters.fromJsonToNodeKeys(_tmp_3));
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfAddedAppKeys);
                _item.setAddedAppKeys(MeshTypeConverters.fromJsonToNodeKeys(_tmp_4));
                final String _tmp_5;
                _tmp_5 = _cursor.getString(_cursorIndexOfElements);
                _item.setElements(__meshTypeConverters.fromJsonToElements(_tmp_5));
                _item.setNetworkTransmitSettings(_tmpNetworkTransmitSettings);
                _item.setRelaySettings(_tmpRelaySettings);
                _item.setNodeFeatures(_tmpNodeFeatures);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cursor and pooled query are freed in finally whatever happens while mapping.
            _cursor.close();
            _statement.release();
        }
    }
}
