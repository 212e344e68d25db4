/*
 * Defines the Room database that stores mesh networks in SQLite. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops, validates and opens seven tables, where six child
 * tables point at `mesh_network` through `mesh_uuid`. RoomOpenHelper drives the delegate's hooks
 * as the file is created, migrated or opened. The hooks share the inherited `mDatabase` and
 * `mCallbacks`. createInvalidationTracker watches the same seven tables, and clearAllTables
 * empties them in one transaction. The DAO accessors each build their DAO on first use, bound to
 * this database, and cache it in a volatile field.
 */
package no.nordicsemi.android.meshprovisioner;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import util.DBUtil;
import util.TableInfo;

import sqlite.SupportSQLiteDatabase;
import sqlite.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import no.nordicsemi.android.meshprovisioner.data.ApplicationKeyDao;
import no.nordicsemi.android.meshprovisioner.data.ApplicationKeyDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.ApplicationKeysDao;
import no.nordicsemi.android.meshprovisioner.data.ApplicationKeysDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.GroupDao;
import no.nordicsemi.android.meshprovisioner.data.GroupDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.GroupsDao;
import no.nordicsemi.android.meshprovisioner.data.GroupsDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.MeshNetworkDao;
import no.nordicsemi.android.meshprovisioner.data.MeshNetworkDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeyDao;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeyDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeysDao;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeysDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodeDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodesDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodesDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionerDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionerDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionersDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionersDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.SceneDao;
import no.nordicsemi.android.meshprovisioner.data.SceneDao_MeshNetworkDbSync_Impl;
import no.nordicsemi.android.meshprovisioner.data.ScenesDao;
import no.nordicsemi.android.meshprovisioner.data.ScenesDao_MeshNetworkDbSync_Impl;

/**
 * The database keeps one cached DAO per accessor. Each DAO is constructed with this instance, so
 * all of them share its open helper, transactions and invalidation tracker.
 */
@SuppressWarnings("unchecked")
public final class MeshNetworkDbSync_Impl extends MeshNetworkDbSync {
  /**
   * Volatile so that a reference written inside the synchronized block of meshNetworkDao is seen
   * by threads that read it without taking the lock. The twelve DAO fields below follow the same
   * rule for their own accessors.
   */
  private volatile MeshNetworkDao _meshNetworkDao;

  private volatile NetworkKeysDao _networkKeysDao;

  private volatile NetworkKeyDao _networkKeyDao;

  private volatile ApplicationKeysDao _applicationKeysDao;

  private volatile ApplicationKeyDao _applicationKeyDao;

  private volatile ProvisionedMeshNodesDao _provisionedMeshNodesDao;

  private volatile ProvisionedMeshNodeDao _provisionedMeshNodeDao;

  private volatile ProvisionersDao _provisionersDao;

  private volatile ProvisionerDao _provisionerDao;

  private volatile GroupsDao _groupsDao;

  private volatile GroupDao _groupDao;

  private volatile ScenesDao _scenesDao;

  private volatile SceneDao _sceneDao;

  /**
   * Builds the SQLite open helper. The delegate below describes the schema, the callback compares
   * identity hashes, and the factory from the configuration produces the actual helper.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 7 is the schema version this delegate describes. The CREATE statements, the validation
    // tables and the identity hash below all describe that one version, so they must change
    // together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Creates the parent table first. Its TEXT primary key `mesh_uuid` is the column that
        // every child table below references.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_network` (`mesh_uuid` TEXT NOT NULL, `mesh_name` TEXT, `timestamp` INTEGER NOT NULL, `iv_index` INTEGER NOT NULL, `iv_update_state` INTEGER NOT NULL, `last_selected` INTEGER NOT NULL, `sequence_numbers` TEXT NOT NULL, PRIMARY KEY(`mesh_uuid`))");
        // `id` is the autoincrement key, so `index` has no uniqueness rule at the SQL level.
        // `mesh_uuid` is nullable, and SQLite does not check a NULL foreign key, so such a row
        // belongs to no network. With enforcement on, the CASCADE clauses rewrite this column when
        // a network's uuid changes and delete the row when the network is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `network_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, `phase` INTEGER NOT NULL, `security` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // A non-unique index on the foreign key column. It serves per-network lookups and the
        // child scans SQLite runs when a `mesh_network` row is updated or deleted. Each child
        // table gets the same kind of index.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_network_key_mesh_uuid` ON `network_key` (`mesh_uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `application_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, `bound_key_index` INTEGER NOT NULL, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_application_key_mesh_uuid` ON `application_key` (`mesh_uuid`)");
        // Unlike the other child tables, `mesh_uuid` is NOT NULL here, so a provisioner row cannot
        // exist without a network. The primary key is `provisioner_uuid` alone, so one provisioner
        // uuid can be stored for only one network.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `provisioner` (`mesh_uuid` TEXT NOT NULL, `provisioner_uuid` TEXT NOT NULL, `name` TEXT, `allocated_unicast_ranges` TEXT NOT NULL, `allocated_group_ranges` TEXT NOT NULL, `allocated_scene_ranges` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, `provisioner_address` INTEGER, `global_ttl` INTEGER NOT NULL, `last_selected` INTEGER NOT NULL, PRIMARY KEY(`provisioner_uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_provisioner_mesh_uuid` ON `provisioner` (`mesh_uuid`)");
        // Keyed by `uuid` alone. Many columns are nullable INTEGERs, so a NULL there means no
        // value was stored. `netKeys`, `appKeys` and `mElements` are plain TEXT, so SQLite
        // enforces nothing about their inner structure.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nodes` (`timestamp` INTEGER NOT NULL, `name` TEXT, `ttl` INTEGER, `blacklisted` INTEGER NOT NULL, `secureNetworkBeacon` INTEGER, `mesh_uuid` TEXT, `uuid` TEXT NOT NULL, `security` INTEGER NOT NULL, `unicast_address` INTEGER NOT NULL, `configured` INTEGER NOT NULL, `device_key` BLOB, `seq_number` INTEGER NOT NULL, `cid` INTEGER, `pid` INTEGER, `vid` INTEGER, `crpl` INTEGER, `netKeys` TEXT, `appKeys` TEXT, `mElements` TEXT, `networkTransmitCount` INTEGER, `networkIntervalSteps` INTEGER, `relayTransmitCount` INTEGER, `relayIntervalSteps` INTEGER, `friend` INTEGER, `lowPower` INTEGER, `proxy` INTEGER, `relay` INTEGER, PRIMARY KEY(`uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_nodes_mesh_uuid` ON `nodes` (`mesh_uuid`)");
        // Groups use an autoincrement `id`, so nothing in SQL stops two rows from sharing a
        // `group_address` within one network.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `group_address` INTEGER NOT NULL, `group_address_label` TEXT, `parent_address` INTEGER NOT NULL, `parent_address_label` TEXT, `mesh_uuid` TEXT, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_mesh_uuid` ON `groups` (`mesh_uuid`)");
        // The primary key is `number` alone, not combined with `mesh_uuid`. For example, if one
        // network already stores scene number 1, inserting scene 1 for a second network conflicts
        // on the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene` (`mesh_uuid` TEXT, `name` TEXT, `addresses` TEXT, `number` INTEGER NOT NULL, PRIMARY KEY(`number`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_mesh_uuid` ON `scene` (`mesh_uuid`)");
        // Holds the identity hash that RoomOpenHelper compares on open. dropAllTables does not
        // remove it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row, overwritten rather than
        // duplicated if this runs again. The string must equal the first hash passed to
        // RoomOpenHelper after the delegate.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cd798765499c63b7794ffbf5a98fd67a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the seven entity tables but leaves `room_master_table` in place. Registered
        // callbacks are then told a destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `mesh_network`");
        _db.execSQL("DROP TABLE IF EXISTS `network_key`");
        _db.execSQL("DROP TABLE IF EXISTS `application_key`");
        _db.execSQL("DROP TABLE IF EXISTS `provisioner`");
        _db.execSQL("DROP TABLE IF EXISTS `nodes`");
        _db.execSQL("DROP TABLE IF EXISTS `groups`");
        _db.execSQL("DROP TABLE IF EXISTS `scene`");
        // `mCallbacks` is null when no callbacks were registered. Otherwise they are called in
        // list order, by index.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the connection first, so the tracker setup and the callbacks that follow run
        // against the database already recorded as open.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up invalidation tracking on this connection after foreign keys are enabled and
        // before user callbacks get the database.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step. It removes the triggers Room uses to keep FTS content
        // tables in sync, so that migration SQL can alter tables without them firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The Column arguments are the name, the declared type, notNull, the primary key position
        // (1 for the key column, 0 otherwise) and the default value (none here). The map capacity
        // equals the column count, 7.
        final HashMap<String, TableInfo.Column> _columnsMeshNetwork = new HashMap<String, TableInfo.Column>(7);
        _columnsMeshNetwork.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("mesh_name", new TableInfo.Column("mesh_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("iv_index", new TableInfo.Column("iv_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("iv_update_state", new TableInfo.Column("iv_update_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("sequence_numbers", new TableInfo.Column("sequence_numbers", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // mesh_network declares no foreign keys and no indices, so both expected sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshNetwork = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshNetwork = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshNetwork = new TableInfo("mesh_network", _columnsMeshNetwork, _foreignKeysMeshNetwork, _indicesMeshNetwork);
        // Reads the table as it currently exists in the file, including its columns, foreign keys
        // and indices.
        final TableInfo _existingMeshNetwork = TableInfo.read(_db, "mesh_network");
        // Worked case: suppose the file's `mesh_network` lacks `sequence_numbers`. Then the found
        // description has 6 columns against 7 expected, equals fails, and the result carries both
        // descriptions for the error message.
        if (! _infoMeshNetwork.equals(_existingMeshNetwork)) {
          return new RoomOpenHelper.ValidationResult(false, "mesh_network(no.nordicsemi.android.meshprovisioner.MeshNetwork).\n"
                  + " Expected:\n" + _infoMeshNetwork + "\n"
                  + " Found:\n" + _existingMeshNetwork);
        }
        final HashMap<String, TableInfo.Column> _columnsNetworkKey = new HashMap<String, TableInfo.Column>(9);
        _columnsNetworkKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("key", new TableInfo.Column("key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("old_key", new TableInfo.Column("old_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("phase", new TableInfo.Column("phase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("security", new TableInfo.Column("security", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkKey = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. They must mirror the FOREIGN KEY
        // clause in createAllTables.
        _foreignKeysNetworkKey.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesNetworkKey = new HashSet<TableInfo.Index>(1);
        // `false` marks the index as non-unique, matching the plain CREATE INDEX above.
        _indicesNetworkKey.add(new TableInfo.Index("index_network_key_mesh_uuid", false, Arrays.asList("mesh_uuid")));
        final TableInfo _infoNetworkKey = new TableInfo("network_key", _columnsNetworkKey, _foreignKeysNetworkKey, _indicesNetworkKey);
        final TableInfo _existingNetworkKey = TableInfo.read(_db, "network_key");
        if (! _infoNetworkKey.equals(_existingNetworkKey)) {
          return new RoomOpenHelper.ValidationResult(false, "network_key(no.nordicsemi.android.meshprovisioner.NetworkKey).\n"
                  + " Expected:\n" + _infoNetworkKey + "\n"
                  + " Found:\n" + _existingNetworkKey);
        }
        final HashMap<String, TableInfo.Column> _columnsApplicationKey = new HashMap<String, TableInfo.Column>(7);
        _columnsApplicationKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("key", new TableInfo.Column("key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("old_key", new TableInfo.Column("old_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("bound_key_index", new TableInfo.Column("bound_key_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplicationKey = new HashSet<TableInfo.ForeignKey>(1);
        // Same foreign key shape as network_key. A mismatch in either action string fails
        // validation just as a missing column would.
        _foreignKeysApplicationKey.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesApplicationKey = new HashSet<TableInfo.Index>(1);
        _indicesApplicationKey.add(new TableInfo.Index("index_application_key_mesh_uuid", false, Arrays.asList("mesh_uuid")));
        final TableInfo _infoApplicationKey = new TableInfo("application_key", _columnsApplicationKey, _foreignKeysApplicationKey, _indicesApplicationKey);
        final TableInfo _existingApplicationKey = TableInfo.read(_db, "application_key");
        if (! _infoApplicationKey.equals(_existingApplicationKey)) {
          return new RoomOpenHelper.ValidationResult(false, "application_key(no.nordicsemi.android.meshprovisioner.ApplicationKey).\n"
                  + " Expected:\n" + _infoApplicationKey + "\n"
                  + " Found:\n" + _existingApplicationKey);
        }
        final HashMap<String, TableInfo.Column> _columnsProvisioner = new HashMap<String, TableInfo.Column>(10);
        // notNull is true here, matching the NOT NULL on the provisioner's `mesh_uuid`. In the
        // other child tables this flag is false.
        _columnsProvisioner.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Primary key position 1 makes `provisioner_uuid` the sole key column.
        _columnsProvisioner.put("provisioner_uuid", new TableInfo.Column("provisioner_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_unicast_ranges", new TableInfo.Column("allocated_unicast_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_group_ranges", new TableInfo.Column("allocated_group_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_scene_ranges", new TableInfo.Column("allocated_scene_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("sequence_number", new TableInfo.Column("sequence_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // `provisioner_address` is the only nullable INTEGER in this table, so a provisioner row
        // may be stored without an address.
        _columnsProvisioner.put("provisioner_address", new TableInfo.Column("provisioner_address", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("global_ttl", new TableInfo.Column("global_ttl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProvisioner = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysProvisioner.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesProvisioner = new HashSet<TableInfo.Index>(1);
        _indicesProvisioner.add(new TableInfo.Index("index_provisioner_mesh_uuid", false, Arrays.asList("mesh_uuid")));
        final TableInfo _infoProvisioner = new TableInfo("provisioner", _columnsProvisioner, _foreignKeysProvisioner, _indicesProvisioner);
        final TableInfo _existingProvisioner = TableInfo.read(_db, "provisioner");
        if (! _infoProvisioner.equals(_existingProvisioner)) {
          return new RoomOpenHelper.ValidationResult(false, "provisioner(no.nordicsemi.android.meshprovisioner.Provisioner).\n"
                  + " Expected:\n" + _infoProvisioner + "\n"
                  + " Found:\n" + _existingProvisioner);
        }
        // All 27 columns must match the `nodes` CREATE statement one for one. Adding a field means
        // changing both places and the schema version.
        final HashMap<String, TableInfo.Column> _columnsNodes = new HashMap<String, TableInfo.Column>(27);
        _columnsNodes.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("blacklisted", new TableInfo.Column("blacklisted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("secureNetworkBeacon", new TableInfo.Column("secureNetworkBeacon", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // `uuid` carries primary key position 1, matching PRIMARY KEY(`uuid`) in the CREATE
        // statement.
        _columnsNodes.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("security", new TableInfo.Column("security", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("unicast_address", new TableInfo.Column("unicast_address", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("configured", new TableInfo.Column("configured", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("device_key", new TableInfo.Column("device_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("seq_number", new TableInfo.Column("seq_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("cid", new TableInfo.Column("cid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("pid", new TableInfo.Column("pid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("vid", new TableInfo.Column("vid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("crpl", new TableInfo.Column("crpl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("netKeys", new TableInfo.Column("netKeys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("appKeys", new TableInfo.Column("appKeys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("mElements", new TableInfo.Column("mElements", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("networkTransmitCount", new TableInfo.Column("networkTransmitCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("networkIntervalSteps", new TableInfo.Column("networkIntervalSteps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("relayTransmitCount", new TableInfo.Column("relayTransmitCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("relayIntervalSteps", new TableInfo.Column("relayIntervalSteps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("friend", new TableInfo.Column("friend", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("lowPower", new TableInfo.Column("lowPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("proxy", new TableInfo.Column("proxy", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("relay", new TableInfo.Column("relay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNodes = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysNodes.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesNodes = new HashSet<TableInfo.Index>(1);
        _indicesNodes.add(new TableInfo.Index("index_nodes_mesh_uuid", false, Arrays.asList("mesh_uuid")));
        final TableInfo _infoNodes = new TableInfo("nodes", _columnsNodes, _foreignKeysNodes, _indicesNodes);
        final TableInfo _existingNodes = TableInfo.read(_db, "nodes");
        if (! _infoNodes.equals(_existingNodes)) {
          // The message names the entity class mapped to `nodes`, which lives in the transport
          // package rather than beside the other entities.
          return new RoomOpenHelper.ValidationResult(false, "nodes(no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode).\n"
                  + " Expected:\n" + _infoNodes + "\n"
                  + " Found:\n" + _existingNodes);
        }
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(7);
        _columnsGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("group_address", new TableInfo.Column("group_address", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("group_address_label", new TableInfo.Column("group_address_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("parent_address", new TableInfo.Column("parent_address", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("parent_address_label", new TableInfo.Column("parent_address_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysGroups.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(1);
        _indicesGroups.add(new TableInfo.Index("index_groups_mesh_uuid", false, Arrays.asList("mesh_uuid")));
        final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
        final TableInfo _existingGroups = TableInfo.read(_db, "groups");
        if (! _infoGroups.equals(_existingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "groups(no.nordicsemi.android.meshprovisioner.Group).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        // Four columns, with `number` as the only key column and `mesh_uuid` nullable like most
        // child tables.
        final HashMap<String, TableInfo.Column> _columnsScene = new HashMap<String, TableInfo.Column>(4);
        _columnsScene.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("addresses", new TableInfo.Column("addresses", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("number", new TableInfo.Column("number", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScene = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysScene.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesScene = new HashSet<TableInfo.Index>(1);
        _indicesScene.add(new TableInfo.Index("index_scene_mesh_uuid", false, Arrays.asList("mesh_uuid")));
        final TableInfo _infoScene = new TableInfo("scene", _columnsScene, _foreignKeysScene, _indicesScene);
        final TableInfo _existingScene = TableInfo.read(_db, "scene");
        if (! _infoScene.equals(_existingScene)) {
          return new RoomOpenHelper.ValidationResult(false, "scene(no.nordicsemi.android.meshprovisioner.Scene).\n"
                  + " Expected:\n" + _infoScene + "\n"
                  + " Found:\n" + _existingScene);
        }
        // Reached only when all seven tables matched their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cd798765499c63b7794ffbf5a98fd67a", "ef088ef1ad740f788769f1e16d8e3599");
    // The builder takes the context from the configuration. The name and the callback come from
    // this database's configuration and the helper built above.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name).callback(_openCallback);
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views are declared, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tables whose writes notify observers. This list must name every table created above, or
    // changes to a missing table would not reach observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mesh_network","network_key","application_key","provisioner","nodes","groups","scene");
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread, since the deletes, the checkpoint and VACUUM all
    // block.
    super.assertNotMainThread();
    // Obtaining the writable database opens the file, creating or migrating it if needed, before
    // the transaction starts.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven deletes commit together, or none of them do if one throws.
      super.beginTransaction();
      // Postpones foreign key checks until commit, so deleting rows in this order cannot fail
      // partway. SQLite resets this setting when the transaction ends.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // With enforcement on, deleting networks first cascades to child rows that reference them.
      // The explicit deletes that follow then remove whatever remains, including rows with a NULL
      // `mesh_uuid`.
      _db.execSQL("DELETE FROM `mesh_network`");
      _db.execSQL("DELETE FROM `network_key`");
      _db.execSQL("DELETE FROM `application_key`");
      _db.execSQL("DELETE FROM `provisioner`");
      _db.execSQL("DELETE FROM `nodes`");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `scene`");
      // If any delete throws before this line, endTransaction rolls everything back.
      super.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure, so the transaction is always closed before the cleanup
      // below.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log back into the main file. The returned cursor
      // is closed right away because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If clearAllTables was called within an outer
      // transaction, endTransaction only closed the inner level, so the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  MeshNetworkDao meshNetworkDao() {
    if (_meshNetworkDao != null) {
      return _meshNetworkDao;
    } else {
      // Locks on this database. The field is checked again inside because another thread may have
      // created the DAO between the first check and acquiring the lock; without the recheck, two
      // instances could be made.
      synchronized(this) {
        if(_meshNetworkDao == null) {
          // The DAO receives this database and runs its queries and transactions through it.
          _meshNetworkDao = new MeshNetworkDao_MeshNetworkDbSync_Impl(this);
        }
        return _meshNetworkDao;
      }
    }
  }

  @Override
  NetworkKeysDao networkKeysDao() {
    if (_networkKeysDao != null) {
      return _networkKeysDao;
    } else {
      synchronized(this) {
        if(_networkKeysDao == null) {
          _networkKeysDao = new NetworkKeysDao_MeshNetworkDbSync_Impl(this);
        }
        return _networkKeysDao;
      }
    }
  }

  @Override
  NetworkKeyDao networkKeyDao() {
    if (_networkKeyDao != null) {
      return _networkKeyDao;
    } else {
      synchronized(this) {
        if(_networkKeyDao == null) {
          _networkKeyDao = new NetworkKeyDao_MeshNetworkDbSync_Impl(this);
        }
        return _networkKeyDao;
      }
    }
  }

  @Override
  ApplicationKeysDao applicationKeysDao() {
    if (_applicationKeysDao != null) {
      return _applicationKeysDao;
    } else {
      synchronized(this) {
        if(_applicationKeysDao == null) {
          _applicationKeysDao = new ApplicationKeysDao_MeshNetworkDbSync_Impl(this);
        }
        return _applicationKeysDao;
      }
    }
  }

  @Override
  ApplicationKeyDao applicationKeyDao() {
    if (_applicationKeyDao != null) {
      return _applicationKeyDao;
    } else {
      synchronized(this) {
        if(_applicationKeyDao == null) {
          _applicationKeyDao = new ApplicationKeyDao_MeshNetworkDbSync_Impl(this);
        }
        return _applicationKeyDao;
      }
    }
  }

  @Override
  ProvisionedMeshNodesDao provisionedMeshNodesDao() {
    if (_provisionedMeshNodesDao != null) {
      return _provisionedMeshNodesDao;
    } else {
      synchronized(this) {
        if(_provisionedMeshNodesDao == null) {
          _provisionedMeshNodesDao = new ProvisionedMeshNodesDao_MeshNetworkDbSync_Impl(this);
        }
        return _provisionedMeshNodesDao;
      }
    }
  }

  @Override
  ProvisionedMeshNodeDao provisionedMeshNodeDao() {
    if (_provisionedMeshNodeDao != null) {
      return _provisionedMeshNodeDao;
    } else {
      synchronized(this) {
        if(_provisionedMeshNodeDao == null) {
          _provisionedMeshNodeDao = new ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl(this);
        }
        return _provisionedMeshNodeDao;
      }
    }
  }

  @Override
  ProvisionersDao provisionersDao() {
    if (_provisionersDao != null) {
      return _provisionersDao;
    } else {
      synchronized(this) {
        if(_provisionersDao == null) {
          _provisionersDao = new ProvisionersDao_MeshNetworkDbSync_Impl(this);
        }
        return _provisionersDao;
      }
    }
  }

  @Override
  ProvisionerDao provisionerDao() {
    if (_provisionerDao != null) {
      return _provisionerDao;
    } else {
      synchronized(this) {
        if(_provisionerDao == null) {
          _provisionerDao = new ProvisionerDao_MeshNetworkDbSync_Impl(this);
        }
        return _provisionerDao;
      }
    }
  }

  @Override
  GroupsDao groupsDao() {
    if (_groupsDao != null) {
      return _groupsDao;
    } else {
      synchronized(this) {
        if(_groupsDao == null) {
          _groupsDao = new GroupsDao_MeshNetworkDbSync_Impl(this);
        }
        return _groupsDao;
      }
    }
  }

  @Override
  GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_MeshNetworkDbSync_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  ScenesDao scenesDao() {
    if (_scenesDao != null) {
      return _scenesDao;
    } else {
      synchronized(this) {
        if(_scenesDao == null) {
          _scenesDao = new ScenesDao_MeshNetworkDbSync_Impl(this);
        }
        return _scenesDao;
      }
    }
  }

  @Override
  SceneDao sceneDao() {
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_MeshNetworkDbSync_Impl(this);
        }
        return _sceneDao;
      }
    }
  }
}
