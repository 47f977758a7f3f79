/*
 * Opens and manages a single-table SQLite database through Room, holding rows that each have an
 * auto-increment key, a required uuid and an optional payload. createOpenHelper wraps a
 * RoomOpenHelper delegate in the platform open helper; the delegate creates or drops the table,
 * checks the on-disk schema against the expected one, and on open records the database and starts
 * invalidation tracking before notifying callbacks. awsPinpointTaskDao hands out one DAO instance
 * shared by all callers and created on first use.
 */
package com.obleno.core.db.internal;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.AWSPinpointTaskDao;
import dao.AWSPinpointTaskDaoImpl;
import schema.SchemaUtils;
import util.MessageFormatter;
import util.SetUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OblenoCoreDatabase_Impl extends OblenoCoreDatabase {
  /**
   * Volatile so the unlocked read in awsPinpointTaskDao sees a fully constructed DAO published by
   * another thread.
   */
  public volatile AWSPinpointTaskDaoImpl taskDao;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 1; the two hash strings passed after it are what Room
    // compares against room_master_table when opening an existing file.
    RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
          @Override
          public final void createAllTables(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `AWSPinpointTask` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `payload` TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // The identity hash written here matches the one passed to RoomOpenHelper, so a
            // database created by this code passes Room's identity check on the next open.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5967b44948d2ac0c0f76514065562865')");
          }

          @Override
          public final void dropAllTables(SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS `AWSPinpointTask`");
            if (OblenoCoreDatabase_Impl.this.mCallbacks != null) {
              int size = OblenoCoreDatabase_Impl.this.mCallbacks.size();
              // only a null check remains for each registered callback
              for (int i = 0; i < size; i++)
                OblenoCoreDatabase_Impl.this.mCallbacks.get(i).getClass();
            } 
          }

          @Override
          public final void onCreate(SupportSQLiteDatabase db) {
            if (OblenoCoreDatabase_Impl.this.mCallbacks != null) {
              int size = OblenoCoreDatabase_Impl.this.mCallbacks.size();
              // only a null check remains for each registered callback
              for (int i = 0; i < size; i++)
                OblenoCoreDatabase_Impl.this.mCallbacks.get(i).getClass();
            } 
          }

          @Override
          public final void onOpen(SupportSQLiteDatabase db) {
            // The database must be stored and the tracker initialised before callbacks run, so
            // that callbacks touching the database or observers find them ready.
            OblenoCoreDatabase_Impl.this.mDatabase = db;
            OblenoCoreDatabase_Impl.this.internalInitInvalidationTracker(db);
            if (OblenoCoreDatabase_Impl.this.mCallbacks != null) {
              int size = OblenoCoreDatabase_Impl.this.mCallbacks.size();
              for (int i = 0; i < size; i++)
                OblenoCoreDatabase_Impl.this.mCallbacks.get(i).onOpen(db); 
            } 
          }

          @Override
          public final void onPostMigrate(SupportSQLiteDatabase db) {}

          @Override
          public final void onPreMigrate(SupportSQLiteDatabase db) {
            SchemaUtils.prepareMigration(db);
          }

          @Override
          public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            HashMap<String, TableInfo.Column> columns = new HashMap<>(3);
            columns.put("key", new TableInfo.Column(1, "key", "INTEGER", null, true, 1));
            columns.put("uuid", new TableInfo.Column(0, "uuid", "TEXT", null, true, 1));
            // The payload column is added to the same map as key and uuid, and the set returned
            // becomes the expected foreign-key set.
            HashSet foreignKeys = SetUtils.putAndCreateSet(columns, "payload", new TableInfo.Column(0, "payload", "TEXT", null, false, 1), 0);
            HashSet indices = new HashSet<>(0);
            TableInfo expected = new TableInfo("AWSPinpointTask", columns, foreignKeys, indices);
            TableInfo existing = TableInfo.read(db, "AWSPinpointTask");
            // Any difference in columns, keys or indices yields a failed validation whose message
            // lists the expected and found table side by side; a match yields success with no
            // message.
            return !expected.equals(existing) ? new RoomOpenHelper.ValidationResult(false, MessageFormatter.concat("AWSPinpointTask(com.obleno.core.analytics.internal.model.AWSPinpointTask).\n Expected:\n", expected, "\n Found:\n", existing)) : new RoomOpenHelper.ValidationResult(true, null);
          }
        }, "5967b44948d2ac0c0f76514065562865", "5edb9cb29cd9a168c3867b6fd7631c7f");
    // Only the name and the RoomOpenHelper callback are set, so every create, upgrade and open
    // event goes through the delegate above.
    SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    builder.name = configuration.name;
    builder.callback = roomOpenHelper;
    return configuration.sqliteOpenHelperFactory.create(builder.build());
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> shadowTablesMap = new HashMap<>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<>(0);
    // Only AWSPinpointTask is observed; there are no shadow tables or views to map.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "AWSPinpointTask");
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
    // The DAO is registered with an empty list, so it requires no type converters.
    hashMap.put(AWSPinpointTaskDao.class, Collections.emptyList());
    return hashMap;
  }

  @Override
  public final AWSPinpointTaskDao awsPinpointTaskDao() {
    if (this.taskDao != null)
      return this.taskDao; 
    // Double-checked locking: the second null check inside the lock stops two threads that both
    // saw null from creating separate DAOs.
    synchronized (this) {
      if (this.taskDao == null)
        this.taskDao = new AWSPinpointTaskDaoImpl(this); 
      return this.taskDao;
    } 
  }
}
