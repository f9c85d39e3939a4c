/*
 * Defines the SQLite schema of three tables chained parent to child: each Folders row's owner_id
 * points at an Experiments _id, and each Branches row's owner_id points at a Folders _id, with ON
 * DELETE CASCADE on both links. It also supplies the open helper, invalidation tracker and
 * data-access objects that the History base class works through. On first creation createAllTables
 * builds the tables, indices and identity row. On every open onOpen turns on foreign keys and
 * starts change tracking. validateMigration compares the live schema with the expected one and
 * throws on any difference. The three DAOs are built lazily, at most once per instance, and
 * clearAllTables empties every table child-first and then reclaims file space.
 */
package fourier.milabx.data.persistence.database;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import fourier.milabx.data.persistence.dao.BranchDao;
import fourier.milabx.data.persistence.dao.BranchDao_Impl;
import fourier.milabx.data.persistence.dao.ExperimentDao;
import fourier.milabx.data.persistence.dao.ExperimentDao_Impl;
import fourier.milabx.data.persistence.dao.FolderDao;
import fourier.milabx.data.persistence.dao.FolderDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Fills in the hooks of the History base class (mCallbacks, mDatabase and the transaction helpers
 * come from there) with this schema and the three concrete DAO classes.
 */
@SuppressWarnings("unchecked")
public class History_Impl extends History {
    /**
     * Cached DAO, null until the first getExperimentDao call; volatile so the unlocked null check
     * in that getter never sees a half-built object published by another thread.
     */
    private volatile ExperimentDao _experimentDao;

    /**
     * Lazily created by getFolderDao under the same double-checked rule as _experimentDao.
     */
    private volatile FolderDao _folderDao;

    /**
     * Lazily created by getBranchDao under the same double-checked rule as _experimentDao.
     */
    private volatile BranchDao _branchDao;

    /**
     * Builds, but does not open, the helper: the schema hooks below only run when the helper first
     * opens the database file.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built for schema version 1. The trailing hash must stay identical to the
        // one written into room_master_table in createAllTables, because RoomOpenHelper compares
        // the two on open to detect a schema that differs from this code.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Root table of the hierarchy. AUTOINCREMENT keeps SQLite from reusing the _id of
                // a deleted row, so a stale owner_id can never match a new experiment. The CREATE
                // INDEX statements below lack IF NOT EXISTS, so this method expects an empty
                // database.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Experiments` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `nick` TEXT, `filepath` TEXT)");
                // This duplicates the primary key's own uniqueness but must still exist, since
                // validateMigration expects an index of exactly this name.
                _db.execSQL("CREATE UNIQUE INDEX `index_Experiments__id` ON `Experiments` (`_id`)");
                _db.execSQL("CREATE  INDEX `index_Experiments_nick` ON `Experiments` (`nick`)");
                _db.execSQL("CREATE  INDEX `index_Experiments_filepath` ON `Experiments` (`filepath`)");
                // Child table of Experiments. Once foreign keys are on, owner_id must name an
                // existing experiment, and deleting that experiment deletes its folders. The
                // column `index` has to stay backquoted because INDEX is a SQL keyword.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Folders` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner_id` INTEGER NOT NULL, `index` INTEGER NOT NULL, `nick` TEXT, `duration` REAL NOT NULL, `sample_rate` INTEGER NOT NULL, `sample_type` INTEGER NOT NULL, `has_video` INTEGER NOT NULL, `prediction_on` INTEGER NOT NULL, `x_axis_plot_label` TEXT, `x_axis_plot_unit` TEXT, `notes` TEXT, `sampling_rate_unit` INTEGER NOT NULL, FOREIGN KEY(`owner_id`) REFERENCES `Experiments`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE UNIQUE INDEX `index_Folders__id` ON `Folders` (`_id`)");
                // Every non-key column gets its own single-column index. Each name here has to
                // match an entry in _indicesFolders, or validateMigration rejects the schema.
                _db.execSQL("CREATE  INDEX `index_Folders_owner_id` ON `Folders` (`owner_id`)");
                _db.execSQL("CREATE  INDEX `index_Folders_index` ON `Folders` (`index`)");
                _db.execSQL("CREATE  INDEX `index_Folders_duration` ON `Folders` (`duration`)");
                _db.execSQL("CREATE  INDEX `index_Folders_sample_rate` ON `Folders` (`sample_rate`)");
                _db.execSQL("CREATE  INDEX `index_Folders_sample_type` ON `Folders` (`sample_type`)");
                _db.execSQL("CREATE  INDEX `index_Folders_has_video` ON `Folders` (`has_video`)");
                _db.execSQL("CREATE  INDEX `index_Folders_prediction_on` ON `Folders` (`prediction_on`)");
                _db.execSQL("CREATE  INDEX `index_Folders_x_axis_plot_label` ON `Folders` (`x_axis_plot_label`)");
                _db.execSQL("CREATE  INDEX `index_Folders_x_axis_plot_unit` ON `Folders` (`x_axis_plot_unit`)");
                _db.execSQL("CREATE  INDEX `index_Folders_notes` ON `Folders` (`notes`)");
                _db.execSQL("CREATE  INDEX `index_Folders_sampling_rate_unit` ON `Folders` (`sampling_rate_unit`)");
                // Grandchild level: deleting a folder removes its branches. For example, deleting
                // experiment 5 cascades to the folders with owner_id 5 and from there to every
                // branch whose owner_id is one of those folder ids.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Branches` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner_id` INTEGER NOT NULL, `labmate_id` INTEGER NOT NULL, `measurement` INTEGER NOT NULL, `view` INTEGER NOT NULL, `channel` INTEGER NOT NULL, `name` TEXT, `nick` TEXT, `color` INTEGER NOT NULL, `base_unit_prefix` REAL NOT NULL, `base_unit_prefix_value` REAL NOT NULL, `default_unit_prefix` INTEGER NOT NULL, `default_unit_prefix_value` REAL NOT NULL, `branch_unit` TEXT, `data_origen` INTEGER NOT NULL, `global_id` INTEGER NOT NULL, `legend_reccord_enabled` INTEGER NOT NULL, `branch_rate` INTEGER NOT NULL, `prediction_points` TEXT, FOREIGN KEY(`owner_id`) REFERENCES `Folders`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE UNIQUE INDEX `index_Branches__id` ON `Branches` (`_id`)");
                _db.execSQL("CREATE  INDEX `index_Branches_owner_id` ON `Branches` (`owner_id`)");
                _db.execSQL("CREATE  INDEX `index_Branches_labmate_id` ON `Branches` (`labmate_id`)");
                _db.execSQL("CREATE  INDEX `index_Branches_measurement` ON `Branches` (`measurement`)");
                _db.execSQL("CREATE  INDEX `index_Branches_view` ON `Branches` (`view`)");
                _db.execSQL("CREATE  INDEX `index_Branches_channel` ON `Branches` (`channel`)");
                _db.execSQL("CREATE  INDEX `index_Branches_name` ON `Branches` (`name`)");
                _db.execSQL("CREATE  INDEX `index_Branches_nick` ON `Branches` (`nick`)");
                _db.execSQL("CREATE  INDEX `index_Branches_color` ON `Branches` (`color`)");
                _db.execSQL("CREATE  INDEX `index_Branches_base_unit_prefix` ON `Branches` (`base_unit_prefix`)");
                _db.execSQL("CREATE  INDEX `index_Branches_base_unit_prefix_value` ON `Branches` (`base_unit_prefix_value`)");
                _db.execSQL("CREATE  INDEX `index_Branches_default_unit_prefix` ON `Branches` (`default_unit_prefix`)");
                _db.execSQL("CREATE  INDEX `index_Branches_default_unit_prefix_value` ON `Branches` (`default_unit_prefix_value`)");
                _db.execSQL("CREATE  INDEX `index_Branches_branch_unit` ON `Branches` (`branch_unit`)");
                _db.execSQL("CREATE  INDEX `index_Branches_data_origen` ON `Branches` (`data_origen`)");
                _db.execSQL("CREATE  INDEX `index_Branches_global_id` ON `Branches` (`global_id`)");
                _db.execSQL("CREATE  INDEX `index_Branches_legend_reccord_enabled` ON `Branches` (`legend_reccord_enabled`)");
                _db.execSQL("CREATE  INDEX `index_Branches_branch_rate` ON `Branches` (`branch_rate`)");
                _db.execSQL("CREATE  INDEX `index_Branches_prediction_points` ON `Branches` (`prediction_points`)");
                // This bookkeeping table is not one of the entity tables, so dropAllTables leaves
                // it and clearAllTables never empties it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps a single identity row, so a repeated write
                // overwrites the stored hash instead of adding a second one.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"452d11b4c729eb7b93e5585fa15be667\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the three entity tables are dropped; SQLite removes their indices together
                // with them.
                _db.execSQL("DROP TABLE IF EXISTS `Experiments`");
                _db.execSQL("DROP TABLE IF EXISTS `Folders`");
                _db.execSQL("DROP TABLE IF EXISTS `Branches`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Registered callbacks hear about creation only after all tables exist. mCallbacks
                // is null when none were registered, hence the guard.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Hands the live connection to the base class before anything else runs, so later
                // steps and callbacks can reach it.
                mDatabase = _db;
                // SQLite keeps foreign-key enforcement off per connection by default and does not
                // persist this setting, so it must run on every open. Without it the owner_id
                // references and the CASCADE deletes would be ignored.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up the change tracking behind the InvalidationTracker from
                // createInvalidationTracker. It runs before user callbacks so they open an already
                // tracked database.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Builds the expected TableInfo of each table from its columns, foreign keys and
            // indices, reads the actual one with TableInfo.read, and compares the two with equals.
            // The check runs Experiments, then Folders, then Branches, and the first mismatch
            // throws IllegalStateException with both dumps, so the database is never used with a
            // schema the DAOs don't expect.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsExperiments = new HashMap<String, TableInfo.Column>(4);
                // Column arguments are name, declared type, not-null flag and primary-key
                // position: 1 for _id because it is the only key column, 0 for every other column.
                _columnsExperiments.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                // Nullable TEXT columns pass false, matching the missing NOT NULL in
                // createAllTables; adding NOT NULL there without changing this flag would fail
                // validation.
                _columnsExperiments.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsExperiments.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
                _columnsExperiments.put("filepath", new TableInfo.Column("filepath", "TEXT", false, 0));
                // Experiments declares no foreign keys, so any foreign key found on the live table
                // makes the comparison fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysExperiments = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesExperiments = new HashSet<TableInfo.Index>(3);
                _indicesExperiments.add(new TableInfo.Index("index_Experiments__id", true, Arrays.asList("_id")));
                _indicesExperiments.add(new TableInfo.Index("index_Experiments_nick", false, Arrays.asList("nick")));
                _indicesExperiments.add(new TableInfo.Index("index_Experiments_filepath", false, Arrays.asList("filepath")));
                final TableInfo _infoExperiments = new TableInfo("Experiments", _columnsExperiments, _foreignKeysExperiments, _indicesExperiments);
                final TableInfo _existingExperiments = TableInfo.read(_db, "Experiments");
                if (! _infoExperiments.equals(_existingExperiments)) {
                    throw new IllegalStateException("Migration didn't properly handle Experiments(fourier.milabx.data.persistence.entity.Experiment).\n"
                            + " Expected:\n" + _infoExperiments + "\n"
                            + " Found:\n" + _existingExperiments);
                }
                // The map holds the 13 Folders columns; each type and not-null flag must mirror
                // the CREATE TABLE statement above.
                final HashMap<String, TableInfo.Column> _columnsFolders = new HashMap<String, TableInfo.Column>(13);
                _columnsFolders.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                _columnsFolders.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0));
                _columnsFolders.put("index", new TableInfo.Column("index", "INTEGER", true, 0));
                _columnsFolders.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
                _columnsFolders.put("duration", new TableInfo.Column("duration", "REAL", true, 0));
                _columnsFolders.put("sample_rate", new TableInfo.Column("sample_rate", "INTEGER", true, 0));
                _columnsFolders.put("sample_type", new TableInfo.Column("sample_type", "INTEGER", true, 0));
                _columnsFolders.put("has_video", new TableInfo.Column("has_video", "INTEGER", true, 0));
                _columnsFolders.put("prediction_on", new TableInfo.Column("prediction_on", "INTEGER", true, 0));
                _columnsFolders.put("x_axis_plot_label", new TableInfo.Column("x_axis_plot_label", "TEXT", false, 0));
                _columnsFolders.put("x_axis_plot_unit", new TableInfo.Column("x_axis_plot_unit", "TEXT", false, 0));
                _columnsFolders.put("notes", new TableInfo.Column("notes", "TEXT", false, 0));
                _columnsFolders.put("sampling_rate_unit", new TableInfo.Column("sampling_rate_unit", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFolders = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments are the referenced table, the ON DELETE action, the ON UPDATE
                // action, the local columns and the referenced columns. They must mirror the
                // FOREIGN KEY clause of Folders exactly.
                _foreignKeysFolders.add(new TableInfo.ForeignKey("Experiments", "CASCADE", "NO ACTION", Arrays.asList("owner_id"), Arrays.asList("_id")));
                // The twelve indices checked here are all the Folders indices that createAllTables
                // builds.
                final HashSet<TableInfo.Index> _indicesFolders = new HashSet<TableInfo.Index>(12);
                _indicesFolders.add(new TableInfo.Index("index_Folders__id", true, Arrays.asList("_id")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_owner_id", false, Arrays.asList("owner_id")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_index", false, Arrays.asList("index")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_duration", false, Arrays.asList("duration")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_sample_rate", false, Arrays.asList("sample_rate")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_sample_type", false, Arrays.asList("sample_type")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_has_video", false, Arrays.asList("has_video")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_prediction_on", false, Arrays.asList("prediction_on")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_x_axis_plot_label", false, Arrays.asList("x_axis_plot_label")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_x_axis_plot_unit", false, Arrays.asList("x_axis_plot_unit")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_notes", false, Arrays.asList("notes")));
                _indicesFolders.add(new TableInfo.Index("index_Folders_sampling_rate_unit", false, Arrays.asList("sampling_rate_unit")));
                final TableInfo _infoFolders = new TableInfo("Folders", _columnsFolders, _foreignKeysFolders, _indicesFolders);
                final TableInfo _existingFolders = TableInfo.read(_db, "Folders");
                if (! _infoFolders.equals(_existingFolders)) {
                    throw new IllegalStateException("Migration didn't properly handle Folders(fourier.milabx.data.persistence.entity.Folder).\n"
                            + " Expected:\n" + _infoFolders + "\n"
                            + " Found:\n" + _existingFolders);
                }
                // The map holds the 19 Branches columns. The REAL type of base_unit_prefix here
                // and in the CREATE statement must change together.
                final HashMap<String, TableInfo.Column> _columnsBranches = new HashMap<String, TableInfo.Column>(19);
                _columnsBranches.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                _columnsBranches.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0));
                _columnsBranches.put("labmate_id", new TableInfo.Column("labmate_id", "INTEGER", true, 0));
                _columnsBranches.put("measurement", new TableInfo.Column("measurement", "INTEGER", true, 0));
                _columnsBranches.put("view", new TableInfo.Column("view", "INTEGER", true, 0));
                _columnsBranches.put("channel", new TableInfo.Column("channel", "INTEGER", true, 0));
                _columnsBranches.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsBranches.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
                _columnsBranches.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
                _columnsBranches.put("base_unit_prefix", new TableInfo.Column("base_unit_prefix", "REAL", true, 0));
                _columnsBranches.put("base_unit_prefix_value", new TableInfo.Column("base_unit_prefix_value", "REAL", true, 0));
                _columnsBranches.put("default_unit_prefix", new TableInfo.Column("default_unit_prefix", "INTEGER", true, 0));
                _columnsBranches.put("default_unit_prefix_value", new TableInfo.Column("default_unit_prefix_value", "REAL", true, 0));
                _columnsBranches.put("branch_unit", new TableInfo.Column("branch_unit", "TEXT", false, 0));
                _columnsBranches.put("data_origen", new TableInfo.Column("data_origen", "INTEGER", true, 0));
                _columnsBranches.put("global_id", new TableInfo.Column("global_id", "INTEGER", true, 0));
                _columnsBranches.put("legend_reccord_enabled", new TableInfo.Column("legend_reccord_enabled", "INTEGER", true, 0));
                _columnsBranches.put("branch_rate", new TableInfo.Column("branch_rate", "INTEGER", true, 0));
                _columnsBranches.put("prediction_points", new TableInfo.Column("prediction_points", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBranches = new HashSet<TableInfo.ForeignKey>(1);
                // This mirrors the Branches-to-Folders cascade in createAllTables.
                _foreignKeysBranches.add(new TableInfo.ForeignKey("Folders", "CASCADE", "NO ACTION", Arrays.asList("owner_id"), Arrays.asList("_id")));
                final HashSet<TableInfo.Index> _indicesBranches = new HashSet<TableInfo.Index>(19);
                _indicesBranches.add(new TableInfo.Index("index_Branches__id", true, Arrays.asList("_id")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_owner_id", false, Arrays.asList("owner_id")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_labmate_id", false, Arrays.asList("labmate_id")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_measurement", false, Arrays.asList("measurement")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_view", false, Arrays.asList("view")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_channel", false, Arrays.asList("channel")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_name", false, Arrays.asList("name")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_nick", false, Arrays.asList("nick")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_color", false, Arrays.asList("color")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_base_unit_prefix", false, Arrays.asList("base_unit_prefix")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_base_unit_prefix_value", false, Arrays.asList("base_unit_prefix_value")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_default_unit_prefix", false, Arrays.asList("default_unit_prefix")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_default_unit_prefix_value", false, Arrays.asList("default_unit_prefix_value")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_branch_unit", false, Arrays.asList("branch_unit")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_data_origen", false, Arrays.asList("data_origen")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_global_id", false, Arrays.asList("global_id")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_legend_reccord_enabled", false, Arrays.asList("legend_reccord_enabled")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_branch_rate", false, Arrays.asList("branch_rate")));
                _indicesBranches.add(new TableInfo.Index("index_Branches_prediction_points", false, Arrays.asList("prediction_points")));
                // A missing, extra or renamed index on Branches fails this check just as a column
                // difference would.
                final TableInfo _infoBranches = new TableInfo("Branches", _columnsBranches, _foreignKeysBranches, _indicesBranches);
                final TableInfo _existingBranches = TableInfo.read(_db, "Branches");
                if (! _infoBranches.equals(_existingBranches)) {
                    throw new IllegalStateException("Migration didn't properly handle Branches(fourier.milabx.data.persistence.entity.Branch).\n"
                            + " Expected:\n" + _infoBranches + "\n"
                            + " Found:\n" + _existingBranches);
                }
            }
        }, "452d11b4c729eb7b93e5585fa15be667");
        // The helper configuration uses the database name from the Room configuration, and the
        // RoomOpenHelper above serves as its callback, so the schema hooks fire through it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration chooses the actual SQLite implementation; the
        // returned helper is stored and used by the base class.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The tracker watches these three table names, which must match the names used in the SQL
        // above for change notifications to reach observers.
        return new InvalidationTracker(this, "Experiments","Folders","Branches");
    }

    /**
     * Empties the three tables in one transaction with foreign keys off, children first; the
     * database is then checkpointed and vacuumed so the file shrinks.
     */
    @Override
    public void clearAllTables() {
        // The base class refuses to run this on the main thread, since deleting and vacuuming can
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // This postpones foreign-key checks until commit rather than disabling them. Rows
            // deleted out of order inside the transaction are therefore not rejected, and only the
            // state at commit time must be consistent.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Deletes run grandchildren first, so no row ever waits on a missing parent and the
            // cascades find nothing left to remove.
            _db.execSQL("DELETE FROM `Branches`");
            _db.execSQL("DELETE FROM `Folders`");
            _db.execSQL("DELETE FROM `Experiments`");
            super.setTransactionSuccessful();
        } finally {
            // Running this in finally means a failing DELETE rolls the transaction back instead of
            // leaving it open. The checkpoint and vacuum still run after such a rollback.
            super.endTransaction();
            // A FULL checkpoint copies the write-ahead log back into the main file. Only that side
            // effect matters, so the result cursor is closed at once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped if the connection is still
            // inside an enclosing one. In that case the file is not shrunk.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked lazy creation: once the field is set, calls return it without locking. On
     * concurrent first calls the lock on this lets only one thread create the ExperimentDao_Impl,
     * and the others get that same instance.
     */
    @Override
    public ExperimentDao getExperimentDao() {
        if (_experimentDao != null) {
            return _experimentDao;
        } else {
            synchronized(this) {
                if(_experimentDao == null) {
                    _experimentDao = new ExperimentDao_Impl(this);
                }
                return _experimentDao;
            }
        }
    }

    /**
     * Uses the same double-checked creation as getExperimentDao, sharing the lock on this.
     */
    @Override
    public FolderDao getFolderDao() {
        if (_folderDao != null) {
            return _folderDao;
        } else {
            synchronized(this) {
                if(_folderDao == null) {
                    _folderDao = new FolderDao_Impl(this);
                }
                return _folderDao;
            }
        }
    }

    /**
     * Uses the same double-checked creation as getExperimentDao; all three getters share the one
     * lock on this.
     */
    @Override
    public BranchDao getBranchDao() {
        if (_branchDao != null) {
            return _branchDao;
        } else {
            synchronized(this) {
                if(_branchDao == null) {
                    _branchDao = new BranchDao_Impl(this);
                }
                return _branchDao;
            }
        }
    }
}
