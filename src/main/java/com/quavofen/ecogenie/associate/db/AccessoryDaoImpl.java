/*
 * Stores and reads Accessory objects in the accessory_new table through Room. insert writes one
 * object with INSERT OR REPLACE inside a transaction, delete removes rows by accessory_uuid, and
 * queryByCube returns every row whose host_uuid matches. Writes use an insertion adapter and a
 * shared delete statement, both built once in the constructor. Reads use a pooled RoomSQLiteQuery
 * and cursorToAccessory, which turns each cursor row back into an Accessory. Each statement or
 * query object taken from Room is handed back in a finally block, so it is returned even when
 * execution throws.
 */
package com.quavofen.ecogenie.associate.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.Accessory;
import app.model.StateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for table accessory_new. Fields and columns do not pair by name: id is
 * accessory_uuid, enabled is identify, name is accessory_name, lastSeen is hw_version,
 * location is sw_version and selected is mute. bind() and cursorToAccessory() must keep the same
 * pairing, or rows will not round-trip.
 */
public final class AccessoryDaoImpl implements AccessoryDao {
  /**
   * Database that runs every statement and transaction of this DAO; both prepared helpers below
   * are built against it.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT OR REPLACE that insert uses; it is created once and reused on each
   * call.
   */
  private final EntityInsertionAdapter<Accessory> __insertionAdapterOfAccessory;

  /**
   * One compiled DELETE reused by delete; each acquire on it must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccessoryId;

  public AccessoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccessory = new EntityInsertionAdapter<Accessory>(__db) {
      @Override
      public String createQuery() {
        // The twelve placeholders follow this column list in order, so bind must fill positions 1
        // to 12 in the same sequence. A row that clashes with an existing one on a unique or
        // primary key replaces it instead of failing.
        return "INSERT OR REPLACE INTO `accessory_new`(`accessory_uuid`,`host_uuid`,`identify`,`accessory_name`,`manufacturer`,`serial_num`,`model`,`fw_version`,`hw_version`,`sw_version`,`state`,`mute`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Accessory value) {
        // Each nullable text field binds NULL explicitly when it is null, rather than passing null
        // to bindString.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.hostId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hostId);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; cursorToAccessory reads any nonzero value back as true.
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.manufacturer == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.manufacturer);
        }
        if (value.serialNumber == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.serialNumber);
        }
        if (value.model == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.model);
        }
        if (value.firmwareVersion == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.firmwareVersion);
        }
        if (value.lastSeen == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.lastSeen);
        }
        if (value.location == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.location);
        }
        // state is stored as the integer from StateConverter.toCode, and cursorToAccessory maps it
        // back with toState, so the two conversions must stay inverse for a row to round-trip.
        stmt.bindLong(11, StateConverter.toCode(value.state));
        final int _tmp_1;
        _tmp_1 = value.selected ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
      }
    };
    this.__preparedStmtOfDeleteByAccessoryId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM accessory_new WHERE accessory_uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Accessory item) {
    // The insert runs in its own transaction. endTransaction commits only when
    // setTransactionSuccessful was reached, so an exception from the adapter rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAccessory.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(String uuid) {
    // The shared statement is acquired before the transaction opens and released in finally only
    // after the transaction ends, so it is returned on every path.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccessoryId.acquire();
    __db.beginTransaction();
    try {
      // A null uuid binds NULL, and since = NULL is never true in SQL, no row is deleted and 0 is
      // returned.
      if (uuid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, uuid);
      }
      // Number of rows removed, or 0 when no accessory_uuid matched.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAccessoryId.release(_stmt);
    }
  }

  @Override
  public List<Accessory> queryByCube(String hostUuid) {
    final String _sql = "SELECT * FROM accessory_new WHERE host_uuid = ?";
    // Pooled query object sized for one argument; it is released only after the cursor is closed,
    // as the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (hostUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hostUuid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // getCount sizes the list up front; no matching rows give an empty list, never null.
      final List<Accessory> _result = new ArrayList<Accessory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Accessory _item = cursorToAccessory(_cursor);;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up each column index by name, so it works on any result that carries these column names.
   * Because it is called once per row, it repeats the lookups for each row.
   */
  private Accessory cursorToAccessory(Cursor cursor) {
    int _cursorIndexOfAccessoryUuid = cursor.getColumnIndex("accessory_uuid");
    int _cursorIndexOfHostUuid = cursor.getColumnIndex("host_uuid");
    int _cursorIndexOfIdentify = cursor.getColumnIndex("identify");
    int _cursorIndexOfAccessoryName = cursor.getColumnIndex("accessory_name");
    int _cursorIndexOfManufacturer = cursor.getColumnIndex("manufacturer");
    int _cursorIndexOfSerialNum = cursor.getColumnIndex("serial_num");
    int _cursorIndexOfModel = cursor.getColumnIndex("model");
    int _cursorIndexOfFwVersion = cursor.getColumnIndex("fw_version");
    int _cursorIndexOfHwVersion = cursor.getColumnIndex("hw_version");
    int _cursorIndexOfSwVersion = cursor.getColumnIndex("sw_version");
    int _cursorIndexOfState = cursor.getColumnIndex("state");
    int _cursorIndexOfMute = cursor.getColumnIndex("mute");

    Accessory _item;
    _item = new Accessory();
    // getColumnIndex gives -1 for a column the result lacks, and that field then keeps the value
    // new Accessory() gave it.
    if (_cursorIndexOfAccessoryUuid != -1) {
      final String _tmpConcertId;
      _tmpConcertId = cursor.getString(_cursorIndexOfAccessoryUuid);
      _item.id = _tmpConcertId;
    }
    if (_cursorIndexOfHostUuid != -1) {
      final String _tmpHostId;
      _tmpHostId = cursor.getString(_cursorIndexOfHostUuid);
      _item.hostId = _tmpHostId;
    }
    if (_cursorIndexOfIdentify != -1) {
      final boolean _tmpEnabled;
      final int _tmp;
      _tmp = cursor.getInt(_cursorIndexOfIdentify);
      // Any nonzero integer reads as true, so 2 gives enabled = true and only 0 gives false.
      _tmpEnabled = _tmp != 0;
      _item.enabled = _tmpEnabled;
    }
    if (_cursorIndexOfAccessoryName != -1) {
      final String _tmpServiceAreaName;
      _tmpServiceAreaName = cursor.getString(_cursorIndexOfAccessoryName);
      _item.name = _tmpServiceAreaName;
    }
    if (_cursorIndexOfManufacturer != -1) {
      final String _tmpManufacturer;
      _tmpManufacturer = cursor.getString(_cursorIndexOfManufacturer);
      _item.manufacturer = _tmpManufacturer;
    }
    if (_cursorIndexOfSerialNum != -1) {
      final String _tmpSerialNumber;
      _tmpSerialNumber = cursor.getString(_cursorIndexOfSerialNum);
      _item.serialNumber = _tmpSerialNumber;
    }
    if (_cursorIndexOfModel != -1) {
      final String _tmpModel;
      _tmpModel = cursor.getString(_cursorIndexOfModel);
      _item.model = _tmpModel;
    }
    if (_cursorIndexOfFwVersion != -1) {
      final String _tmpFirmwareVersion;
      _tmpFirmwareVersion = cursor.getString(_cursorIndexOfFwVersion);
      _item.firmwareVersion = _tmpFirmwareVersion;
    }
    if (_cursorIndexOfHwVersion != -1) {
      final String _tmpLastSeen;
      _tmpLastSeen = cursor.getString(_cursorIndexOfHwVersion);
      _item.lastSeen = _tmpLastSeen;
    }
    if (_cursorIndexOfSwVersion != -1) {
      final String _tmpLocation;
      _tmpLocation = cursor.getString(_cursorIndexOfSwVersion);
      _item.location = _tmpLocation;
    }
    if (_cursorIndexOfState != -1) {
      final int _tmp_1;
      _tmp_1 = cursor.getInt(_cursorIndexOfState);
      _item.state = StateConverter.toState(_tmp_1);
    }
    if (_cursorIndexOfMute != -1) {
      final boolean _tmpSelected;
      final int _tmp_2;
      _tmp_2 = cursor.getInt(_cursorIndexOfMute);
      _tmpSelected = _tmp_2 == 0 ? false : true;
      _item.selected = _tmpSelected;
    }
    return _item;
  }
}
