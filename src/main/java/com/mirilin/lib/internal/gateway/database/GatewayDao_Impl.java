/*
 * Runs the gateway table operations declared by GatewayDao against one Room database. Writes bind
 * their arguments to reusable statements and run in a transaction that commits only after the
 * statement completes. Reads fill a pooled query and walk a cursor into plain objects, then close
 * the cursor and return the query to its pool. The insert adapter and both shared statements are
 * built once in the constructor and kept for the life of this object.
 */
package com.mirilin.lib.internal.gateway.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class GatewayDao_Impl implements GatewayDao {
  /**
   * Database that supplies transactions, statements and cursors for every method.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the insert statement once and binds each GatewayRecord into it.
   */
  private final EntityInsertionAdapter<GatewayRecord> __insertionAdapterOfGatewayRecord;

  /**
   * Shared statements are handed out by acquire and must come back through release; if the cached
   * one is already in use, a fresh statement is compiled instead.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateGateway;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGateway;

  public GatewayDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE: inserting a record whose uuid already exists replaces the whole row,
    // including name, type, capability and auth token.
    this.__insertionAdapterOfGatewayRecord = new EntityInsertionAdapter<GatewayRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `gateway` (`gateway_uuid`,`gateway_name`,`gateway_type`,`gateway_capability`,`gateway_auth`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GatewayRecord value) {
        // Positions 1 to 5 follow the column list in the query; null strings are bound as SQL
        // NULL, and a null uuid then fails the NOT NULL primary key.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        // deviceType is widened to long, and capabilityFlag is stored as the full 64-bit value.
        stmt.bindLong(3, value.deviceType);
        stmt.bindLong(4, value.capabilityFlag);
        if (value.authToken == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.authToken);
        }
      }
    };
    this.__preparedStmtOfUpdateGateway = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only name and capability change; type and auth token keep their stored values, and a
        // uuid with no row updates nothing without an error.
        final String _query = "UPDATE gateway SET gateway_name = ?, gateway_capability = ? WHERE gateway_uuid =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGateway = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM gateway WHERE gateway_uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertGateway(GatewayRecord gatewayRecord) {
    // Throws if called inside a suspending transaction, where this blocking call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // change back.
      __insertionAdapterOfGatewayRecord.insert(gatewayRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateGateway(String uuid, String name, long flag) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGateway.acquire();
    int _argIndex = 1;
    // A null name is stored as NULL; a null uuid matches no row, because NULL = NULL is not true
    // in SQL.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    // flag replaces gateway_capability whole; its bits are not merged with the stored value.
    _stmt.bindLong(_argIndex, flag);
    _argIndex = 3;
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the shared statement is available to the next caller even when the
      // update throws.
      __preparedStmtOfUpdateGateway.release(_stmt);
    }
  }

  @Override
  public int deleteGateway(String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGateway.acquire();
    int _argIndex = 1;
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      // Number of rows deleted: 1 when the uuid exists and 0 otherwise, since uuid is the primary
      // key.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGateway.release(_stmt);
    }
  }

  @Override
  public List<GatewayRecord> getGateways() {
    final String _sql = "SELECT * FROM gateway";
    // Pooled query with zero bound arguments; it must go back to the pool through release, which
    // happens in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, so it stays open until it is closed
    // below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so the column order of SELECT * does not matter; a
      // missing column throws.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_name");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_type");
      final int _cursorIndexOfCapabilityFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_capability");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_auth");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<GatewayRecord> _result = new ArrayList<GatewayRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GatewayRecord _item;
        _item = new GatewayRecord();
        _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
        // Capability is read with getLong to keep the full 64-bit flag that insert and update
        // write.
        _item.capabilityFlag = _cursor.getLong(_cursorIndexOfCapabilityFlag);
        _item.authToken = _cursor.getString(_cursorIndexOfAuthToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AuthTuple> getAuthTokens() {
    // Reads only the token and uuid of every row; auth is null for a gateway stored without a
    // token.
    final String _sql = "SELECT gateway_auth, gateway_uuid FROM gateway";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_auth");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway_uuid");
      final List<AuthTuple> _result = new ArrayList<AuthTuple>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AuthTuple _item;
        _item = new AuthTuple();
        _item.auth = _cursor.getString(_cursorIndexOfAuth);
        _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getAuthToken(String uuid) {
    final String _sql = "SELECT gateway_auth FROM gateway WHERE gateway_uuid = ?";
    // One argument slot for the uuid placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Returns null both when no row has this uuid and when that row's gateway_auth is NULL, so
      // the result alone cannot tell these cases apart.
      if (_cursor.moveToFirst()) {
        final String _tmp;
        _tmp = _cursor.getString(0);
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
