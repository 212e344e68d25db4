/*
 * Reads and writes lists of Group rows in the `groups` table of a Room database: it inserts or
 * replaces a batch, updates a batch keyed by id, deletes every row, and loads the groups whose
 * mesh_uuid equals a given string. Each write runs inside one transaction, so if any group in a
 * batch fails, the whole batch is rolled back. The read runs a pooled query and turns each cursor
 * row back into a Group. The UUID labels pass through MeshTypeConverters in both directions, so
 * uuidToJson on the write side and fromJsonToUuid on the read side have to stay inverse for a
 * stored group to load back unchanged.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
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
import java.util.UUID;

import no.nordicsemi.android.meshprovisioner.Group;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupsDao_MeshNetworkDbSync_Impl implements GroupsDao {

    // Holds the conversions between UUID labels and stored strings; the binders and loadGroups use
    // it.
    private final MeshTypeConverters __meshTypeConverters = new MeshTypeConverters();

    private final RoomDatabase __db;

    // One compiled insert statement is reused for every group in a list.
    private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;
    private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public GroupsDao_MeshNetworkDbSync_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
            @Override()
            @NonNull()
            public String createQuery() {
                    // nullif(?, 0) turns an id of 0 into NULL (0 becomes NULL, 3 stays 3); OR
                    // REPLACE drops a clashing row instead of failing.
                    return "INSERT OR REPLACE INTO `groups` (`id`,`name`,`group_address`,`group_address_label`,`parent_address`,`parent_address_label`,`mesh_uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override()
            public void bind(@NonNull final SupportSQLiteStatement stmt, final Group value) {
                // Parameters 1 to 7 line up with the column list of the insert query, in order.
                stmt.bindLong(1, value.id);
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getAddress());
                // A label that converts to null is stored as NULL.
                final String _tmp = __meshTypeConverters.uuidToJson(value.getAddressLabel());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                stmt.bindLong(5, value.getParentAddress());
                final String _tmp_1 = __meshTypeConverters.uuidToJson(value.getParentAddressLabel());
                if (_tmp_1 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_1);
                }
                if (value.getMeshUuid() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getMeshUuid());
                }
            }
        };
        this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override()
            @NonNull()
            public String createQuery() {
                // The row is chosen by id, and SET writes the same id back, so keys stay fixed;
                // groups whose id matches no row are skipped without error.
                return "UPDATE OR REPLACE `groups` SET `id` = ?,`name` = ?,`group_address` = ?,`group_address_label` = ?,`parent_address` = ?,`parent_address_label` = ?,`mesh_uuid` = ? WHERE `id` = ?";
            }

            @Override()
            public void bind(@NonNull final SupportSQLiteStatement stmt, final Group value) {
                stmt.bindLong(1, value.id);
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getAddress());
                final String _tmp = __meshTypeConverters.uuidToJson(value.getAddressLabel());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                stmt.bindLong(5, value.getParentAddress());
                final String _tmp_1 = __meshTypeConverters.uuidToJson(value.getParentAddressLabel());
                if (_tmp_1 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_1);
                }
                if (value.getMeshUuid() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getMeshUuid());
                }
                // Fills the WHERE clause with the group's own id.
                stmt.bindLong(8, value.id);
            }
        };
        // A single compiled statement, shared through acquire and release, instead of compiling
        // the SQL on each call.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // There is no WHERE clause, so this clears the groups of every mesh, not only one
                // mesh_uuid.
                final String _query = "DELETE FROM groups";
                return _query;
            }
        };
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction starts and released in finally only
        // after endTransaction, so it goes back to the pool even when the delete throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void insert(final List<Group> groups) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Every group in the list is inserted inside this one transaction; an empty list
            // commits with no change.
            this.__insertionAdapterOfGroup.insert(groups);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Group> loadGroups(final String meshUuid) {
        // mesh_uuid is compared with ==, so a NULL argument never matches: NULL == NULL gives
        // NULL, not true.
        final String _sql = "SELECT * from groups WHERE mesh_uuid == ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null meshUuid binds NULL, so the method returns an empty list rather than throwing.
        if (meshUuid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, meshUuid);
        }
        this.__db.assertNotSuspendingTransaction();
        // The query runs outside a transaction and returns a cursor that the finally block must
        // close.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws here, before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "group_address");
            final int _cursorIndexOfAddressLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "group_address_label");
            final int _cursorIndexOfParentAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_address");
            final int _cursorIndexOfParentAddressLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_address_label");
            final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
            // The list is sized to the row count up front.
            final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Group _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpAddress;
                _tmpAddress = _cursor.getInt(_cursorIndexOfAddress);
                final String _tmpAddressLabel;
                _tmpAddressLabel = _cursor.getString(_cursorIndexOfAddressLabel);
                final UUID _tmp;
                // The stored string is turned back into a UUID by the same converter that wrote
                // it.
                _tmp = __meshTypeConverters.fromJsonToUuid(_tmpAddressLabel);
                final int _tmpParentAddress;
                _tmpParentAddress = _cursor.getInt(_cursorIndexOfParentAddress);
                final String _tmpParentAddressLabel;
                _tmpParentAddressLabel = _cursor.getString(_cursorIndexOfParentAddressLabel);
                final UUID _tmp_1;
                _tmp_1 = __meshTypeConverters.fromJsonToUuid(_tmpParentAddressLabel);
                final String _tmpMeshUuid;
                _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
                // The constructor takes every column except the name, which is set afterwards
                // through setName.
                _item = new Group(_tmpId,_tmpAddress,_tmp,_tmpParentAddress,_tmp_1,_tmpMeshUuid);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query happen even if mapping a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void update(final List<Group> groups) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handleMultiple runs the update once per group, all inside this transaction, so a
            // failure on one group undoes the others.
            this.__updateAdapterOfGroup.handleMultiple(groups);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
