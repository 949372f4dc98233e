/*
 * Reads and writes rows of the cube_event table through Room. One INSERT OR IGNORE adapter handles
 * inserts, four reusable SharedSQLiteStatements handle targeted updates and deletes, and
 * RoomSQLiteQuery objects back the reads. Each write runs inside a transaction on the held
 * RoomDatabase, and each acquired shared statement is released after that transaction ends. Reads
 * that return LiveData wrap their query in ComputableLiveData: the first compute registers a weak
 * invalidation observer on cube_event, and any later change to that table re-runs the query on the
 * database's query executor. Rows become EventMessage objects through fromCursor, which maps
 * columns by name.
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

import app.model.EventMessage;
import app.model.EventMessage.MessageStatus;
import app.model.EventMessage.MessageStatusHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class CubeEventDaoImpl extends CubeEventDao {
    /**
     * Owns every statement built here and supplies the transaction calls, the query executor and
     * the invalidation tracker that the LiveData reads rely on.
     */
    private final RoomDatabase database;

    /**
     * Used by both list and single insert; with OR IGNORE, a row that conflicts with a table
     * constraint is skipped and the stored row stays as it was, so inserting the same event again
     * does not overwrite it.
     */
    private final EntityInsertionAdapter<EventMessage> insertionAdapter;

    /**
     * Deletes one account's rows inside an inclusive timestamp range; acquired and released around
     * each deleteRange call.
     */
    private final SharedSQLiteStatement deleteRangeStatement;

    /**
     * Deletes every row for one gateway_id; used by delete.
     */
    private final SharedSQLiteStatement deleteByDeviceStatement;

    /**
     * Fills in thumbnail only where it is still empty; used by update.
     */
    private final SharedSQLiteStatement updateThumbnailStatement;

    /**
     * Moves one account's rows from one status code to another; used by updateStatus.
     */
    private final SharedSQLiteStatement updateStatusStatement;

    /**
     * Builds every adapter and statement up front; a SharedSQLiteStatement compiles its SQL on
     * first acquire and then reuses that compiled statement for calls that do not overlap.
     */
    public CubeEventDaoImpl(final RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<EventMessage>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `cube_event`(`acc_id`,`char_type`,`timestamp`,`gateway_id`,`msg`,`thumbnail`,`status`,`msg_id`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EventMessage value) {
                if (value.cubeId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.cubeId);
                }
                if (value.messageId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.messageId);
                }
                stmt.bindLong(3, value.createdAt);
                if (value.sender == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.sender);
                }
                if (value.text == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.text);
                }
                if (value.detail == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.detail);
                }
                // status is stored as the integer from MessageStatusHelper.toCode, and fromCursor
                // reverses it with fromCode, so the two mappings must stay in step.
                stmt.bindLong(7, MessageStatusHelper.toCode(value.status));
                stmt.bindLong(8, value.readFlag);
            }
        };
        // The adapter and statements that are not assigned are built but never used by this DAO.
        new EntityInsertionAdapter<EventMessage>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `cube_event`(`acc_id`,`char_type`,`timestamp`,`gateway_id`,`msg`,`thumbnail`,`status`,`msg_id`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EventMessage value) {
                if (value.cubeId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.cubeId);
                }
                if (value.messageId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.messageId);
                }
                stmt.bindLong(3, value.createdAt);
                if (value.sender == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.sender);
                }
                if (value.text == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.text);
                }
                if (value.detail == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.detail);
                }
                stmt.bindLong(7, MessageStatusHelper.toCode(value.status));
                stmt.bindLong(8, value.readFlag);
            }
        };
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE cube_event set status = 3 WHERE thumbnail = ? AND gateway_id = ?";
            }
        };
        deleteRangeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matches rows for account ?1 whose msg_id is not 0 and whose timestamp lies
                // between ?2 and ?3 inclusive; a row with NULL msg_id is kept, since NOT IN yields
                // NULL rather than true for it.
                return "DELETE FROM cube_event WHERE acc_id = ? AND msg_id NOT IN (0)AND timestamp BETWEEN ? AND ?";
            }
        };
        deleteByDeviceStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM cube_event WHERE gateway_id = ?";
            }
        };
        updateThumbnailStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Only rows with no thumbnail yet, NULL or the empty string, are changed, so a
                // thumbnail already set is never replaced; char_type, gateway_id and an inclusive
                // timestamp range narrow the match further.
                return "UPDATE cube_event SET thumbnail = ? WHERE (thumbnail IS NULL OR thumbnail = '') AND char_type = ? AND gateway_id = ? AND timestamp BETWEEN ? AND ?";
            }
        };
        updateStatusStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE cube_event SET status = ? WHERE acc_id = ? AND status IN(?)";
            }
        };
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM cube_event";
            }
        };
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE cube_event SET status = 3 WHERE gateway_id = ? AND thumbnail = ?";
            }
        };
    }


    /**
     * Wraps the single insert in a transaction, so the row is committed only once
     * setTransactionSuccessful is reached; if the adapter throws, endTransaction rolls the write
     * back.
     */
    @Override
    public void insert(final EventMessage item) {
        database.beginTransaction();
        try {
            insertionAdapter.insert(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The whole list goes through one transaction: either every row not ignored by OR IGNORE is
     * written or, if any insert throws, none of them are.
     */
    @Override
    public void insertAll(final List<EventMessage> messages) {
        database.beginTransaction();
        try {
            insertionAdapter.insert(messages);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertAll(final String id, final List<EventMessage> messages) {
        database.beginTransaction();
        // The inherited insertAll runs inside this transaction, so its writes on this database
        // commit or roll back together.
        try {
            super.insertAll(id, messages);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets thumbnail on matching rows that have none. clientId is matched against gateway_id, not
     * acc_id, and timeStart and timeEnd bound timestamp inclusively. Binding follows the
     * placeholder order thumbnail, charType, clientId, timeStart, timeEnd. The statement is
     * released in finally, after endTransaction, so it goes back for reuse even when the update
     * throws.
     */
    @Override
    public void update(final String clientId, final String charType, final long timeStart, final long timeEnd, final String thumbnail) {
        final SupportSQLiteStatement _stmt = updateThumbnailStatement.acquire();
        database.beginTransaction();
        try {
            if (thumbnail == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, thumbnail);
            }
            if (charType == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, charType);
            }
            if (clientId == null) {
                _stmt.bindNull(3);
            } else {
                _stmt.bindString(3, clientId);
            }
            _stmt.bindLong(4, timeStart);
            _stmt.bindLong(5, timeEnd);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateThumbnailStatement.release(_stmt);
        }
    }

    /**
     * Deletes account rows stamped within the inclusive range, keeping those whose msg_id is 0.
     * Example: deleteRange("a", 100, 200) removes account a's rows stamped 100 through 200, both
     * ends included, unless their msg_id is 0.
     */
    @Override
    public void deleteRange(final String accountId, final long timeStart, final long timeEnd) {
        final SupportSQLiteStatement _stmt = deleteRangeStatement.acquire();
        database.beginTransaction();
        try {
            if (accountId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, accountId);
            }
            _stmt.bindLong(2, timeStart);
            _stmt.bindLong(3, timeEnd);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteRangeStatement.release(_stmt);
        }
    }

    /**
     * The SQL puts the new status before the account and the old status, so binding follows the
     * SQL rather than the parameter order. Example: updateStatus("a", 0, 2) binds 2, "a", 0 and
     * turns every status-0 row of account a into status 2; rows in any other status are left
     * alone.
     */
    @Override
    public void updateStatus(final String accountId, final int statusFrom, final int status) {
        final SupportSQLiteStatement _stmt = updateStatusStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.bindLong(1, status);
            if (accountId == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, accountId);
            }
            _stmt.bindLong(3, statusFrom);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateStatusStatement.release(_stmt);
        }
    }

    /**
     * Deletes every row whose gateway_id equals clientId; a null clientId binds NULL, and
     * gateway_id = NULL matches no row, so nothing is removed.
     */
    @Override
    public void delete(final String clientId) {
        final SupportSQLiteStatement _stmt = deleteByDeviceStatement.acquire();
        database.beginTransaction();
        try {
            if (clientId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, clientId);
            }
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByDeviceStatement.release(_stmt);
        }
    }

    /**
     * Returns, newest first, one row per thumbnail for an account within a time window, leaving
     * out status 3. Rows with a NULL or empty thumbnail are grouped by their own timestamp
     * instead, so they stay separate unless two share a timestamp. Each group reports its
     * MIN(timestamp) under the name timestamp, and SQLite fills the other bare columns from that
     * earliest row.
     */
    @Override
    LiveData<List<EventMessage>> queryRangeOrdered(final String accountId,
                                                        final String messageStatusHeader, final long timeStart, final long timeEnd) {
        // The CASE switches the time filter: when messageStatusHeader is "noLimit" only timestamp
        // >= timeStart applies and timeEnd is ignored; otherwise timestamp must lie between
        // timeStart and timeEnd. A null header makes the comparison NULL, so the ELSE branch
        // applies.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT acc_id, char_type, MIN(timestamp) AS timestamp, gateway_id, msg, thumbnail, status, msg_id FROM cube_event WHERE acc_id = ? AND (CASE WHEN 'noLimit' = ? THEN timestamp >= ? ELSE timestamp BETWEEN ? AND ? END) AND status NOT IN(3) GROUP BY CASE WHEN thumbnail IS NULL OR thumbnail = '' THEN timestamp ELSE thumbnail END ORDER BY timestamp DESC", 5);
        if (accountId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountId);
        }
        if (messageStatusHeader == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, messageStatusHeader);
        }
        // timeStart fills both ?3 and ?4 because each CASE branch has its own placeholder for the
        // lower bound; for example timeStart 100 and timeEnd 200 bind 100, 100, 200.
        _statement.bindLong(3, timeStart);
        _statement.bindLong(4, timeStart);
        _statement.bindLong(5, timeEnd);
        // The query is bound once here and re-run on every recompute, so it cannot be released
        // when this method returns; finalize releases it when the LiveData wrapper is collected.
        return new ComputableLiveData<List<EventMessage>>(database.getQueryExecutor()) {
            // Kept in a field because the tracker holds it only weakly; this reference keeps the
            // observer reachable for as long as the ComputableLiveData lives.
            private InvalidationTracker.Observer observer;

            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            protected List<EventMessage> compute() {
                // Registered on the first compute only, which runs on the query executor; each
                // later invalidation of cube_event calls invalidate(), which schedules a new
                // compute and a fresh list.
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("cube_event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    // getCount sizes the list to the row count, so adding rows never grows the
                    // backing array.
                    final List<EventMessage> _result = new ArrayList<EventMessage>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final EventMessage _item = fromCursor(_cursor);
                        _result.add(_item);
                    }

                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        }.getLiveData();
    }

    /**
     * Uses the same account, window and status filter as queryRangeOrdered, including the
     * "noLimit" switch and the doubled timeStart binding, but returns every matching row
     * ungrouped, newest first.
     */
    @Override
    LiveData<List<EventMessage>> queryRange(final String accountId,
                                                 final String messageStatusHeader, final long timeStart, final long timeEnd) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM cube_event WHERE acc_id = ? AND (CASE WHEN 'noLimit' = ? THEN timestamp >= ? ELSE timestamp BETWEEN ? AND ? END) AND status NOT IN(3) ORDER BY timestamp DESC", 5);
        if (accountId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountId);
        }
        if (messageStatusHeader == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, messageStatusHeader);
        }
        _statement.bindLong(3, timeStart);
        _statement.bindLong(4, timeStart);
        _statement.bindLong(5, timeEnd);
        return new ComputableLiveData<List<EventMessage>>(database.getQueryExecutor()) {
            private InvalidationTracker.Observer observer;

            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            protected List<EventMessage> compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("cube_event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final List<EventMessage> _result = new ArrayList<EventMessage>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final EventMessage _item = fromCursor(_cursor);
                        _result.add(_item);
                    }

                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        }.getLiveData();
    }

    /**
     * Counts every row whose acc_id is not NULL, across all accounts and statuses, and re-emits
     * the count when cube_event changes. COUNT returns a single non-null row even for an empty
     * table, giving 0 there.
     */
    @Override
    public LiveData<Integer> observeUnreadCount() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(acc_id) FROM cube_event", 0);
        return new ComputableLiveData<Integer>(database.getQueryExecutor()) {
            private InvalidationTracker.Observer observer;

            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            protected Integer compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("cube_event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        }.getLiveData();
    }

    /**
     * Synchronous count of an account's rows with status 0, run on the calling thread. No LiveData
     * keeps the query alive, so it is released in finally together with the cursor; a cursor with
     * no row gives 0.
     */
    @Override
    public int count(String clientId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(acc_id) FROM cube_event WHERE acc_id = ? AND status IN(0)", 1);
        if (clientId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, clientId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Builds the IN list at run time with one placeholder per status: a two-element list yields
     * "IN (?,?)", and the codes from MessageStatusHelper.toCode fill ?1 and ?2 in list order. The
     * count spans all accounts. statusArray must not be null, since its size is read directly.
     */
    @Override
    public LiveData<Integer> observeCount(List<MessageStatus> statusArray) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT COUNT(acc_id) FROM cube_event WHERE status IN (");
        final int _inputSize = statusArray.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        // No fixed placeholders come before the list, so the argument count equals the list size.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
        int _argIndex = 1;
        for (MessageStatus _item : statusArray) {
            _statement.bindLong(_argIndex, MessageStatusHelper.toCode(_item));
            _argIndex ++;
        }
        return new ComputableLiveData<Integer>(database.getQueryExecutor()) {
            private InvalidationTracker.Observer observer;

            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            protected Integer compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("cube_event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        }.getLiveData();
    }

    /**
     * Returns the newest row for one account whose char_type is not '01' and whose status is not
     * 3, or null when none matches; ORDER BY timestamp DESC with LIMIT 1 picks the latest. A row
     * with NULL char_type is also excluded, since NOT IN yields NULL for it.
     */
    @Override
    public EventMessage query(final String clientId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM cube_event WHERE acc_id = ? AND char_type NOT IN('01') AND status NOT IN(3) ORDER BY timestamp DESC limit 1", 1);
        if (clientId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, clientId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final EventMessage _result;
            if (_cursor.moveToFirst()) {
                _result = fromCursor(_cursor);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Observes an account's rows whose thumbnail equals messageStatusHeader, oldest first. A null
     * header binds NULL, and thumbnail = NULL matches nothing, so the list is then empty.
     */
    @Override
    public LiveData<List<EventMessage>> observeByType(
            final String clientId, final String messageStatusHeader) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from cube_event WHERE acc_id = ? AND thumbnail = ? ORDER BY timestamp ASC", 2);
        if (clientId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, clientId);
        }
        if (messageStatusHeader == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, messageStatusHeader);
        }
        return new ComputableLiveData<List<EventMessage>>(database.getQueryExecutor()) {
            private InvalidationTracker.Observer observer;

            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            protected List<EventMessage> compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("cube_event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final List<EventMessage> _result = new ArrayList<EventMessage>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final EventMessage _item = fromCursor(_cursor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        }.getLiveData();
    }

    /**
     * Maps columns by name rather than position, so it serves both SELECT * and the explicit
     * column list of queryRangeOrdered, whose MIN(timestamp) is aliased back to timestamp.
     * getColumnIndex returns -1 for a missing column, and that field then keeps EventMessage's
     * default.
     */
    private EventMessage fromCursor(Cursor cursor) {
        final int _cursorIndexOfCubeId = cursor.getColumnIndex("acc_id");
        final int _cursorIndexOfMessageId = cursor.getColumnIndex("char_type");
        final int _cursorIndexOfCreatedAt = cursor.getColumnIndex("timestamp");
        final int _cursorIndexOfSender = cursor.getColumnIndex("gateway_id");
        final int _cursorIndexOfText = cursor.getColumnIndex("msg");
        final int _cursorIndexOfDetail = cursor.getColumnIndex("thumbnail");
        final int _cursorIndexOfStatus = cursor.getColumnIndex("status");
        final int _cursorIndexOfReadFlag = cursor.getColumnIndex("msg_id");
        final EventMessage item = new EventMessage();
        if (_cursorIndexOfCubeId != -1) {
            item.cubeId = cursor.getString(_cursorIndexOfCubeId);
        }
        if (_cursorIndexOfMessageId != -1) {
            item.messageId = cursor.getString(_cursorIndexOfMessageId);
        }
        if (_cursorIndexOfCreatedAt != -1) {
            item.createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
        }
        if (_cursorIndexOfSender != -1) {
            item.sender = cursor.getString(_cursorIndexOfSender);
        }
        if (_cursorIndexOfText != -1) {
            item.text = cursor.getString(_cursorIndexOfText);
        }
        if (_cursorIndexOfDetail != -1) {
            item.detail = cursor.getString(_cursorIndexOfDetail);
        }
        if (_cursorIndexOfStatus != -1) {
            // The stored integer goes back through MessageStatusHelper.fromCode, the inverse of
            // the toCode used when writing.
            final int _tmp = cursor.getInt(_cursorIndexOfStatus);
            item.status = MessageStatusHelper.fromCode(_tmp);
        }
        if (_cursorIndexOfReadFlag != -1) {
            item.readFlag = cursor.getInt(_cursorIndexOfReadFlag);
        }
        return item;
    }
}
