/*
 * Stores single Group objects in the `groups` table of the Room database passed to the
 * constructor, using three prepared statements: an insert-or-replace, a delete by id, and an
 * update-or-replace keyed by id. Each public method checks that it is not in a suspending
 * transaction, opens a transaction, hands the group to one adapter and then marks the transaction
 * successful. If the adapter throws, that mark is skipped, so endTransaction rolls the write back.
 * Both address labels go through MeshTypeConverters as JSON strings before binding; the other
 * fields are bound directly, with NULL for a missing name or mesh UUID.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.Group;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_MeshNetworkDbSync_Impl implements GroupDao {

    // Turns the UUID address labels into the strings stored in the label columns; the insert and
    // update binders both use it.
    private final MeshTypeConverters __meshTypeConverters = new MeshTypeConverters();

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;
    private final EntityDeletionOrUpdateAdapter<Group> __deletionAdapterOfGroup;
    private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

    public GroupDao_MeshNetworkDbSync_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
            @Override()
            @NonNull()
            public String createQuery() {
                    // nullif(?, 0) stores an id of 0 as SQL NULL, so 0 means "no id yet" (id 0
                    // becomes NULL, id 7 stays 7); OR REPLACE removes any row this insert would
                    // collide with on a unique key.
                    return "INSERT OR REPLACE INTO `groups` (`id`,`name`,`group_address`,`group_address_label`,`parent_address`,`parent_address_label`,`mesh_uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override()
            public void bind(@NonNull final SupportSQLiteStatement stmt, final Group value) {
                // Binding positions follow the column list above, so reordering the columns means
                // renumbering every bind call.
                stmt.bindLong(1, value.id);
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getAddress());
                // A null result from the converter is stored as NULL in the column rather than as
                // a string.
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
        this.__deletionAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override()
            @NonNull()
            public String createQuery() {
                return "DELETE FROM `groups` WHERE `id` = ?";
            }

            @Override()
            public void bind(@NonNull final SupportSQLiteStatement stmt, final Group value) {
                // Only the id decides which row is removed; every other field of the group is
                // ignored.
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override()
            @NonNull()
            public String createQuery() {
                // The id appears both in SET and in WHERE, so the row keeps its key; a group whose
                // id matches no row changes nothing.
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
                // Position 8 fills the WHERE clause with the same id bound at position 1.
                stmt.bindLong(8, value.id);
            }
        };
    }

    @Override
    public void delete(final Group group) {
        this.__db.assertNotSuspendingTransaction();
        // The transaction makes the delete atomic, and endTransaction in finally always closes it,
        // whether or not the delete succeeded.
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfGroup.handle(group);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insert(final Group group) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // A group with id 0 gets a NULL id through nullif in the insert query.
            this.__insertionAdapterOfGroup.insert(group);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(final Group group) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // OR REPLACE lets the update remove other rows that would break a uniqueness
            // constraint instead of failing.
            this.__updateAdapterOfGroup.handle(group);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
