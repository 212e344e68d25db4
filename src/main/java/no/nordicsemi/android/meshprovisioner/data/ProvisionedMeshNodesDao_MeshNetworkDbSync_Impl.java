/*
 * Stores ProvisionedMeshNode objects in the SQLite table nodes through Room and rebuilds them from
 * that table. Writes go through two binders that flatten a node into 27 columns. Nullable boxed
 * values become SQL NULL and booleans become 1 or 0. Key and element collections become JSON text
 * through one shared MeshTypeConverters instance, and the network transmit, relay and feature
 * objects are spread over two, two and four columns. The two queries select rows by mesh_uuid and
 * apply the reverse mapping to each row. Each write method runs in one transaction, so a failure
 * part way through rolls back that call's changes.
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

/**
 * Implements the ProvisionedMeshNodesDao contract on top of a RoomDatabase. The column list, the
 * bind positions and the cursor reads below describe one shared row layout, so adding, removing or
 * reordering a column means changing all four places together. Otherwise values land in the wrong
 * columns or the column lookup throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisionedMeshNodesDao_MeshNetworkDbSync_Impl implements ProvisionedMeshNodesDao {
    // Database handle that every statement holder and query in this class is built on. It also
    // opens and closes the transactions around each write.
    private final RoomDatabase __db;

    // Holds the prepared INSERT for a node together with its binder. The constructor creates it
    // once, and insert() reuses it for every batch.
    private final EntityInsertionAdapter __insertionAdapterOfProvisionedMeshNode;

    // One converter instance shared by both binders and both queries. It turns key lists and
    // element collections into JSON text and back, so a node is always written and read with the
    // same converter.
    private final MeshTypeConverters __meshTypeConverters = new MeshTypeConverters();

    // Holds the prepared UPDATE for a node together with its binder. update() reuses it to match
    // rows by their uuid column.
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfProvisionedMeshNode;

    // Reusable DELETE statement. deleteAll() must acquire it before use and release it afterwards
    // so the compiled statement can be shared.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Only builds the three statement holders. No SQL runs until one of the DAO methods is called,
    // and each holder compiles its query when first needed.
    public ProvisionedMeshNodesDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProvisionedMeshNode = new EntityInsertionAdapter<ProvisionedMeshNode>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE resolves a key conflict by deleting the old row and inserting
                // the new one, so inserting a node whose key already exists overwrites that row
                // instead of failing. The 27 placeholders are numbered in the same order as the
                // column list, and bind() relies on that order.
                return "INSERT OR REPLACE INTO `nodes` (`timestamp`,`name`,`ttl`,`blacklisted`,`secureNetworkBeacon`,`mesh_uuid`,`uuid`,`security`,`unicast_address`,`configured`,`device_key`,`seq_number`,`cid`,`pid`,`vid`,`crpl`,`netKeys`,`appKeys`,`mElements`,`networkTransmitCount`,`networkIntervalSteps`,`relayTransmitCount`,`relayIntervalSteps`,`friend`,`lowPower`,`proxy`,`relay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
                // The timestamp is a primitive long read straight from the field, so column 1 is
                // never NULL.
                stmt.bindLong(1, value.mTimeStampInMillis);
                // Boxed or object getters are checked for null first, because binding a null
                // through bindString or bindLong is not possible. A missing name is stored as SQL
                // NULL.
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
                // A primitive boolean is stored as an integer: true becomes 1 and false becomes 0.
                _tmp = value.isBlackListed() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final Integer _tmp_1;
                // Beacon support has three states. A Boolean of null is stored as NULL, TRUE as 1
                // and FALSE as 0, so the reader can tell "unknown" apart from "false".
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
                // Security and unicast address come from int getters and are always bound as
                // numbers, never NULL.
                stmt.bindLong(8, value.getSecurity());
                stmt.bindLong(9, value.getUnicastAddress());
                final int _tmp_2;
                // The configured flag uses the same 1/0 encoding as blacklisted.
                _tmp_2 = value.isConfigured() ? 1 : 0;
                stmt.bindLong(10, _tmp_2);
                if (value.getDeviceKey() == null) {
                    stmt.bindNull(11);
                } else {
                    // The device key is stored as raw bytes in a BLOB column.
                    stmt.bindBlob(11, value.getDeviceKey());
                }
                // The sequence number is an int getter and is always bound.
                stmt.bindLong(12, value.getSequenceNumber());
                // The company, product and version identifiers and crpl are boxed Integers. Each
                // one is bound as NULL when absent, so a node with unknown composition data keeps
                // those columns empty instead of storing 0.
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
                // The net key list is turned into JSON text. A null result from the converter is
                // stored as SQL NULL.
                _tmp_3 = __meshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
                if (_tmp_3 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_3);
                }
                final String _tmp_4;
                // The app key list uses the same converter method as the net keys. Both columns
                // therefore share one JSON shape, and both are read back with fromJsonToNodeKeys.
                _tmp_4 = __meshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
                if (_tmp_4 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp_4);
                }
                final String _tmp_5;
                // The elements are stored as JSON text and read back with fromJsonToElements.
                _tmp_5 = __meshTypeConverters.elementsToJson(value.getElements());
                if (_tmp_5 == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmp_5);
                }
                // The network transmit settings object is split into two columns. When the node
                // has none, both columns get NULL, and the reader then rebuilds a null object.
                final NetworkTransmitSettings _tmpNetworkTransmitSettings = value.getNetworkTransmitSettings();
                if (_tmpNetworkTransmitSettings != null) {
                    stmt.bindLong(20, _tmpNetworkTransmitSettings.getNetworkTransmitCount());
                    stmt.bindLong(21, _tmpNetworkTransmitSettings.getNetworkIntervalSteps());
                } else {
                    stmt.bindNull(20);
                    stmt.bindNull(21);
                }
                // The relay settings are split the same way into columns 22 and 23. A null object
                // writes two NULLs.
                final RelaySettings _tmpRelaySettings = value.getRelaySettings();
                if (_tmpRelaySettings != null) {
                    stmt.bindLong(22, _tmpRelaySettings.getRelayTransmitCount());
                    stmt.bindLong(23, _tmpRelaySettings.getRelayIntervalSteps());
                } else {
                    stmt.bindNull(22);
                    stmt.bindNull(23);
                }
                // The feature object is spread over four columns. A null object writes four NULLs,
                // and that is the only case the reader turns back into null Features.
                final Features _tmpFeatures = value.getNodeFeatures();
                if (_tmpFeatures != null) {
                    stmt.bindLong(24, _tmpFeatures.getFriend());
                    stmt.bindLong(25, _tmpFeatures.getLowPower());
                    stmt.bindLong(26, _tmpFeatures.getProxy());
                    stmt.bindLong(27, _tmpFeatures.getRelay());
                } else {
                    stmt.bindNull(24);
                    stmt.bindNull(25);
                    stmt.bindNull(26);
                    stmt.bindNull(27);
                }
            }
        };
        // UPDATE OR REPLACE changes the row whose uuid matches. If the new values would clash with
        // a uniqueness constraint on another row, that other row is deleted instead of the update
        // failing. The SET list uses the same 27 positions as the insert, and the uuid for the
        // WHERE clause is bound as parameter 28.
        this.__updateAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `nodes` SET `timestamp` = ?,`name` = ?,`ttl` = ?,`blacklisted` = ?,`secureNetworkBeacon` = ?,`mesh_uuid` = ?,`uuid` = ?,`security` = ?,`unicast_address` = ?,`configured` = ?,`device_key` = ?,`seq_number` = ?,`cid` = ?,`pid` = ?,`vid` = ?,`crpl` = ?,`netKeys` = ?,`appKeys` = ?,`mElements` = ?,`networkTransmitCount` = ?,`networkIntervalSteps` = ?,`relayTransmitCount` = ?,`relayIntervalSteps` = ?,`friend` = ?,`lowPower` = ?,`proxy` = ?,`relay` = ? WHERE `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
                // Parameters 1 to 27 are bound exactly as in the insertion binder. Any change to
                // the column encoding must be made in both binders.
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
                // As in the insert, security and unicast address are primitives and always bound.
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
                // Keys and elements are converted to JSON with the same converter calls as the
                // insert, so an updated row reads back the same way as an inserted one.
                _tmp_3 = __meshTypeConverters.nodeKeysToJson(value.getAddedNetKeys());
                if (_tmp_3 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_3);
                }
                final String _tmp_4;
                _tmp_4 = __meshTypeConverters.nodeKeysToJson(value.getAddedAppKeys());
                if (_tmp_4 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp_4);
                }
                final String _tmp_5;
                _tmp_5 = __meshTypeConverters.elementsToJson(value.getElements());
                if (_tmp_5 == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmp_5);
                }
                // The grouped objects are written as runs of NULLs when absent, which matches what
                // the readers below expect.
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
                final Features _tmpFeatures = value.getNodeFeatures();
                if (_tmpFeatures != null) {
                    stmt.bindLong(24, _tmpFeatures.getFriend());
                    stmt.bindLong(25, _tmpFeatures.getLowPower());
                    stmt.bindLong(26, _tmpFeatures.getProxy());
                    stmt.bindLong(27, _tmpFeatures.getRelay());
                } else {
                    stmt.bindNull(24);
                    stmt.bindNull(25);
                    stmt.bindNull(26);
                    stmt.bindNull(27);
                }
                // Parameter 28 selects the row to update. The same uuid is also written into the
                // uuid column through parameter 7, so the row keeps its identity. If the uuid is
                // null, the clause becomes uuid = NULL, which matches no row, and nothing changes
                // for that node.
                if (value.getUuid() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getUuid());
                }
            }
        };
        // The DELETE has no WHERE clause, so it removes the rows of every mesh network, not just
        // one.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE from nodes";
                return _query;
            }
        };
    }

    // Inserts the whole list in a single transaction. If binding or inserting any node throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the nodes already inserted
    // in this call.
    @Override
    public void insert(List<ProvisionedMeshNode> nodes) {
        // Room checks that this blocking call is not made from inside a suspending transaction
        // before starting its own.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The adapter binds and executes its prepared insert once for each node in list order.
            // Because of OR REPLACE, a later node with the same key as an earlier one in the list
            // replaces it.
            __insertionAdapterOfProvisionedMeshNode.insert(nodes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Updates every node in the list inside one transaction, with the same all-or-nothing
    // behaviour as insert().
    @Override
    public void update(List<ProvisionedMeshNode> nodes) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the UPDATE once per node and returns the number of rows changed.
            // That count is not used, so a node with no matching uuid is skipped silently rather
            // than reported.
            __updateAdapterOfProvisionedMeshNode.handleMultiple(nodes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is taken before the transaction starts and released only in the
        // finally block. This way it goes back to the holder even if the delete throws, and other
        // callers can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of deleted rows. It is ignored here, so an
            // empty table is not treated as an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Returns all nodes whose mesh_uuid equals the argument and maps each row back into a new
    // ProvisionedMeshNode. The result is a fresh list, and it is empty when no row matches.
    @Override
    public List<ProvisionedMeshNode> getNodes(String meshUuid) {
        // IS compares values so that NULL equals NULL. Calling getNodes(null) therefore returns
        // the nodes stored without a mesh uuid, while loadMeshNodes(null) returns none.
        final String _sql = "SELECT * from nodes WHERE mesh_uuid IS ?";
        // The query object is taken from Room's pool with one argument slot. It must be released
        // once the cursor is done, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (meshUuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, meshUuid);
        }
        __db.assertNotSuspendingTransaction();
        // Runs the query on the calling thread. The last two arguments ask for no cursor copy and
        // no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved by name once, before the loop, and reused for every
            // row. If a column named here is missing from the table, the lookup throws before any
            // node is built.
            final int _cursorIndexOfTimeStampInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfNodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
            final int _cursorIndexOfBlackListed = CursorUtil.getColumnIndexOrThrow(_cursor, "blacklisted");
            final int _cursorIndexOfSecureNetworkBeaconSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "secureNetworkBeacon");
            final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "security");
            final int _cursorIndexOfUnicastAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "unicast_address");
            final int _cursorIndexOfConfigured = CursorUtil.getColumnIndexOrThrow(_cursor, "configured");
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
            // The list is sized from the row count up front so that adding rows does not grow it
            // repeatedly.
            final List<ProvisionedMeshNode> _result = new ArrayList<ProvisionedMeshNode>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ProvisionedMeshNode _item;
                final NetworkTransmitSettings _tmpNetworkTransmitSettings;
                // The settings object is rebuilt when at least one of its two columns is non-NULL,
                // and it is null only when both are NULL. This is the reverse of the binder, which
                // writes two NULLs for a missing object.
                if (! (_cursor.isNull(_cursorIndexOfNetworkTransmitCount) && _cursor.isNull(_cursorIndexOfNetworkIntervalSteps))) {
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfNetworkTransmitCount);
                    final int _tmp_1;
                    _tmp_1 = _cursor.getInt(_cursorIndexOfNetworkIntervalSteps);
                    _tmpNetworkTransmitSettings = new NetworkTransmitSettings(_tmp, _tmp_1);
                } else {
                    _tmpNetworkTransmitSettings = null;
                }
                final RelaySettings _tmpRelaySettings;
                // Relay settings follow the same rule: the object is null only when both relay
                // columns are NULL.
                if (! (_cursor.isNull(_cursorIndexOfRelayTransmitCount) && _cursor.isNull(_cursorIndexOfRelayIntervalSteps))) {
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfRelayTransmitCount);
                    final int _tmp_3;
                    _tmp_3 = _cursor.getInt(_cursorIndexOfRelayIntervalSteps);
                    _tmpRelaySettings = new RelaySettings(_tmp_2, _tmp_3);
                } else {
                    _tmpRelaySettings = null;
                }
                final Features _tmpFeatures;
                // Features is rebuilt unless all four feature columns are NULL. A row written from
                // a non-null Features object always has all four set, because those getters bind
                // plain numbers.
                if (! (_cursor.isNull(_cursorIndexOfFriend) && _cursor.isNull(_cursorIndexOfLowPower) && _cursor.isNull(_cursorIndexOfProxy) && _cursor.isNull(_cursorIndexOfRelay))) {
                    final int _tmp_4;
                    _tmp_4 = _cursor.getInt(_cursorIndexOfFriend);
                    final int _tmp_5;
                    _tmp_5 = _cursor.getInt(_cursorIndexOfLowPower);
                    final int _tmp_6;
                    _tmp_6 = _cursor.getInt(_cursorIndexOfProxy);
                    final int _tmp_7;
                    _tmp_7 = _cursor.getInt(_cursorIndexOfRelay);
                    _tmpFeatures = new Features(_tmp_4, _tmp_5, _tmp_6, _tmp_7);
                } else {
                    _tmpFeatures = null;
                }
                // The node is created empty and filled through its setters and fields in column
                // order. The three grouped objects are attached last.
                _item = new ProvisionedMeshNode();
                // The timestamp goes straight into the field, the same field the binders read.
                _item.mTimeStampInMillis = _cursor.getLong(_cursorIndexOfTimeStampInMillis);
                _item.setNodeName(_cursor.getString(_cursorIndexOfNodeName));
                final Integer _tmp_8;
                // A NULL ttl stays null instead of becoming 0. The binder stored a missing ttl as
                // NULL, so null survives the round trip.
                if (_cursor.isNull(_cursorIndexOfTtl)) {
                    _tmp_8 = null;
                } else {
                    _tmp_8 = _cursor.getInt(_cursorIndexOfTtl);
                }
                _item.setTtl(_tmp_8);
                final boolean _tmp_9;
                // Any non-zero integer reads as true. For example, 1 gives true and 0 gives false,
                // matching the 1/0 the binder writes.
                _tmp_9 = _cursor.getInt(_cursorIndexOfBlackListed) != 0;
                _item.setBlackListed(_tmp_9);
                final Integer _tmp_10;
                // The beacon flag is read in two steps: NULL becomes a null Boolean and any other
                // value becomes value != 0. This keeps all three stored states apart.
                if (_cursor.isNull(_cursorIndexOfSecureNetworkBeaconSupported)) {
                    _tmp_10 = null;
                } else {
                    _tmp_10 = _cursor.getInt(_cursorIndexOfSecureNetworkBeaconSupported);
                }
                final Boolean _tmp_11;
                if (_tmp_10 == null) {
                    _tmp_11 = null;
                } else {
                    _tmp_11 = _tmp_10 != 0;
                }
                _item.setSecureNetworkBeaconSupported(_tmp_11);
                // The mesh uuid and node uuid are read as strings. A NULL column is passed to the
                // setters as whatever getString returns for NULL.
                _item.setMeshUuid(_cursor.getString(_cursorIndexOfMeshUuid));
                _item.setUuid(_cursor.getString(_cursorIndexOfUuid));
                // Security and unicast address are stored as integers and read back as ints.
                _item.setSecurity(_cursor.getInt(_cursorIndexOfSecurity));
                _item.setUnicastAddress(_cursor.getInt(_cursorIndexOfUnicastAddress));
                final boolean _tmp_12;
                _tmp_12 = _cursor.getInt(_cursorIndexOfConfigured) != 0;
                _item.setConfigured(_tmp_12);
                // The device key is read back as the same bytes that were bound as a BLOB.
                _item.setDeviceKey(_cursor.getBlob(_cursorIndexOfDeviceKey));
                _item.setSequenceNumber(_cursor.getInt(_cursorIndexOfSequenceNumber));
                final Integer _tmp_13;
                // The company, product and version identifiers and crpl each keep NULL as null,
                // mirroring their nullable binding on write.
                if (_cursor.isNull(_cursorIndexOfCompanyIdentifier)) {
                    _tmp_13 = null;
                } else {
                    _tmp_13 = _cursor.getInt(_cursorIndexOfCompanyIdentifier);
                }
                _item.setCompanyIdentifier(_tmp_13);
                final Integer _tmp_14;
                if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
                    _tmp_14 = null;
                } else {
                    _tmp_14 = _cursor.getInt(_cursorIndexOfProductIdentifier);
                }
                _item.setProductIdentifier(_tmp_14);
                final Integer _tmp_15;
                if (_cursor.isNull(_cursorIndexOfVersionIdentifier)) {
                    _tmp_15 = null;
                } else {
                    _tmp_15 = _cursor.getInt(_cursorIndexOfVersionIdentifier);
                }
                _item.setVersionIdentifier(_tmp_15);
                final Integer _tmp_16;
                if (_cursor.isNull(_cursorIndexOfCrpl)) {
                    _tmp_16 = null;
                } else {
                    _tmp_16 = _cursor.getInt(_cursorIndexOfCrpl);
                }
                _item.setCrpl(_tmp_16);
                final String _tmp_18;
                // JSON text from the keys and elements columns is handed to the converter, which
                // rebuilds the collections for the node.
                _tmp_18 = _cursor.getString(_cursorIndexOfAddedNetKeys);
                _item.setAddedNetKeys(__meshTypeConverters.fromJsonToNodeKeys(_tmp_18));
                final String _tmp_20;
                _tmp_20 = _cursor.getString(_cursorIndexOfAddedAppKeys);
                _item.setAddedAppKeys(__meshTypeConverters.fromJsonToNodeKeys(_tmp_20));
                final String _tmp_22;
                _tmp_22 = _cursor.getString(_cursorIndexOfElements);
                _item.setElements(__meshTypeConverters.fromJsonToElements(_tmp_22));
                // The grouped objects built at the top of the loop are attached now. Each of them
                // may be null.
                _item.setNetworkTransmitSettings(_tmpNetworkTransmitSettings);
                _item.setRelaySettings(_tmpRelaySettings);
                _item.setNodeFeatures(_tmpFeatures);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query is returned to the pool even if mapping a row
            // throws, so a bad row does not leak either resource.
            _cursor.close();
            _statement.release();
        }
    }

    // Reads nodes for one mesh with the same row mapping as getNodes(). The difference is the
    // comparison operator, which changes what a null argument returns.
    @Override
    public List<ProvisionedMeshNode> loadMeshNodes(String meshUuid) {
        // Plain == never matches when either side is NULL. Passing null therefore returns an empty
        // list, and rows whose mesh_uuid is NULL are never returned here.
        final String _sql = "SELECT * from nodes WHERE mesh_uuid == ?";
        // The query object is pooled with one argument slot, and the finally block below releases
        // it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (meshUuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, meshUuid);
        }
        __db.assertNotSuspendingTransaction();
        // The query is run without a cursor copy or a cancellation signal, as in getNodes().
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name before the loop. A missing column throws here, before
            // any row is read.
            final int _cursorIndexOfTimeStampInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfNodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
            final int _cursorIndexOfBlackListed = CursorUtil.getColumnIndexOrThrow(_cursor, "blacklisted");
            final int _cursorIndexOfSecureNetworkBeaconSupported = CursorUtil.getColumnIndexOrThrow(_cursor, "secureNetworkBeacon");
            final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "security");
            final int _cursorIndexOfUnicastAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "unicast_address");
            final int _cursorIndexOfConfigured = CursorUtil.getColumnIndexOrThrow(_cursor, "configured");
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
            final List<ProvisionedMeshNode> _result = new ArrayList<ProvisionedMeshNode>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ProvisionedMeshNode _item;
                final NetworkTransmitSettings _tmpNetworkTransmitSettings;
                // Network transmit settings are rebuilt unless both of their columns are NULL, the
                // same rule as in getNodes().
                if (! (_cursor.isNull(_cursorIndexOfNetworkTransmitCount) && _cursor.isNull(_cursorIndexOfNetworkIntervalSteps))) {
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfNetworkTransmitCount);
                    final int _tmp_1;
                    _tmp_1 = _cursor.getInt(_cursorIndexOfNetworkIntervalSteps);
                    _tmpNetworkTransmitSettings = new NetworkTransmitSettings(_tmp, _tmp_1);
                } else {
                    _tmpNetworkTransmitSettings = null;
                }
                final RelaySettings _tmpRelaySettings;
                // Relay settings are null only when both relay columns are NULL.
                if (! (_cursor.isNull(_cursorIndexOfRelayTransmitCount) && _cursor.isNull(_cursorIndexOfRelayIntervalSteps))) {
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfRelayTransmitCount);
                    final int _tmp_3;
                    _tmp_3 = _cursor.getInt(_cursorIndexOfRelayIntervalSteps);
                    _tmpRelaySettings = new RelaySettings(_tmp_2, _tmp_3);
                } else {
                    _tmpRelaySettings = null;
                }
                final Features _tmpFeatures;
                // Features is null only when all four feature columns are NULL.
                if (! (_cursor.isNull(_cursorIndexOfFriend) && _cursor.isNull(_cursorIndexOfLowPower) && _cursor.isNull(_cursorIndexOfProxy) && _cursor.isNull(_cursorIndexOfRelay))) {
                    final int _tmp_4;
                    _tmp_4 = _cursor.getInt(_cursorIndexOfFriend);
                    final int _tmp_5;
                    _tmp_5 = _cursor.getInt(_cursorIndexOfLowPower);
                    final int _tmp_6;
                    _tmp_6 = _cursor.getInt(_cursorIndexOfProxy);
                    final int _tmp_7;
                    _tmp_7 = _cursor.getInt(_cursorIndexOfRelay);
                    _tmpFeatures = new Features(_tmp_4, _tmp_5, _tmp_6, _tmp_7);
                } else {
                    _tmpFeatures = null;
                }
                _item = new ProvisionedMeshNode();
                // The timestamp is written straight to the field that the binders read.
                _item.mTimeStampInMillis = _cursor.getLong(_cursorIndexOfTimeStampInMillis);
                _item.setNodeName(_cursor.getString(_cursorIndexOfNodeName));
                final Integer _tmp_8;
                if (_cursor.isNull(_cursorIndexOfTtl)) {
                    _tmp_8 = null;
                } else {
                    _tmp_8 = _cursor.getInt(_cursorIndexOfTtl);
                }
                _item.setTtl(_tmp_8);
                final boolean _tmp_9;
                // A non-zero value reads as true for the blacklisted flag.
                _tmp_9 = _cursor.getInt(_cursorIndexOfBlackListed) != 0;
                _item.setBlackListed(_tmp_9);
                final Integer _tmp_10;
                // NULL, 0 and non-zero map to null, false and true for beacon support.
                if (_cursor.isNull(_cursorIndexOfSecureNetworkBeaconSupported)) {
                    _tmp_10 = null;
                } else {
                    _tmp_10 = _cursor.getInt(_cursorIndexOfSecureNetworkBeaconSupported);
                }
                final Boolean _tmp_11;
                if (_tmp_10 == null) {
                    _tmp_11 = null;
                } else {
                    _tmp_11 = _tmp_10 != 0;
                }
                _item.setSecureNetworkBeaconSupported(_tmp_11);
                _item.setMeshUuid(_cursor.getString(_cursorIndexOfMeshUuid));
                _item.setUuid(_cursor.getString(_cursorIndexOfUuid));
                _item.setSecurity(_cursor.getInt(_cursorIndexOfSecurity));
                _item.setUnicastAddress(_cursor.getInt(_cursorIndexOfUnicastAddress));
                final boolean _tmp_12;
                // A non-zero value reads as true for the configured flag.
                _tmp_12 = _cursor.getInt(_cursorIndexOfConfigured) != 0;
                _item.setConfigured(_tmp_12);
                _item.setDeviceKey(_cursor.getBlob(_cursorIndexOfDeviceKey));
                _item.setSequenceNumber(_cursor.getInt(_cursorIndexOfSequenceNumber));
                final Integer _tmp_13;
                // Nullable identifier columns keep NULL as null instead of turning it into 0.
                if (_cursor.isNull(_cursorIndexOfCompanyIdentifier)) {
                    _tmp_13 = null;
                } else {
                    _tmp_13 = _cursor.getInt(_cursorIndexOfCompanyIdentifier);
                }
                _item.setCompanyIdentifier(_tmp_13);
                final Integer _tmp_14;
                if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
                    _tmp_14 = null;
                } else {
                    _tmp_14 = _cursor.getInt(_cursorIndexOfProductIdentifier);
                }
                _item.setProductIdentifier(_tmp_14);
                final Integer _tmp_15;
                if (_cursor.isNull(_cursorIndexOfVersionIdentifier)) {
                    _tmp_15 = null;
                } else {
                    _tmp_15 = _cursor.getInt(_cursorIndexOfVersionIdentifier);
                }
                _item.setVersionIdentifier(_tmp_15);
                final Integer _tmp_16;
                if (_cursor.isNull(_cursorIndexOfCrpl)) {
                    _tmp_16 = null;
                } else {
                    _tmp_16 = _cursor.getInt(_cursorIndexOfCrpl);
                }
                _item.setCrpl(_tmp_16);
                final String _tmp_18;
                // Key lists and elements are rebuilt from their JSON text by the shared converter.
                _tmp_18 = _cursor.getString(_cursorIndexOfAddedNetKeys);
                _item.setAddedNetKeys(__meshTypeConverters.fromJsonToNodeKeys(_tmp_18));
                final String _tmp_20;
                _tmp_20 = _cursor.getString(_cursorIndexOfAddedAppKeys);
                _item.setAddedAppKeys(__meshTypeConverters.fromJsonToNodeKeys(_tmp_20));
                final String _tmp_22;
                _tmp_22 = _cursor.getString(_cursorIndexOfElements);
                _item.setElements(__meshTypeConverters.fromJsonToElements(_tmp_22));
                // The grouped objects are attached last, and each may be null.
                _item.setNetworkTransmitSettings(_tmpNetworkTransmitSettings);
                _item.setRelaySettings(_tmpRelaySettings);
                _item.setNodeFeatures(_tmpFeatures);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and the pooled query are released whatever happens while the rows are
            // mapped.
            _cursor.close();
            _statement.release();
        }
    }
}
