/*
 * Keeps ServiceAreaInfo rows in the `service_area_new` table and reads them back. Both insert
 * paths share one replacing adapter. The fixed per-user deletes use shared compiled statements,
 * while deleteExcept builds its SQL on each call to fit its list of ids. Each write runs in its
 * own transaction. query finds a device's area through a subquery on the `cube` table and maps the
 * first match with readServiceArea.
 */
package com.quavofen.ecogenie.associate.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.ServiceAreaInfo;

import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ServiceAreaDaoImpl implements ServiceAreaDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<ServiceAreaInfo> insertAdapter;

  private final SharedSQLiteStatement deleteByUserAndAreaStatement;

  private final SharedSQLiteStatement deleteByUserStatement;

  public ServiceAreaDaoImpl(RoomDatabase database) {
    this.database = database;
    // Used by both insert and insertAll. A row that conflicts on a key overwrites the stored one.
    this.insertAdapter = new EntityInsertionAdapter<ServiceAreaInfo>(database) {
      // Positions 1 to 6 follow the column list in createQuery: userId, serviceAreaId, areaName,
      // ownerName, memberCount (member_cunt) and accessRole.
      @Override
      public void bind(SupportSQLiteStatement statement, ServiceAreaInfo value) {
        if (value.userId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.userId);
        }
        statement.bindLong(2, value.serviceAreaId);
        if (value.areaName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.areaName);
        }
        if (value.ownerName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.ownerName);
        }
        statement.bindLong(5, value.memberCount);
        statement.bindLong(6, value.accessRole);
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `service_area_new`(`user_id`,`service_area_id`,`area_name`,`owner_name`,`member_cunt`,`access_role`) VALUES (?,?,?,?,?,?)";
      }
    };
    this.deleteByUserAndAreaStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Bound by setCurrent: 1 is userId and 2 is service_area_id. It removes that user's row
        // for that area.
        final String _query = "DELETE FROM service_area_new WHERE user_id = ? AND service_area_id = ?";
        return _query;
      }
    };
    this.deleteByUserStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM service_area_new WHERE user_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(ServiceAreaInfo serviceArea) {
    database.beginTransaction();
    try {
      insertAdapter.insert(serviceArea);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertAll(List<ServiceAreaInfo> serviceAreas) {
    database.beginTransaction();
    try {
      insertAdapter.insert(serviceAreas);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void setCurrent(String userId, int areaId) {
    // Runs the delete for this userId and areaId inside a transaction. The shared statement is
    // released after the transaction ends.
    final SupportSQLiteStatement _stmt = deleteByUserAndAreaStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      if (userId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, userId);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, areaId);
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByUserAndAreaStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByUser(String userId) {
    final SupportSQLiteStatement _stmt = deleteByUserStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      if (userId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, userId);
      }
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByUserStatement.release(_stmt);
    }
  }

  @Override
  public ServiceAreaInfo query(String userId, String deviceUuid) {
    // userId is bound twice: position 1 filters the outer table, position 2 the cube subquery, and
    // position 3 is the device uuid. If no cube row matches, the subquery yields NULL, the
    // equality matches nothing, and the method returns null.
    final String _sql = "SELECT * FROM service_area_new WHERE user_id = ? AND service_area_id = (SELECT service_area_id FROM cube WHERE (user_id = ? AND uuid = ?))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    if (deviceUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceUuid);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final ServiceAreaInfo _result;
      // Only the first row is mapped; any further matching rows are ignored.
      if (_cursor.moveToFirst()) {
        _result = readServiceArea(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteExcept(String userId, List<Integer> areaIds) {
    // For areaIds [4, 7] the SQL reads "... user_id = ? AND service_area_id NOT IN (?,?)", and the
    // ids bind at positions 2 and 3. Every other area row of that user is deleted.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM service_area_new WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND service_area_id NOT IN (");
    final int _inputSize = areaIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    for (Integer _item : areaIds) {
      // A null id in the list is bound as SQL NULL.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  // Maps the cursor's current row. getColumnIndex returns -1 for a column the query did not
  // select, and the matching field keeps the value new ServiceAreaInfo() gave it.
  private ServiceAreaInfo readServiceArea(final Cursor _cursor) {
    final int _cursorIndexOfUserId = _cursor.getColumnIndex("user_id");
    final int _cursorIndexOfId = _cursor.getColumnIndex("service_area_id");
    final int _cursorIndexOfName = _cursor.getColumnIndex("area_name");
    final int _cursorIndexOfOwnerName = _cursor.getColumnIndex("owner_name");
    // The column is named member_cunt in the table and feeds the memberCount field.
    final int _cursorIndexOfMemberCount = _cursor.getColumnIndex("member_cunt");
    final int _cursorIndexOfAccessRole = _cursor.getColumnIndex("access_role");
    final ServiceAreaInfo _item;
    _item = new ServiceAreaInfo();
    if (_cursorIndexOfUserId != -1) {
      _item.userId = _cursor.getString(_cursorIndexOfUserId);
    }
    if (_cursorIndexOfId != -1) {
      _item.serviceAreaId = _cursor.getInt(_cursorIndexOfId);
    }
    if (_cursorIndexOfName != -1) {
      _item.areaName = _cursor.getString(_cursorIndexOfName);
    }
    if (_cursorIndexOfOwnerName != -1) {
      _item.ownerName = _cursor.getString(_cursorIndexOfOwnerName);
    }
    if (_cursorIndexOfMemberCount != -1) {
      _item.memberCount = _cursor.getInt(_cursorIndexOfMemberCount);
    }
    if (_cursorIndexOfAccessRole != -1) {
      _item.accessRole = _cursor.getInt(_cursorIndexOfAccessRole);
    }
    return _item;
  }
}
