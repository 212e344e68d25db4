/*
 * Stores Provisioner records in the provisioner table of a Room database and reads them back. The
 * constructor builds three statement holders once, and the DAO methods reuse them: an
 * insert-or-replace adapter, an update adapter keyed on provisioner_uuid, and a shared statement
 * that deletes every row. Both write adapters bind the same ten columns in the same order and turn
 * the three range lists into JSON text through MeshTypeConverters. getProvisioners reverses that
 * mapping column by column. Each write method runs inside its own transaction, so a batch either
 * commits whole or rolls back.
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

import no.nordicsemi.android.meshprovisioner.AllocatedGroupRange;
import no.nordicsemi.android.meshprovisioner.AllocatedSceneRange;
import no.nordicsemi.android.meshprovisioner.AllocatedUnicastRange;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.Provisioner;

public final class ProvisionersDao_MeshNetworkDb_Impl implements ProvisionersDao {
  /**
   * Database that supplies the transactions, queries and statement compilation used by every
   * method below.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE means a row that conflicts with an existing key or unique constraint
   * replaces the old row instead of failing the insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProvisioner;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProvisioner;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProvisionersDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvisioner = new EntityInsertionAdapter<Provisioner>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here fixes the bind indices below: 1 is mesh_uuid and 10 is
        // last_selected, so a column added or moved here must be matched in bind.
        return "INSERT OR REPLACE INTO `provisioner` (`mesh_uuid`,`provisioner_uuid`,`name`,`allocated_unicast_ranges`,`allocated_group_ranges`,`allocated_scene_ranges`,`sequence_number`,`provisioner_address`,`global_ttl`,`last_selected`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Provisioner value) {
        // Nullable strings bind SQL NULL explicitly, because bindString would not accept a null
        // value.
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProvisionerUuid());
        }
        if (value.getProvisionerName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProvisionerName());
        }
        // Each range list is stored as JSON text. When the converter returns null, the column gets
        // SQL NULL rather than a string.
        final String _tmp = MeshTypeConverters.allocatedUnicastRangeToJson(value.getAllocatedUnicastRanges());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = MeshTypeConverters.allocatedGroupRangeToJson(value.getAllocatedGroupRanges());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = MeshTypeConverters.allocatedSceneRangeToJson(value.getAllocatedSceneRanges());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        // The sequence number and the global TTL are bound with no null check, unlike the
        // provisioner address at index 8.
        stmt.bindLong(7, value.getSequenceNumber());
        // A missing address is kept as NULL rather than 0, so getProvisioners can tell "no
        // address" apart from address 0 by using isNull.
        if (value.getProvisionerAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getProvisionerAddress());
        }
        stmt.bindLong(9, value.getGlobalTtl());
        // The boolean is stored as 1 for true and 0 for false. getProvisioners reads back any
        // nonzero value as true.
        final int _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
      }
    };
    // Updates existing rows only. A Provisioner whose UUID matches no row is not written at all.
    this.__updateAdapterOfProvisioner = new EntityDeletionOrUpdateAdapter<Provisioner>(__db) {
      @Override
      public String createQuery() {
        // The row is chosen by the provisioner's own UUID. OR REPLACE lets the new values displace
        // any other row they would collide with on a constraint.
        return "UPDATE OR REPLACE `provisioner` SET `mesh_uuid` = ?,`provisioner_uuid` = ?,`name` = ?,`allocated_unicast_ranges` = ?,`allocated_group_ranges` = ?,`allocated_scene_ranges` = ?,`sequence_number` = ?,`provisioner_address` = ?,`global_ttl` = ?,`last_selected` = ? WHERE `provisioner_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Provisioner value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProvisionerUuid());
        }
        if (value.getProvisionerName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProvisionerName());
        }
        final String _tmp = MeshTypeConverters.allocatedUnicastRangeToJson(value.getAllocatedUnicastRanges());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = MeshTypeConverters.allocatedGroupRangeToJson(value.getAllocatedGroupRanges());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = MeshTypeConverters.allocatedSceneRangeToJson(value.getAllocatedSceneRanges());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindLong(7, value.getSequenceNumber());
        if (value.getProvisionerAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getProvisionerAddress());
        }
        stmt.bindLong(9, value.getGlobalTtl());
        final int _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // Index 11 fills the WHERE clause from the same UUID as index 2. If the UUID is null,
        // `provisioner_uuid = NULL` is never true in SQL, so no row is updated.
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getProvisionerUuid());
        }
      }
    };
    // The statement is compiled once and shared. acquire and release in deleteAll hand it out and
    // take it back.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so this clears the provisioners of every mesh, not just one.
        final String _query = "DELETE FROM provisioner";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    // Room's guard against running this blocking call while a suspending transaction is open on
    // the thread.
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts. It is released in finally, after
    // endTransaction, so the next caller can reuse it even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // This line is reached only if executeUpdateDelete did not throw. endTransaction then
      // commits; otherwise it rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Provisioner> getProvisioners(String meshUuid) {
    // Returns only the rows for one mesh. A null meshUuid binds NULL, and `mesh_uuid = NULL`
    // matches nothing, so the result is an empty list.
    final String _sql = "SELECT * from provisioner WHERE mesh_uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meshUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUuid);
    }
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used directly rather than copied, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws instead of reading the wrong field.
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfProvisionerUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioner_uuid");
      final int _cursorIndexOfProvisionerName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAllocatedUnicastRanges = CursorUtil.getColumnIndexOrThrow(_cursor, "allocated_unicast_ranges");
      final int _cursorIndexOfAllocatedGroupRanges = CursorUtil.getColumnIndexOrThrow(_cursor, "allocated_group_ranges");
      final int _cursorIndexOfAllocatedSceneRanges = CursorUtil.getColumnIndexOrThrow(_cursor, "allocated_scene_ranges");
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_number");
      final int _cursorIndexOfProvisionerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioner_address");
      final int _cursorIndexOfGlobalTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "global_ttl");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      // The list is presized to the row count, so filling it never triggers a resize.
      final List<Provisioner> _result = new ArrayList<Provisioner>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Provisioner _item;
        final String _tmpMeshUuid;
        _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
        final String _tmpProvisionerUuid;
        _tmpProvisionerUuid = _cursor.getString(_cursorIndexOfProvisionerUuid);
        final List<AllocatedUnicastRange> _tmpAllocatedUnicastRanges;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAllocatedUnicastRanges);
        _tmpAllocatedUnicastRanges = MeshTypeConverters.fromJsonToAllocatedUnicastRanges(_tmp);
        final List<AllocatedGroupRange> _tmpAllocatedGroupRanges;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAllocatedGroupRanges);
        _tmpAllocatedGroupRanges = MeshTypeConverters.fromJsonToAllocatedGroupRanges(_tmp_1);
        final List<AllocatedSceneRange> _tmpAllocatedSceneRanges;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAllocatedSceneRanges);
        _tmpAllocatedSceneRanges = MeshTypeConverters.fromJsonToAllocatedSceneRanges(_tmp_2);
        // The constructor takes only the UUIDs and the range lists. The name, sequence number,
        // address, TTL and selection flag are applied through setters afterwards.
        _item = new Provisioner(_tmpProvisionerUuid,_tmpAllocatedUnicastRanges,_tmpAllocatedGroupRanges,_tmpAllocatedSceneRanges,_tmpMeshUuid);
        final String _tmpProvisionerName;
        _tmpProvisionerName = _cursor.getString(_cursorIndexOfProvisionerName);
        _item.setProvisionerName(_tmpProvisionerName);
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        _item.setSequenceNumber(_tmpSequenceNumber);
        final Integer _tmpProvisionerAddress;
        // getInt would turn a stored NULL into 0, so the isNull check is what keeps an unassigned
        // address as null.
        if (_cursor.isNull(_cursorIndexOfProvisionerAddress)) {
          _tmpProvisionerAddress = null;
        } else {
          _tmpProvisionerAddress = _cursor.getInt(_cursorIndexOfProvisionerAddress);
        }
        _item.setProvisionerAddress(_tmpProvisionerAddress);
        final int _tmpGlobalTtl;
        _tmpGlobalTtl = _cursor.getInt(_cursorIndexOfGlobalTtl);
        _item.setGlobalTtl(_tmpGlobalTtl);
        final boolean _tmpLastSelected;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLastSelected);
        // Any nonzero value counts as true, for example 1 gives true and 0 gives false.
        _tmpLastSelected = _tmp_3 != 0;
        _item.setLastSelected(_tmpLastSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query is released back to Room's pool even if a JSON
      // conversion throws partway through the rows.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(List<Provisioner> provisioners) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a failure on any element also rolls back
      // the elements already written.
      __insertionAdapterOfProvisioner.insert(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<Provisioner> provisioners) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the keyed UPDATE once per element inside this one transaction, so a
      // partial failure leaves no element changed.
      __updateAdapterOfProvisioner.handleMultiple(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
