/*
 * Concrete Room database behind AssociateDatabase: it creates, validates and tracks the single
 * gateway table and hands out one shared GatewayDao. Opening the file goes through the delegate
 * below, which either creates the tables or checks the stored layout against the expected columns,
 * and then notifies registered callbacks. The invalidation tracker watches the gateway table, and
 * clearAllTables empties that table and compacts the file.
 */
package com.mirilin.lib.internal.gateway.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AssociateDatabase_Impl extends AssociateDatabase {
  private volatile GatewayDao _gatewayDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 2 must match the version recorded in the file; when it differs, Room migrates, and
    // with the destructive fallback set by AssociateDatabase it calls dropAllTables and then
    // createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column order and nullability here must match onValidateSchema below and the bind order
        // in GatewayDao_Impl; gateway_uuid is the primary key, so a second row with the same uuid
        // conflicts instead of being added.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gateway` (`gateway_uuid` TEXT NOT NULL, `gateway_name` TEXT, `gateway_type` INTEGER NOT NULL, `gateway_capability` INTEGER NOT NULL, `gateway_auth` TEXT, PRIMARY KEY(`gateway_uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 records the schema identity hash, which later opens compare against the hash
        // passed to RoomOpenHelper; a schema change that keeps this value would not be caught by
        // that check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '018491fd90941b7ffb9d35d86963ca7c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `gateway`");
        // mCallbacks is null when no callbacks were added to the builder, so the loop is guarded;
        // each callback learns that the data was discarded.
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
        // mDatabase is set first so the instance is usable by the time the invalidation tracker is
        // set up and callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected layout of gateway and compares it with TableInfo.read from the file;
        // any difference in columns, types, NOT NULL flags, primary key position, foreign keys or
        // indices fails validation with a message showing both layouts.
        final HashMap<String, TableInfo.Column> _columnsGateway = new HashMap<String, TableInfo.Column>(5);
        // Only gateway_uuid has primary key position 1, while position 0 on the other columns
        // keeps them out of the key; name and auth may be null, and type and capability may not.
        _columnsGateway.put("gateway_uuid", new TableInfo.Column("gateway_uuid", "TEXT", true, 1, null, 1));
        _columnsGateway.put("gateway_name", new TableInfo.Column("gateway_name", "TEXT", false, 0, null, 1));
        _columnsGateway.put("gateway_type", new TableInfo.Column("gateway_type", "INTEGER", true, 0, null, 1));
        _columnsGateway.put("gateway_capability", new TableInfo.Column("gateway_capability", "INTEGER", true, 0, null, 1));
        _columnsGateway.put("gateway_auth", new TableInfo.Column("gateway_auth", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGateway = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGateway = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGateway = new TableInfo("gateway", _columnsGateway, _foreignKeysGateway, _indicesGateway);
        final TableInfo _existingGateway = TableInfo.read(_db, "gateway");
        if (! _infoGateway.equals(_existingGateway)) {
          return new RoomOpenHelper.ValidationResult(false, "gateway(com.mirilin.lib.internal.gateway.database.GatewayRecord).\n"
                  + " Expected:\n" + _infoGateway + "\n"
                  + " Found:\n" + _existingGateway);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "018491fd90941b7ffb9d35d86963ca7c", "d60972648ea2b76fd29b371ee404e0bd");
    // The open helper gets the configured file name and the callback above, so every open of the
    // file goes through the version and schema checks.
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _builder.name(config.name);
    _builder.callback(_openCallback);
    return config.sqliteOpenHelperFactory.create(_builder.build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only the gateway table
    // is tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "gateway");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `gateway`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the delete succeeded; the full WAL
      // checkpoint writes pages back into the main file so VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction opened
      // by the caller is still active.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GatewayDao gatewayDao() {
    // Double-checked creation: the volatile field lets the fast path skip locking, and the check
    // inside synchronized makes only one GatewayDao_Impl per database instance.
    if (_gatewayDao != null) {
      return _gatewayDao;
    } else {
      synchronized(this) {
        if(_gatewayDao == null) {
          _gatewayDao = new GatewayDao_Impl(this);
        }
        return _gatewayDao;
      }
    }
  }
}
