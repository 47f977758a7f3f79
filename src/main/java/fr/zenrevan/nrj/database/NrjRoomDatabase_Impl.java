/*
 * Concrete NrjRoomDatabase. Its open helper creates the downloads table together with Room's
 * master table holding IDENTITY_HASH. On open, it checks the existing table against the expected
 * columns and starts the invalidation tracker, which watches downloads. The DAO getters lazily
 * build one DownloadDao_Impl and one ResumePointDao_Impl under the instance lock, each bound to
 * this database. clearAllTables empties downloads, then checkpoints and vacuums the file.
 */
package fr.zenrevan.nrj.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.DownloadDao;
import dao.DownloadDao_Impl;
import dao.ResumePointDao;
import dao.ResumePointDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class NrjRoomDatabase_Impl extends NrjRoomDatabase {

    /**
     * Written into the master table when the tables are created. On later opens, RoomOpenHelper
     * compares the stored value with this hash and with the legacy hash passed next to it, and a
     * value matching neither fails the open.
     */
    private static final String IDENTITY_HASH = "5b1c7e0d3f9a4e6b8c2d1a0f7e3b9c4d";

    /**
     * volatile, so the unlocked first check in each getter sees a fully built DAO published by
     * another thread.
     */
    private volatile DownloadDao downloadDao;

    private volatile ResumePointDao resumePointDao;

    @Override
    public final void clearAllTables() {
        // Deleting and vacuuming can block, so this must not run on the main thread.
        assertNotMainThread();
        // The writable handle is taken before the transaction so the finally block can use it for
        // the checkpoint and VACUUM.
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `downloads`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // Runs even if the delete failed. A FULL checkpoint copies write-ahead-log content
            // into the main file, and the returned cursor is closed at once because only the side
            // effect matters.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // No shadow tables and no views; downloads is the only table whose changes are reported to
        // observers.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "downloads");
    }

    @Override
    protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Delegate(1) carries schema version 1, the version declared on NrjRoomDatabase.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The columns mirror DownloadEntity: episodeId is the primary key, downloadId is
                // required and localFile may be null. IF NOT EXISTS leaves an existing table
                // untouched.
                db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`episodeId` TEXT NOT NULL, `downloadId` INTEGER NOT NULL, `localFile` TEXT, PRIMARY KEY(`episodeId`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                // Records the identity hash that later opens check against.
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used by fallbackToDestructiveMigration: the tables are dropped, then created anew.
                db.execSQL("DROP TABLE IF EXISTS `downloads`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened handle in RoomDatabase's mDatabase field and starts tracking
                // table changes on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Before a migration, removes any FTS sync triggers Room created.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>(3);
                // Arguments are name, type, not-null, primary-key position and default value.
                // episodeId is the key's first column, 0 marks the other columns as outside the
                // key, and only localFile allows null.
                columns.put("episodeId", new TableInfo.Column("episodeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("localFile", new TableInfo.Column("localFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The two empty sets expect no foreign keys and no indices.
                TableInfo expected = new TableInfo("downloads", columns, new HashSet<>(0), new HashSet<>(0));
                TableInfo existing = TableInfo.read(db, "downloads");
                // Any difference, such as localFile declared NOT NULL, fails validation, and the
                // message carries both table descriptions.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "downloads(fr.zenrevan.nrj.database.DownloadEntity).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, "a3f1e2d4c5b6a7980f1e2d3c4b5a6978");
        // RoomOpenHelper is the callback, so its create, migrate, validate and open steps run
        // whenever the helper opens the file.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context)
                .name(databaseConfiguration.name)
                .callback(roomOpenHelper)
                .build();
        // The factory comes from the database configuration, so the builder decides which SQLite
        // implementation backs the helper.
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public final DownloadDao downloadDao() {
        // Double-checked lazy init: one DAO per database instance.
        if (this.downloadDao != null) {
            return this.downloadDao;
        }
        synchronized (this) {
            if (this.downloadDao == null) {
                this.downloadDao = new DownloadDao_Impl(this);
            }
            return this.downloadDao;
        }
    }

    @Override
    public final ResumePointDao resumePointDao() {
        // Same lazy, locked creation as downloadDao, so each database has one ResumePointDao_Impl.
        if (this.resumePointDao != null) {
            return this.resumePointDao;
        }
        synchronized (this) {
            if (this.resumePointDao == null) {
                this.resumePointDao = new ResumePointDao_Impl(this);
            }
            return this.resumePointDao;
        }
    }
}
