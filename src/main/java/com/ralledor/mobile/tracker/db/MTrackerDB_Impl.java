/*
 * Defines and opens the app's Room database with three tables: circle members keyed by member id,
 * an autoincrement location history, and an autoincrement number search history. createOpenHelper
 * wraps a delegate that creates, drops and validates those tables in a RoomOpenHelper and passes
 * it to the configured SQLite open helper factory. On open, the delegate stores the database and
 * starts invalidation tracking before forwarding to registered callbacks in list order. Each DAO
 * accessor lazily builds one shared instance, and clearAllTables empties all three tables in a
 * single transaction.
 */
package com.ralledor.mobile.tracker.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ralledor.mobile.tracker.db.dao.CircleDAO;
import com.ralledor.mobile.tracker.db.dao.CircleDAO_Impl;
import com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO;
import com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO_Impl;
import com.ralledor.mobile.tracker.db.dao.SearchHistoryDAO;
import com.ralledor.mobile.tracker.db.dao.SearchHistoryDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database behind MTrackerDB; each DAO field below starts null and is filled on first
 * request by its accessor.
 */
public final class MTrackerDB_Impl extends MTrackerDB {
    /**
     * Volatile so the unsynchronized null check at the top of each accessor sees an instance fully
     * published by another thread from inside the synchronized block.
     */
    private volatile CircleDAO _circleDAO;
    private volatile LocationHistoryDAO _locationHistoryDAO;
    private volatile SearchHistoryDAO _searchHistoryDAO;

    /**
     * Room calls this while building the database. The delegate's version, 5, and the two strings
     * after it are compared by RoomOpenHelper with what the opened file stores, to decide whether
     * to create, migrate or just validate.
     */
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(5) {
            // Every statement uses IF NOT EXISTS, so rerunning against an existing file leaves its
            // tables alone. Column lists here must agree with the TableInfo maps in
            // onValidateSchema, or validation fails on the next open.
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `circleMember` (`member_id` TEXT NOT NULL, `name` TEXT NOT NULL, `phone_number` TEXT NOT NULL, `country_code` TEXT NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, `geo_address` TEXT NOT NULL, `loc_time` INTEGER NOT NULL, `battery` TEXT NOT NULL, `battery_status` TEXT NOT NULL, `wifi_ssid` TEXT NOT NULL, `carrier` TEXT NOT NULL, `status` TEXT NOT NULL, `sharing_allowed` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `userLocationHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `member_id` TEXT, `recid` INTEGER NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, `geo_address` TEXT NOT NULL, `ts` TEXT NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `historyFindNumberTable` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `type` TEXT, `firstName` TEXT, `lastName` TEXT, `time` INTEGER, `numberCountryCodeISO` TEXT, `number` TEXT, `image` TEXT, `address` TEXT, `carrier` TEXT, `education` TEXT, `relationShip` TEXT, `lat` REAL, `lon` REAL)");
                // The master row uses fixed id 42 and its hash must equal the identity string
                // given to the RoomOpenHelper constructor; otherwise opening reports a schema
                // mismatch.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '511d4f4571c143802065d7f832db0820')");
            }

            // Drops only the three app tables, not room_master_table, then tells each registered
            // callback about the destructive migration in the order the callbacks were added.
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `circleMember`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `userLocationHistory`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `historyFindNumberTable`");
                // The callback list may be null when none were registered, so it is checked before
                // iterating; the same guard appears in each hook below.
                if (MTrackerDB_Impl.this.mCallbacks != null) {
                    int size = MTrackerDB_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        MTrackerDB_Impl.this.mCallbacks.get(i).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            // Runs only for a brand-new database, after createAllTables, so callbacks see the
            // tables already in place.
            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (MTrackerDB_Impl.this.mCallbacks != null) {
                    int size = MTrackerDB_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        MTrackerDB_Impl.this.mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            // mDatabase and the invalidation tracker are set before callbacks run, so a callback
            // that queries through this database finds it ready and its writes are tracked.
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                MTrackerDB_Impl.this.mDatabase = supportSQLiteDatabase;
                MTrackerDB_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (MTrackerDB_Impl.this.mCallbacks != null) {
                    int size = MTrackerDB_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        MTrackerDB_Impl.this.mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            // Drops Room's FTS content sync triggers before migrations run; none of the tables
            // here is an FTS table.
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            // Builds the expected TableInfo for each table, reads the live one with TableInfo.read
            // and compares them. The first mismatch returns a failure carrying both descriptions,
            // and later tables are not checked.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap<String, TableInfo.Column> columnsCircleMember = new HashMap<>(14);
                // Column arguments are name, type affinity, not-null flag, primary key position,
                // default value and created-from marker; member_id is the only column with key
                // position 1, so it alone forms the primary key.
                columnsCircleMember.put("member_id", new TableInfo.Column("member_id", "TEXT", true, 1, null, 1));
                columnsCircleMember.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("phone_number", new TableInfo.Column("phone_number", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("country_code", new TableInfo.Column("country_code", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("latitude", new TableInfo.Column("latitude", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("longitude", new TableInfo.Column("longitude", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("geo_address", new TableInfo.Column("geo_address", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("loc_time", new TableInfo.Column("loc_time", "INTEGER", true, 0, null, 1));
                columnsCircleMember.put("battery", new TableInfo.Column("battery", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("battery_status", new TableInfo.Column("battery_status", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("wifi_ssid", new TableInfo.Column("wifi_ssid", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("carrier", new TableInfo.Column("carrier", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                columnsCircleMember.put("sharing_allowed", new TableInfo.Column("sharing_allowed", "TEXT", true, 0, null, 1));

                // No foreign keys are expected, and the empty set passed last means no indices
                // either; adding an index or foreign key to the table would make equals fail.
                HashSet<TableInfo.ForeignKey> foreignKeysCircleMember = new HashSet<>(0);

                TableInfo infoCircleMember = new TableInfo("circleMember", columnsCircleMember, foreignKeysCircleMember, new HashSet<>(0));
                // A table missing from the file reads back with no columns, which also fails the
                // comparison and reports the found side as empty.
                TableInfo existingCircleMember = TableInfo.read(supportSQLiteDatabase, "circleMember");
                if (!infoCircleMember.equals(existingCircleMember)) {
                    return new RoomOpenHelper.ValidationResult(false, "circleMember(com.ralledor.mobile.tracker.data.response.CircleResponseData).\n Expected:\n" + infoCircleMember + "\n Found:\n" + existingCircleMember);
                }

                HashMap<String, TableInfo.Column> columnsUserLocationHistory = new HashMap<>(7);
                columnsUserLocationHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // member_id is the only nullable column in this table, matching its CREATE
                // statement, which has no NOT NULL there.
                columnsUserLocationHistory.put("member_id", new TableInfo.Column("member_id", "TEXT", false, 0, null, 1));
                columnsUserLocationHistory.put("recid", new TableInfo.Column("recid", "INTEGER", true, 0, null, 1));
                columnsUserLocationHistory.put("latitude", new TableInfo.Column("latitude", "TEXT", true, 0, null, 1));
                columnsUserLocationHistory.put("longitude", new TableInfo.Column("longitude", "TEXT", true, 0, null, 1));
                columnsUserLocationHistory.put("geo_address", new TableInfo.Column("geo_address", "TEXT", true, 0, null, 1));
                columnsUserLocationHistory.put("ts", new TableInfo.Column("ts", "TEXT", true, 0, null, 1));

                HashSet<TableInfo.ForeignKey> foreignKeysUserLocationHistory = new HashSet<>(0);

                TableInfo infoUserLocationHistory = new TableInfo("userLocationHistory", columnsUserLocationHistory, foreignKeysUserLocationHistory, new HashSet<>(0));
                TableInfo existingUserLocationHistory = TableInfo.read(supportSQLiteDatabase, "userLocationHistory");
                if (!infoUserLocationHistory.equals(existingUserLocationHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "userLocationHistory(com.ralledor.mobile.tracker.data.response.LocationItem).\n Expected:\n" + infoUserLocationHistory + "\n Found:\n" + existingUserLocationHistory);
                }

                HashMap<String, TableInfo.Column> columnsHistoryFindNumberTable = new HashMap<>(15);
                // The not-null flag is false because the CREATE statement declares INTEGER PRIMARY
                // KEY AUTOINCREMENT without NOT NULL; every column of this table is nullable,
                // including lat and lon as REAL.
                columnsHistoryFindNumberTable.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
                columnsHistoryFindNumberTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("numberCountryCodeISO", new TableInfo.Column("numberCountryCodeISO", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("number", new TableInfo.Column("number", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("carrier", new TableInfo.Column("carrier", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("education", new TableInfo.Column("education", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("relationShip", new TableInfo.Column("relationShip", "TEXT", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, 1));
                columnsHistoryFindNumberTable.put("lon", new TableInfo.Column("lon", "REAL", false, 0, null, 1));

                HashSet<TableInfo.ForeignKey> foreignKeysHistoryFindNumberTable = new HashSet<>(0);

                TableInfo infoHistoryFindNumberTable = new TableInfo("historyFindNumberTable", columnsHistoryFindNumberTable, foreignKeysHistoryFindNumberTable, new HashSet<>(0));
                TableInfo existingHistoryFindNumberTable = TableInfo.read(supportSQLiteDatabase, "historyFindNumberTable");
                if (!infoHistoryFindNumberTable.equals(existingHistoryFindNumberTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "historyFindNumberTable(com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity).\n Expected:\n" + infoHistoryFindNumberTable + "\n Found:\n" + existingHistoryFindNumberTable);
                }
                // Reached only when all three tables match their expected definitions.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "511d4f4571c143802065d7f832db0820", "4ddae64d3a0109f00b1772a6e0d113e0");

        // The RoomOpenHelper is installed as the SQLite callback, so the factory's helper routes
        // create, upgrade and open events into the delegate above; the file name comes from the
        // configuration.
        SupportSQLiteOpenHelper.Configuration.Builder configurationBuilder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        configurationBuilder.name(databaseConfiguration.name);
        configurationBuilder.callback(roomOpenHelper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(configurationBuilder.build());
    }

    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views; the three names listed are the
        // tables whose changes notify observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "circleMember", "userLocationHistory", "historyFindNumberTable");
    }

    /**
     * Must not run on the main thread. The deletes share one transaction, so an exception part way
     * leaves all three tables as they were.
     */
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `circleMember`");
            writableDatabase.execSQL("DELETE FROM `userLocationHistory`");
            writableDatabase.execSQL("DELETE FROM `historyFindNumberTable`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally after the transaction ends: a full WAL checkpoint is forced, and
            // VACUUM, which cannot run inside a transaction, is issued only when no outer
            // transaction is still open.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked locking: once set, the fast path returns without locking; the recheck inside
     * the block makes two threads racing on the first call share one CircleDAO_Impl. The lock is
     * this database object, shared with the other two accessors.
     */
    public CircleDAO circleDao() {
        if (_circleDAO != null) {
            return _circleDAO;
        }
        synchronized (this) {
            if (_circleDAO == null) {
                _circleDAO = new CircleDAO_Impl(this);
            }
            return _circleDAO;
        }
    }

    /**
     * Same lazy pattern as circleDao; this instance serves the number search history table.
     */
    public SearchHistoryDAO searchHistoryDao() {
        if (_searchHistoryDAO != null) {
            return _searchHistoryDAO;
        }
        synchronized (this) {
            if (_searchHistoryDAO == null) {
                _searchHistoryDAO = new SearchHistoryDAO_Impl(this);
            }
            return _searchHistoryDAO;
        }
    }

    /**
     * Same lazy pattern as circleDao; this instance serves the location history table.
     */
    public LocationHistoryDAO locationHistoryDao() {
        if (_locationHistoryDAO != null) {
            return _locationHistoryDAO;
        }
        synchronized (this) {
            if (_locationHistoryDAO == null) {
                _locationHistoryDAO = new LocationHistoryDAO_Impl(this);
            }
            return _locationHistoryDAO;
        }
    }
}
