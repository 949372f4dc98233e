/*
 * Persists AssociatedCube records in the cube table through Room, scoped by user id. Each write
 * runs in its own transaction, using an insertion adapter and three shared statements built once
 * in the constructor: an auth update, a single-cube delete and a delete of all cubes of a user.
 * Reads build pooled RoomSQLiteQuery objects and turn each row into an AssociatedCube with
 * cursorToCube; queryUuidsOutside is the one read that takes only the uuid column. Every acquired
 * statement or query is released in a finally block after its cursor or transaction is closed.
 */
package com.quavofen.ecogenie.associate.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.AssociatedCube;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for table cube. Lookups, updates and single deletes match on user_id together with
 * uuid. Column-to-field pairs: type is deviceType, capability is capabilityFlag, role is
 * role, auth is authToken and fw_version is firmwareVersion. bind() and cursorToCube() must
 * agree.
 */
public final class CubeDaoImpl implements CubeDao {
    /**
     * Database shared by all statements and transactions of this DAO.
     */
    private final RoomDatabase __db;

    /**
     * Adapter for the INSERT OR REPLACE that insert uses.
     */
    private final EntityInsertionAdapter<AssociatedCube> __insertionAdapterOfAssociatedCube;

    /**
     * Shared UPDATE used by updateAuthToken; its placeholders are auth, user_id and uuid, in that
     * order.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateAuth;

    /**
     * Shared DELETE used by delete(userId, uuid).
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteCube;

    /**
     * Shared DELETE used by deleteByUser.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

    public CubeDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAssociatedCube = new EntityInsertionAdapter<AssociatedCube>(__db) {
            @Override
            public String createQuery() {
                // The nine placeholders follow this column order, so bind must fill positions 1 to
                // 9 in the same order. A row clashing on a unique or primary key is replaced
                // rather than rejected.
                return "INSERT OR REPLACE INTO `cube`(`user_id`,`uuid`,`name`,`type`,`capability`,`role`,`auth`,`fw_version`,`service_area_id`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AssociatedCube value) {
                if (value.userId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.userId);
                }
                if (value.uuid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uuid);
                }
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                // deviceType and capabilityFlag are primitives, so they bind directly with no null
                // branch. cursorToCube reads capability back with getLong, so the full long value
                // survives.
                stmt.bindLong(4, value.deviceType);
                stmt.bindLong(5, value.capabilityFlag);
                if (value.role == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.role);
                }
                if (value.authToken == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.authToken);
                }
                if (value.firmwareVersion == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.firmwareVersion);
                }
                // serviceAreaId is bound as an integer; queryByServiceArea and queryUuidsOutside
                // filter on this column.
                stmt.bindLong(9, value.serviceAreaId);
            }
        };
        this.__preparedStmtOfUpdateAuth = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE cube SET auth = ? WHERE user_id = ? AND uuid = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteCube = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM cube WHERE user_id = ? AND uuid = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByUserId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM cube WHERE user_id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(AssociatedCube item) {
        // One transaction per insert. endTransaction rolls back unless setTransactionSuccessful
        // ran, so an exception from the adapter leaves no partial write.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAssociatedCube.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByUser(String userId) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserId.acquire();
        __db.beginTransaction();
        try {
            if (userId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, userId);
            }
            // The count of removed rows is not returned. A null userId binds NULL, which matches
            // no row.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByUserId.release(_stmt);
        }
    }

    @Override
    public List<AssociatedCube> queryAll(String userId) {
        // Adds an auth != condition to the user filter, so only rows passing it come back. A row
        // with NULL auth never passes, since a comparison with NULL is not true in SQL.
        final String _sql = "SELECT * FROM cube WHERE user_id = ? AND auth != \"\"";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // List capacity comes from getCount; no matching rows give an empty list, not null.
            final List<AssociatedCube> _result = new ArrayList<AssociatedCube>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AssociatedCube _item = cursorToCube(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateAuthToken(String uuid, String userId, String token) {
        // The parameter order (uuid, userId, token) differs from the placeholder order (auth,
        // user_id, uuid), so the binds below put token at 1, userId at 2 and uuid at 3.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAuth.acquire();
        __db.beginTransaction();
        try {
            if (token == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, token);
            }
            if (userId == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, userId);
            }
            if (uuid == null) {
                _stmt.bindNull(3);
            } else {
                _stmt.bindString(3, uuid);
            }
            // Only rows matching both user_id and uuid get the new token. If none match, nothing
            // changes and no error is raised.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateAuth.release(_stmt);
        }
    }

    @Override
    public AssociatedCube query(String userId, String uuid) {
        // Both user_id and uuid must match; a null for either one binds NULL and so finds no row.
        final String _sql = "SELECT * FROM cube WHERE user_id = ? and uuid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        _argIndex = 2;
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Only the first row is read. An empty cursor makes the method return null, so callers
            // must handle that case.
            if(_cursor.moveToFirst()) {
                return cursorToCube(_cursor);
            }
            else{
                return null;
            }
        } finally {
            // The cursor is closed before the query object goes back to the pool, on both the
            // found and the not-found path.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int delete(String userId, String uuid) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCube.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            // Returns how many rows were removed: 0 when no cube of that user has that uuid.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteCube.release(_stmt);
        }
    }

    @Override
    public List<AssociatedCube> queryAssociated(String userId) {
        // Unlike queryAll, this query applies no auth condition, so it returns every cube stored
        // for the user.
        final String _sql = "SELECT * FROM cube WHERE user_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final List<AssociatedCube> _result = new ArrayList<AssociatedCube>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AssociatedCube _item = cursorToCube(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AssociatedCube> queryByServiceArea(String userId, int serviceAreaId) {
        final String _sql = "SELECT * FROM cube WHERE user_id = ? AND service_area_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        _argIndex = 2;
        // The int area id is bound through bindLong, the integer binding; a cube matches only if
        // its service_area_id equals it exactly.
        _statement.bindLong(_argIndex, serviceAreaId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final List<AssociatedCube> _result = new ArrayList<AssociatedCube>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AssociatedCube _item = cursorToCube(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> queryUuidsOutside(String userId, List<Integer> serviceAreaIds) {
        // The SQL text depends on the list length, so it is built on each call rather than
        // prepared once. For ids [3, 5] it ends in NOT IN (?,?), with userId at index 1, 3 at
        // index 2 and 5 at index 3.
        StringBuilder _query = StringUtil.newStringBuilder();
        _query.append("SELECT uuid FROM cube WHERE user_id = ");
        _query.append("?");
        _query.append(" AND service_area_id NOT IN (");
        // A null list throws NullPointerException here, before any query object is acquired.
        final int _inputSize = serviceAreaIds.size();
        StringUtil.appendPlaceholders(_query, _inputSize);
        _query.append(")");
        final String _sql = _query.toString();
        // One argument for userId plus one per list entry; this must equal the number of
        // placeholders appended above.
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        _argIndex = 2;
        for (Integer _item : serviceAreaIds) {
            // A null entry binds NULL, and in SQL a NOT IN list holding NULL is never true, so a
            // single null entry makes the result empty.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item.intValue());
            }
            _argIndex++;
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item_1;
                // Column 0 is uuid, the only column this query selects.
                _item_1 = _cursor.getString(0);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Resolves each column index by name, so it works on any result that carries these column
     * names. A column the result lacks (index -1) leaves that field at the value new
     * AssociatedCube() gave it.
     */
    private AssociatedCube cursorToCube(final Cursor cursor) {
        final int _cursorIndexOfUserId = cursor.getColumnIndex("user_id");
        final int _cursorIndexOfUuid = cursor.getColumnIndex("uuid");
        final int _cursorIndexOfName = cursor.getColumnIndex("name");
        final int _cursorIndexOfType = cursor.getColumnIndex("type");
        final int _cursorIndexOfCapability = cursor.getColumnIndex("capability");
        final int _cursorIndexOfRole = cursor.getColumnIndex("role");
        final int _cursorIndexOfAuth = cursor.getColumnIndex("auth");
        final int _cursorIndexOfFwVersion = cursor.getColumnIndex("fw_version");
        final int _cursorIndexOfServiceAreaId = cursor.getColumnIndex("service_area_id");
        AssociatedCube _item;
        _item = new AssociatedCube();
        if (_cursorIndexOfUserId != -1) {
            final String _tmpUserId;
            _tmpUserId = cursor.getString(_cursorIndexOfUserId);
            _item.userId = _tmpUserId;
        }
        if (_cursorIndexOfUuid != -1) {
            final String _tmpUuid;
            _tmpUuid = cursor.getString(_cursorIndexOfUuid);
            _item.uuid = _tmpUuid;
        }
        if (_cursorIndexOfName != -1) {
            final String _tmpName;
            _tmpName = cursor.getString(_cursorIndexOfName);
            _item.name = _tmpName;
        }
        if (_cursorIndexOfType != -1) {
            final int _tmpProductId;
            _tmpProductId = cursor.getInt(_cursorIndexOfType);
            _item.deviceType = _tmpProductId;
        }
        if (_cursorIndexOfCapability != -1) {
            final long _tmpCapabilityFlag;
            _tmpCapabilityFlag = cursor.getLong(_cursorIndexOfCapability);
            _item.capabilityFlag = _tmpCapabilityFlag;
        }
        if (_cursorIndexOfRole != -1) {
            final String _tmpRole;
            _tmpRole = cursor.getString(_cursorIndexOfRole);
            _item.role = _tmpRole;
        }
        if (_cursorIndexOfAuth != -1) {
            final String _tmpAuthToken;
            _tmpAuthToken = cursor.getString(_cursorIndexOfAuth);
            _item.authToken = _tmpAuthToken;
        }
        if (_cursorIndexOfFwVersion != -1) {
            final String _tmpFirmwareVersion;
            _tmpFirmwareVersion = cursor.getString(_cursorIndexOfFwVersion);
            _item.firmwareVersion = _tmpFirmwareVersion;
        }
        if (_cursorIndexOfServiceAreaId != -1) {
            final int _tmpServiceAreaId;
            _tmpServiceAreaId = cursor.getInt(_cursorIndexOfServiceAreaId);
            _item.serviceAreaId = _tmpServiceAreaId;
        }
        return _item;
    }
}
