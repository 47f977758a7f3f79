/*
 * Provides the Room database for the single `recently_listened_table`. It opens SQLite through a
 * RoomOpenHelper that delegates to `RecentlyListenedOpenCallback`. It also tracks changes to that
 * table for observers, wipes it on request and hands out one shared DAO instance created on first
 * use. No auto-migrations or type converters are declared.
 */
package fr.zenrevan.recentlylistened.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RecentlyListenedRoomDatabase_Impl extends RecentlyListenedRoomDatabase {

    public volatile RecentlyListenedDao_Impl dao;

    @Override
    public final void clearAllTables() {
        // Fails fast on the main thread, because the delete, checkpoint and VACUUM below all block
        // on disk I/O.
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `recently_listened_table`");
            setTransactionSuccessful();
        } finally {
            // Ending the transaction in `finally` releases it even when the DELETE throws; the
            // checkpoint then flushes the write-ahead log into the main file.
            endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when a caller still holds
            // an outer one.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // Only this table is watched, and there are no shadow tables or views to map, hence the
        // empty maps.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "recently_listened_table");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // RoomOpenHelper compares the two string arguments with the identity stored in the
        // database file on open.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RecentlyListenedOpenCallback(this), "114c5ac005ffb4b5818c39802f672c6b", "0a6c092374c57384ea0744c0de87c56e");
        Context context = databaseConfiguration.context;
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.Companion.builder(context);
        builder.name = databaseConfiguration.name;
        builder.callback = roomOpenHelper;
        SupportSQLiteOpenHelper.Configuration configuration = builder.build();
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        HashMap typeConvertersMap = new HashMap<>();
        // The DAO needs no type converters, so it maps to an empty list.
        typeConvertersMap.put(RecentlyListenedDao.class, Collections.EMPTY_LIST);
        return typeConvertersMap;
    }

    @Override
    public final RecentlyListenedDao recentlyListenedDao() {
        // Double-checked locking: the volatile field lets this unlocked read see a fully built
        // DAO, and racing callers all receive the same instance.
        if (this.dao != null) {
            return this.dao;
        }
        RecentlyListenedDao_Impl dao;
        synchronized (this) {
            if (this.dao == null) {
                this.dao = new RecentlyListenedDao_Impl(this);
            }
            dao = this.dao;
        }
        return dao;
    }
}
