package com.mirilin.lib.internal.gateway.database;

import androidx.room.f;
import androidx.room.i;
import androidx.room.k;
import androidx.room.r.g;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AssociateDatabase_Impl extends AssociateDatabase {
  private volatile GatewayDao _gatewayDao;

  @Override
  protected b.r.a.c_2 createOpenHelper(androidx.room.a_2 config) {
    final k _openCallback = new k(config, new k.a_2(2) {
      @Override
      public void createAllTables(b.r.a.b_2 _db) {
        // gateway_uuid is the primary key, so there is at most one row per uuid. Name and auth may
        // be null; type and capability may not.
        _db.a("CREATE TABLE IF NOT EXISTS `gateway` (`gateway_uuid` TEXT NOT NULL, `gateway_name` TEXT, `gateway_type` INTEGER NOT NULL, `gateway_capability` INTEGER NOT NULL, `gateway_auth` TEXT, PRIMARY KEY(`gateway_uuid`))");
        _db.a("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first hash passed with the open callback below.
        _db.a("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '018491fd90941b7ffb9d35d86963ca7c')");
      }

      @Override
      public void dropAllTables(b.r.a.b_2 _db) {
        _db.a("DROP TABLE IF EXISTS `gateway`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void onCreate(b.r.a.b_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(b.r.a.b_2 _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(b.r.a.b_2 _db) {
        androidx.room.r.c_2.a(_db);
      }

      @Override
      protected k.b_2 onValidateSchema(b.r.a.b_2 _db) {
        // These entries must match the CREATE TABLE above exactly: name, type, NOT NULL flag and
        // primary-key position. Any difference fails validation, which reports both the expected
        // and found layouts.
        final HashMap<String, g.a_2> _columnsGateway = new HashMap<String, g.a_2>(5);
        _columnsGateway.put("gateway_uuid", new g.a_2("gateway_uuid", "TEXT", true, 1, null, 1));
        _columnsGateway.put("gateway_name", new g.a_2("gateway_name", "TEXT", false, 0, null, 1));
        _columnsGateway.put("gateway_type", new g.a_2("gateway_type", "INTEGER", true, 0, null, 1));
        _columnsGateway.put("gateway_capability", new g.a_2("gateway_capability", "INTEGER", true, 0, null, 1));
        _columnsGateway.put("gateway_auth", new g.a_2("gateway_auth", "TEXT", false, 0, null, 1));
        final HashSet<g.b_2> _foreignKeysGateway = new HashSet<g.b_2>(0);
        final HashSet<g.d_2> _indicesGateway = new HashSet<g.d_2>(0);
        final g _infoGateway = new g("gateway", _columnsGateway, _foreignKeysGateway, _indicesGateway);
        final g _existingGateway = g.a(_db, "gateway");
        // Compares the expected table against the one read from the open database.
        if (! _infoGateway.equals(_existingGateway)) {
          return new k.b_2(false, "gateway(com.mirilin.lib.internal.gateway.database.GatewayRecord).\n"
                  + " Expected:\n" + _infoGateway + "\n"
                  + " Found:\n" + _existingGateway);
        }
        return new k.b_2(true, null);
      }

      @Override
      public void onPostMigrate(b.r.a.b_2 _db) {
      }
    }, "018491fd90941b7ffb9d35d86963ca7c", "d60972648ea2b76fd29b371ee404e0bd");
    final b.r.a.c_2.b_2.a_2 _builder = b.r.a.c_2.b_2.a(config.b);
    _builder.a(config.c);
    _builder.a(_openCallback);
    return config.a.a(_builder.a());
  }

  @Override
  protected f createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the gateway table is tracked, so only its changes are reported.
    return new f(this, _shadowTablesMap, _viewTables, "gateway");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final b.r.a.b_2 _db = super.getOpenHelper().a();
    try {
      super.beginTransaction();
      _db.a("DELETE FROM `gateway`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so the deletes are committed before the checkpoint. The returned
      // cursor is closed at once.
      _db.c("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.h()) {
        _db.a("VACUUM");
      }
    }
  }

  @Override
  public GatewayDao gatewayDao() {
    // Double-checked locking. The volatile field lets callers skip the lock once the DAO exists,
    // and the second check stops two threads from each creating one.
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
