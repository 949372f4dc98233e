/*
 * Keeps Invitation objects in the `invitation` table of a Room database and reads them back. The
 * device-name list is stored as JSON text and the status as an integer code, both through
 * Invitation.InvitationConverter. The fixed statements are compiled once in the constructor and
 * shared across calls. Methods that filter on a list of statuses or ids build their SQL on each
 * call, with one placeholder per list element. Every write runs inside its own transaction, so a
 * thrown exception rolls back everything that call did. Reads map each cursor row through
 * readInvitation, and observeCount returns a LiveData count that is recomputed whenever the table
 * is invalidated.
 */
package com.quavofen.ecogenie.associate.db;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.Invitation;
import app.model.Invitation.InvitationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InvitationDaoImpl implements InvitationDao {
  private final RoomDatabase database;

  // Used by insert and updateAll. A row that conflicts on a key or unique constraint replaces the
  // stored row.
  private final EntityInsertionAdapter<Invitation> insertOrReplaceAdapter;

  // Used by insertAll. A conflicting row is skipped and the stored row is left unchanged.
  private final EntityInsertionAdapter<Invitation> insertOrIgnoreAdapter;

  // Shared compiled statements hand out one statement through acquire. Each user must call release
  // in a finally block so that later calls can reuse it.
  private final SharedSQLiteStatement updateStateStatement;

  private final SharedSQLiteStatement deleteByInvitationIdStatement;

  private final SharedSQLiteStatement deleteByUserStatement;

  public InvitationDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<Invitation>(database) {
      // Bind positions 1 to 7 must follow the column order in createQuery: userId, invitationId,
      // serviceAreaId, userRoleId, ownerName (invitation_owner_name), deviceNames (device_name),
      // status (state).
      @Override
      public void bind(SupportSQLiteStatement statement, Invitation value) {
        if (value.userId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.userId);
        }
        statement.bindLong(2, value.invitationId);
        statement.bindLong(3, value.serviceAreaId);
        statement.bindLong(4, value.userRoleId);
        if (value.ownerName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.ownerName);
        }
        final String _tmp;
        // The device-name list becomes one JSON string. If the converter returns null, the column
        // is stored as SQL NULL.
        _tmp = Invitation.InvitationConverter.listToJson(value.deviceNames);
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        // Status is stored as its integer code. The state filters in the queries below bind codes
        // from the same toCode, so stored rows and filters use one encoding.
        statement.bindLong(7, Invitation.InvitationConverter.toCode(value.status));
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `invitation`(`user_id`,`invitation_id`,`service_area_id`,`user_role_id`,`invitation_owner_name`,`device_name`,`state`) VALUES (?,?,?,?,?,?,?)";
      }
    };
    // Binds the same seven positions as insertOrReplaceAdapter. A change to the column list has to
    // be made in both adapters and in readInvitation.
    this.insertOrIgnoreAdapter = new EntityInsertionAdapter<Invitation>(database) {
      @Override
      public void bind(SupportSQLiteStatement statement, Invitation value) {
        if (value.userId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.userId);
        }
        statement.bindLong(2, value.invitationId);
        statement.bindLong(3, value.serviceAreaId);
        statement.bindLong(4, value.userRoleId);
        if (value.ownerName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.ownerName);
        }
        final String _tmp;
        _tmp = Invitation.InvitationConverter.listToJson(value.deviceNames);
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        statement.bindLong(7, Invitation.InvitationConverter.toCode(value.status));
      }

      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `invitation`(`user_id`,`invitation_id`,`service_area_id`,`user_role_id`,`invitation_owner_name`,`device_name`,`state`) VALUES (?,?,?,?,?,?,?)";
      }
    };
    this.updateStateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Bound by changeStatus: 1 is the new state code, 2 is the current state code and 3 is
        // userId. Only rows that are already in the current state are changed.
        final String _query = "UPDATE invitation SET state = ? WHERE state = ? AND user_id = ?";
        return _query;
      }
    };
    this.deleteByInvitationIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM invitation WHERE invitation_id = ?";
        return _query;
      }
    };
    this.deleteByUserStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM invitation WHERE user_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void updateAll(List<Invitation> invitations) {
    // The whole list is written in one transaction. If any insert throws, setTransactionSuccessful
    // is skipped and none of the rows are kept.
    database.beginTransaction();
    try {
      insertOrReplaceAdapter.insert(invitations);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteByStatus(String userId, List<InvitationStatus> statuses) {
    // The SQL is built on each call because the IN list needs one placeholder per status. For two
    // statuses it reads "... WHERE user_id = ? AND state IN (?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM invitation WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND state IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // compileStatement gives a new statement on each call, unlike the shared ones, because the
    // text changes with the list length.
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    // userId takes position 1, so the status codes fill positions 2 onward in list order.
    _argIndex = 2;
    for (InvitationStatus _item : statuses) {
      _stmt.bindLong(_argIndex, Invitation.InvitationConverter.toCode(_item));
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

  @Override
  public void insert(Invitation invitation) {
    database.beginTransaction();
    try {
      // Goes through the replacing adapter, so inserting an invitation that already exists
      // overwrites it.
      insertOrReplaceAdapter.insert(invitation);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Invitation> queryByStatus(String userId, List<InvitationStatus> statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM invitation WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND state IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the placeholder count: one for userId plus one per status. For
    // example, three statuses give four arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    for (InvitationStatus _item : statuses) {
      _statement.bindLong(_argIndex, Invitation.InvitationConverter.toCode(_item));
      _argIndex++;
    }
    final Cursor _cursor = database.query(_statement);
    try {
      // getCount presizes the list, and rows are added in cursor order.
      List<Invitation> _result = new ArrayList<>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        Invitation _item_1;
        _item_1 = readInvitation(_cursor);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws. The query
      // must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(List<Invitation> invitations) {
    database.beginTransaction();
    try {
      // Rows that conflict with stored ones are skipped rather than overwritten, unlike updateAll.
      insertOrIgnoreAdapter.insert(invitations);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void changeStatus(String userId, InvitationStatus from, InvitationStatus to) {
    // The shared statement is acquired before the transaction starts. It is released only after
    // endTransaction, in the finally block.
    final SupportSQLiteStatement _stmt = updateStateStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      // The target state goes in first because it fills the SET placeholder, which comes before
      // the WHERE placeholders.
      _stmt.bindLong(_argIndex, Invitation.InvitationConverter.toCode(to));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, Invitation.InvitationConverter.toCode(from));
      _argIndex = 3;
      if (userId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, userId);
      }
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateStateStatement.release(_stmt);
    }
  }

  @Override
  public void delete(int invitationId) {
    final SupportSQLiteStatement _stmt = deleteByInvitationIdStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      // Removes the row with this invitation id, whatever its user or state.
      _stmt.bindLong(_argIndex, invitationId);
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByInvitationIdStatement.release(_stmt);
    }
  }

  @Override
  public void updateStatus(String userId, int areaId, List<InvitationStatus> statuses) {
    // Removes rows that match this user, service area areaId and one of statuses. The bind
    // positions are 1 for userId, 2 for areaId, then the status codes from 3 onward.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM invitation WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND service_area_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND state IN (");
    final int _inputSize = statuses.size();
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
    _stmt.bindLong(_argIndex, areaId);
    _argIndex = 3;
    for (InvitationStatus _item : statuses) {
      _stmt.bindLong(_argIndex, Invitation.InvitationConverter.toCode(_item));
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

  @Override
  public void deleteByUser(String userId) {
    // Removes every invitation row for this user, whatever its state.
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
  public LiveData<Integer> observeCount(String userId, List<InvitationStatus> statuses) {
    // The SQL and bindings are built once here. The resulting query is captured by the LiveData
    // and rerun on each recompute, so it is not released after a single read.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(invitation_id) FROM invitation WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND state IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    for (InvitationStatus _item : statuses) {
      _statement.bindLong(_argIndex, Invitation.InvitationConverter.toCode(_item));
      _argIndex++;
    }
    // compute runs on the database's query executor, and it runs again after invalidate() is
    // called.
    return new ComputableLiveData<Integer>(database.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Integer compute() {
        // The observer is created and registered on the first compute only. addWeakObserver holds
        // it weakly, so this field keeps it alive for as long as the LiveData object lives.
        if (_observer == null) {
          // Recompute the count whenever the invitation table changes.
          _observer = new InvalidationTracker.Observer("invitation") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          database.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          final Integer _result;
          // A missing row, or a NULL in the first column, is emitted as null rather than 0.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is reused by every recompute, so it is returned to the pool only when this
        // object is finalized.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<Invitation> query(String userId, int areaId, List<InvitationStatus> statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM invitation WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND service_area_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND state IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There are two fixed arguments, userId and areaId, plus one per status. For example, two
    // statuses give four arguments bound at positions 1 to 4.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, areaId);
    _argIndex = 3;
    for (InvitationStatus _item : statuses) {
      _statement.bindLong(_argIndex, Invitation.InvitationConverter.toCode(_item));
      _argIndex++;
    }
    final Cursor _cursor = database.query(_statement);
    try {
      List<Invitation> _result = new ArrayList<>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        Invitation _item_1;
        _item_1 = readInvitation(_cursor);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteExcept(String userId, List<Integer> invitationIds,
      List<InvitationStatus> statuses) {
    // Deletes the user's rows in the given states whose invitation_id is not in invitationIds.
    // Among those states, only the listed ids survive.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM invitation WHERE user_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND invitation_id NOT IN (");
    final int _inputSize = invitationIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND state IN (");
    final int _inputSize_1 = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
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
    for (Integer _item : invitationIds) {
      // A null id in the list is bound as SQL NULL.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The status codes start right after the id placeholders. With three ids at positions 2 to 4,
    // the first status goes to position 5.
    _argIndex = 2 + _inputSize;
    for (InvitationStatus _item_1 : statuses) {
      _stmt.bindLong(_argIndex, Invitation.InvitationConverter.toCode(_item_1));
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
  // select, and the matching field keeps the value new Invitation() gave it.
  private Invitation readInvitation(final Cursor _cursor) {
    final int _cursorIndexOfSenderId = _cursor.getColumnIndex("user_id");
    final int _cursorIndexOfSequence = _cursor.getColumnIndex("invitation_id");
    final int _cursorIndexOfPriority = _cursor.getColumnIndex("service_area_id");
    final int _cursorIndexOfFlags = _cursor.getColumnIndex("user_role_id");
    final int _cursorIndexOfNote = _cursor.getColumnIndex("invitation_owner_name");
    final int _cursorIndexOfTags = _cursor.getColumnIndex("device_name");
    final int _cursorIndexOfStatus = _cursor.getColumnIndex("state");
    final Invitation _item;
    _item = new Invitation();
    if (_cursorIndexOfSenderId != -1) {
      _item.userId = _cursor.getString(_cursorIndexOfSenderId);
    }
    if (_cursorIndexOfSequence != -1) {
      _item.invitationId = _cursor.getInt(_cursorIndexOfSequence);
    }
    if (_cursorIndexOfPriority != -1) {
      _item.serviceAreaId = _cursor.getInt(_cursorIndexOfPriority);
    }
    if (_cursorIndexOfFlags != -1) {
      _item.userRoleId = _cursor.getInt(_cursorIndexOfFlags);
    }
    if (_cursorIndexOfNote != -1) {
      _item.ownerName = _cursor.getString(_cursorIndexOfNote);
    }
    // The stored JSON text is turned back into the device-name list by jsonToList.
    final List<String> _tmpInvitationConverterjsonToList;
    if (_cursorIndexOfTags != -1) {
      final String _tmp;
      _tmp = _cursor.getString(_cursorIndexOfTags);
      _tmpInvitationConverterjsonToList = Invitation.InvitationConverter.jsonToList(_tmp);
      _item.deviceNames = _tmpInvitationConverterjsonToList;
    }
    final InvitationStatus _tmpInvitationConverterstateFromCode;
    // The integer code is turned back into a status by toStatus, the reverse of the toCode used
    // when writing.
    if (_cursorIndexOfStatus != -1) {
      final int _tmp_1;
      _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
      _tmpInvitationConverterstateFromCode = Invitation.InvitationConverter.toStatus(_tmp_1);
      _item.status = _tmpInvitationConverterstateFromCode;
    }
    return _item;
  }
}
