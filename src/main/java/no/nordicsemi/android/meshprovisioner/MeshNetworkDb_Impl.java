/*
 * Builds the Room-backed SQLite store for mesh networks. It supplies the open helper whose
 * callback creates, drops, opens and checks seven tables, registers those tables for change
 * tracking, wipes them on request, and hands out one lazily built DAO per accessor. On a new file
 * the callback runs createAllTables and then onCreate; after migrations it checks the file with
 * onValidateSchema; on every open it finishes with onOpen. Every child table points at
 * mesh_network through mesh_uuid with cascading updates and deletes. Those cascades only take
 * effect because onOpen turns on foreign key enforcement for the connection. Each DAO receives
 * this instance and works through its open helper.
 */
package no.nordicsemi.android.meshprovisioner;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import no.nordicsemi.android.meshprovisioner.data.ApplicationKeyDao;
import no.nordicsemi.android.meshprovisioner.data.ApplicationKeyDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.ApplicationKeysDao;
import no.nordicsemi.android.meshprovisioner.data.ApplicationKeysDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.GroupDao;
import no.nordicsemi.android.meshprovisioner.data.GroupDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.GroupsDao;
import no.nordicsemi.android.meshprovisioner.data.GroupsDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.MeshNetworkDao;
import no.nordicsemi.android.meshprovisioner.data.MeshNetworkDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeyDao;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeyDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeysDao;
import no.nordicsemi.android.meshprovisioner.data.NetworkKeysDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodeDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodeDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodesDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionedMeshNodesDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionerDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionerDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.ProvisionersDao;
import no.nordicsemi.android.meshprovisioner.data.ProvisionersDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.SceneDao;
import no.nordicsemi.android.meshprovisioner.data.SceneDao_MeshNetworkDb_Impl;
import no.nordicsemi.android.meshprovisioner.data.ScenesDao;
import no.nordicsemi.android.meshprovisioner.data.ScenesDao_MeshNetworkDb_Impl;

/**
 * Room instantiates this subclass of MeshNetworkDb; besides the cached DAOs it holds no state of
 * its own and relies on the base class for mCallbacks, mDatabase and transaction handling.
 */
@SuppressWarnings("all")
public final class MeshNetworkDb_Impl extends MeshNetworkDb {
  /**
   * Each DAO field is volatile so that the unlocked read in its accessor sees a fully built
   * object; the field stays null until the accessor is first called and then never changes for the
   * life of this instance.
   */
  private volatile MeshNetworkDao _meshNetworkDao;

  private volatile NetworkKeysDao _networkKeysDao;

  private volatile NetworkKeyDao _networkKeyDao;

  private volatile ApplicationKeysDao _applicationKeysDao;

  private volatile ApplicationKeyDao _applicationKeyDao;

  private volatile ProvisionersDao _provisionersDao;

  private volatile ProvisionerDao _provisionerDao;

  private volatile ProvisionedMeshNodesDao _provisionedMeshNodesDao;

  private volatile ProvisionedMeshNodeDao _provisionedMeshNodeDao;

  private volatile GroupsDao _groupsDao;

  private volatile GroupDao _groupDao;

  private volatile ScenesDao _scenesDao;

  /**
   * This is the last of thirteen cached DAO fields; each one pairs with exactly one accessor
   * method further down.
   */
  private volatile SceneDao _sceneDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 7 is the schema version Room compares with the version stored in the file, so an older file
    // goes through the configured migrations first. The two hash strings passed after the delegate
    // are compared with the identity stored in room_master_table, so the first must stay equal to
    // the literal written by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // mesh_network is the parent table: mesh_uuid is its primary key and the target of every
        // foreign key below, so renaming a network's uuid cascades into all child rows. timestamp,
        // iv_index, iv_update_state, last_selected and sequence_numbers are all NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_network` (`mesh_uuid` TEXT NOT NULL, `mesh_name` TEXT, `timestamp` INTEGER NOT NULL, `iv_index` INTEGER NOT NULL, `iv_update_state` INTEGER NOT NULL, `last_selected` INTEGER NOT NULL, `sequence_numbers` TEXT NOT NULL, PRIMARY KEY(`mesh_uuid`))");
        // The autoincrement id, not index, is the row key, so the same key index may appear in
        // several rows. mesh_uuid is nullable here, so a key row may exist without any network.
        // key and old_key are raw BLOBs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `network_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, `phase` INTEGER NOT NULL, `security` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Indexing mesh_uuid lets per-network queries and cascading deletes from mesh_network find
        // child rows without scanning the whole table. The index name must match the one expected
        // in onValidateSchema, or validation fails.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_network_key_mesh_uuid` ON `network_key` (`mesh_uuid`)");
        // Same layout as network_key, with bound_key_index NOT NULL in place of phase, security
        // and timestamp.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `application_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, `bound_key_index` INTEGER NOT NULL, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_application_key_mesh_uuid` ON `application_key` (`mesh_uuid`)");
        // Unlike the other child tables, mesh_uuid is NOT NULL here, so with foreign keys on every
        // provisioner row must belong to an existing network. The primary key is provisioner_uuid
        // alone. The three allocated range columns are stored as NOT NULL text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `provisioner` (`mesh_uuid` TEXT NOT NULL, `provisioner_uuid` TEXT NOT NULL, `name` TEXT, `allocated_unicast_ranges` TEXT NOT NULL, `allocated_group_ranges` TEXT NOT NULL, `allocated_scene_ranges` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, `provisioner_address` INTEGER, `global_ttl` INTEGER NOT NULL, `last_selected` INTEGER NOT NULL, PRIMARY KEY(`provisioner_uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_provisioner_mesh_uuid` ON `provisioner` (`mesh_uuid`)");
        // nodes uses the node uuid alone as its primary key. Most feature and transmit columns are
        // nullable INTEGERs, so an absent value is stored as NULL rather than zero. netKeys,
        // appKeys and mElements are kept as text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nodes` (`timestamp` INTEGER NOT NULL, `name` TEXT, `ttl` INTEGER, `blacklisted` INTEGER NOT NULL, `secureNetworkBeacon` INTEGER, `mesh_uuid` TEXT, `uuid` TEXT NOT NULL, `security` INTEGER NOT NULL, `unicast_address` INTEGER NOT NULL, `configured` INTEGER NOT NULL, `device_key` BLOB, `seq_number` INTEGER NOT NULL, `cid` INTEGER, `pid` INTEGER, `vid` INTEGER, `crpl` INTEGER, `netKeys` TEXT, `appKeys` TEXT, `mElements` TEXT, `networkTransmitCount` INTEGER, `networkIntervalSteps` INTEGER, `relayTransmitCount` INTEGER, `relayIntervalSteps` INTEGER, `friend` INTEGER, `lowPower` INTEGER, `proxy` INTEGER, `relay` INTEGER, PRIMARY KEY(`uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_nodes_mesh_uuid` ON `nodes` (`mesh_uuid`)");
        // group_address has no uniqueness constraint in the schema; only the autoincrement id is
        // unique.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `group_address` INTEGER NOT NULL, `group_address_label` TEXT, `parent_address` INTEGER NOT NULL, `parent_address_label` TEXT, `mesh_uuid` TEXT, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_mesh_uuid` ON `groups` (`mesh_uuid`)");
        // scene is keyed by number alone, not by number and mesh_uuid, so a given scene number can
        // be held by only one row across all networks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene` (`mesh_uuid` TEXT, `name` TEXT, `addresses` TEXT, `number` INTEGER NOT NULL, PRIMARY KEY(`number`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_mesh_uuid` ON `scene` (`mesh_uuid`)");
        // room_master_table keeps a single row, fixed id 42, holding the identity hash. INSERT OR
        // REPLACE overwrites that row if createAllTables runs again on a file that already has it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cd798765499c63b7794ffbf5a98fd67a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room resets the file instead of migrating it. room_master_table is not dropped
        // here. The callbacks are told about the destructive migration only after all seven tables
        // are gone.
        _db.execSQL("DROP TABLE IF EXISTS `mesh_network`");
        _db.execSQL("DROP TABLE IF EXISTS `network_key`");
        _db.execSQL("DROP TABLE IF EXISTS `application_key`");
        _db.execSQL("DROP TABLE IF EXISTS `provisioner`");
        _db.execSQL("DROP TABLE IF EXISTS `nodes`");
        _db.execSQL("DROP TABLE IF EXISTS `groups`");
        _db.execSQL("DROP TABLE IF EXISTS `scene`");
        // mCallbacks is null when the builder registered no callbacks. The indexed loop calls them
        // in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Fires only for a new file, after createAllTables, so callbacks can insert seed rows into
        // tables that already exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored in the base class before anything else, so later
        // base-class calls made during this open can reach it.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking for the tables listed in createInvalidationTracker. This runs
        // before user onOpen callbacks, so queries they start are already observed.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step so that migration SQL can change tables without stale FTS
        // sync triggers getting in the way.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing runs after migrations here; the schema check happens separately in
      // onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table gets an expected TableInfo built from column, foreign key and index
        // descriptions, which is compared with what TableInfo.read finds in the file. The first
        // mismatch returns a failing result listing both, so tables after it are not checked.
        // Column arguments are name, type affinity, notNull, position in the primary key (0 means
        // not in it), default value and origin.
        final HashMap<String, TableInfo.Column> _columnsMeshNetwork = new HashMap<String, TableInfo.Column>(7);
        // Worked case: mesh_uuid is TEXT, notNull true, primary key position 1, matching
        // `mesh_uuid TEXT NOT NULL` plus `PRIMARY KEY(mesh_uuid)` in createAllTables. mesh_name on
        // the next line is notNull false with position 0 because it is a plain nullable column.
        _columnsMeshNetwork.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("mesh_name", new TableInfo.Column("mesh_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("iv_index", new TableInfo.Column("iv_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("iv_update_state", new TableInfo.Column("iv_update_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("sequence_numbers", new TableInfo.Column("sequence_numbers", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty with capacity 0 because the mesh_network CREATE statement declares
        // no foreign key and no index.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshNetwork = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshNetwork = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshNetwork = new TableInfo("mesh_network", _columnsMeshNetwork, _foreignKeysMeshNetwork, _indicesMeshNetwork);
        // Reads the live schema of the opened file; equals then compares name, columns, foreign
        // keys and indices against the expectation built above.
        final TableInfo _existingMeshNetwork = TableInfo.read(_db, "mesh_network");
        if (! _infoMeshNetwork.equals(_existingMeshNetwork)) {
          return new RoomOpenHelper.ValidationResult(false, "mesh_network(no.nordicsemi.android.meshprovisioner.MeshNetwork).\n"
                  + " Expected:\n" + _infoMeshNetwork + "\n"
                  + " Found:\n" + _existingMeshNetwork);
        }
        final HashMap<String, TableInfo.Column> _columnsNetworkKey = new HashMap<String, TableInfo.Column>(9);
        // The comparison covers name, affinity, nullability and key position, so the id column is
        // described only as INTEGER, notNull, primary key position 1.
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
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns, matching network_key.mesh_uuid to
        // mesh_network.mesh_uuid with CASCADE both ways.
        _foreignKeysNetworkKey.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesNetworkKey = new HashSet<TableInfo.Index>(1);
        // The index is non-unique (false) over mesh_uuid, and its name must equal the CREATE INDEX
        // name used in createAllTables.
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
        // bound_key_index is notNull true, matching its `INTEGER NOT NULL` declaration, while the
        // key BLOBs above are nullable.
        _columnsApplicationKey.put("bound_key_index", new TableInfo.Column("bound_key_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplicationKey = new HashSet<TableInfo.ForeignKey>(1);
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
        // Contrast with network_key: here mesh_uuid is notNull true, reflecting the NOT NULL in
        // the provisioner CREATE statement, and provisioner_uuid on the next line carries primary
        // key position 1.
        _columnsProvisioner.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("provisioner_uuid", new TableInfo.Column("provisioner_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_unicast_ranges", new TableInfo.Column("allocated_unicast_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_group_ranges", new TableInfo.Column("allocated_group_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_scene_ranges", new TableInfo.Column("allocated_scene_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("sequence_number", new TableInfo.Column("sequence_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // provisioner_address is the only nullable INTEGER in this table, so a provisioner row may
        // have no address.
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
        // The capacity 27 equals the number of columns put below.
        final HashMap<String, TableInfo.Column> _columnsNodes = new HashMap<String, TableInfo.Column>(27);
        _columnsNodes.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("blacklisted", new TableInfo.Column("blacklisted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("secureNetworkBeacon", new TableInfo.Column("secureNetworkBeacon", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // uuid is the seventh column yet has primary key position 1, because the position counts
        // order within the primary key, not within the table.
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
          // The message names the table and its entity class so a failure shows which mapping
          // disagrees with the file.
          return new RoomOpenHelper.ValidationResult(false, "nodes(no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode).\n"
                  + " Expected:\n" + _infoNodes + "\n"
                  + " Found:\n" + _existingNodes);
        }
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(7);
        // groups, like the two key tables, relies on an autoincrement id as its only unique
        // column.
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
        final HashMap<String, TableInfo.Column> _columnsScene = new HashMap<String, TableInfo.Column>(4);
        _columnsScene.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("addresses", new TableInfo.Column("addresses", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // number is notNull true with primary key position 1; it is the sole key column of scene.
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
        // Reached only when all seven tables matched their expectations.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cd798765499c63b7794ffbf5a98fd67a", "ef088ef1ad740f788769f1e16d8e3599");
    // The helper is configured with the context and database name from the builder's
    // configuration, and with the RoomOpenHelper callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen by the builder creates the helper. The callback above runs later, when
    // the database is first opened through it, not during this call.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty. Only the seven names
    // listed are tracked, and each must match a table name exactly, or observers of that table
    // would never be notified.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mesh_network","network_key","application_key","provisioner","nodes","groups","scene");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread unless the builder allowed main-thread queries, since the
    // deletes and VACUUM below can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring foreign key checks until commit means the order of the deletes cannot trip a
      // constraint partway through. With cascades on, deleting mesh_network rows already removes
      // the child rows that reference them. The later deletes also clear child rows whose
      // mesh_uuid is null.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `mesh_network`");
      _db.execSQL("DELETE FROM `network_key`");
      _db.execSQL("DELETE FROM `application_key`");
      _db.execSQL("DELETE FROM `provisioner`");
      _db.execSQL("DELETE FROM `nodes`");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `scene`");
      // The transaction is marked successful only after all seven deletes have run; if any of them
      // throws, endTransaction in the finally block rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer transaction open.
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
      // All accessors lock on this, so first-time creation of different DAOs is serialized. Once a
      // field is set, its accessor never takes the lock again.
      synchronized(this) {
        if(_meshNetworkDao == null) {
          _meshNetworkDao = new MeshNetworkDao_MeshNetworkDb_Impl(this);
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
          _networkKeysDao = new NetworkKeysDao_MeshNetworkDb_Impl(this);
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
          _networkKeyDao = new NetworkKeyDao_MeshNetworkDb_Impl(this);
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
          _applicationKeysDao = new ApplicationKeysDao_MeshNetworkDb_Impl(this);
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
          _applicationKeyDao = new ApplicationKeyDao_MeshNetworkDb_Impl(this);
        }
        return _applicationKeyDao;
      }
    }
  }

  /**
   * ProvisionersDao and ProvisionerDao are separate objects with separate cached fields, so
   * building one does not build the other.
   */
  @Override
  ProvisionersDao provisionersDao() {
    if (_provisionersDao != null) {
      return _provisionersDao;
    } else {
      synchronized(this) {
        if(_provisionersDao == null) {
          _provisionersDao = new ProvisionersDao_MeshNetworkDb_Impl(this);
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
          _provisionerDao = new ProvisionerDao_MeshNetworkDb_Impl(this);
        }
        return _provisionerDao;
      }
    }
  }

  /**
   * As with the other paired accessors, the plural and singular node DAOs are created and cached
   * independently of each other.
   */
  @Override
  ProvisionedMeshNodesDao provisionedMeshNodesDao() {
    if (_provisionedMeshNodesDao != null) {
      return _provisionedMeshNodesDao;
    } else {
      synchronized(this) {
        if(_provisionedMeshNodesDao == null) {
          _provisionedMeshNodesDao = new ProvisionedMeshNodesDao_MeshNetworkDb_Impl(this);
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
          _provisionedMeshNodeDao = new ProvisionedMeshNodeDao_MeshNetworkDb_Impl(this);
        }
        return _provisionedMeshNodeDao;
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
          _groupsDao = new GroupsDao_MeshNetworkDb_Impl(this);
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
          _groupDao = new GroupDao_MeshNetworkDb_Impl(this);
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
          _scenesDao = new ScenesDao_MeshNetworkDb_Impl(this);
        }
        return _scenesDao;
      }
    }
  }

  @Override
  SceneDao sceneDao() {
    // Like every accessor above, this one returns the same instance on every call for the lifetime
    // of this database object.
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_MeshNetworkDb_Impl(this);
        }
        return _sceneDao;
      }
    }
  }
}
