/*
 * Stores and reads Booking objects as rows of the video_record table through Room. Its fields map
 * to columns as follows: title to gateway_id, description to thumbnail, referenceId to url,
 * timestamp to id, count to size, limit to length, deadline to timestamp, and bookingStatus to
 * state through BookingConverter. insertAll writes a list in one transaction, and delete removes
 * every row for a gateway_id. query returns the first row that matches both gateway_id and
 * thumbnail. observe runs the same lookup as LiveData and repeats it whenever video_record
 * changes. readRecord is the single mapping from a cursor back to a Booking, and both lookups use
 * it.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.Booking;

import java.util.List;
import java.util.Set;

public final class VideoRecordDaoImpl implements VideoRecordDao {
    /**
     * Supplies the transactions, the query executor and the invalidation tracker that every method
     * here depends on.
     */
    private final RoomDatabase __db;

    /**
     * Built once per DAO, so each insert reuses the same INSERT statement text and bind logic.
     */
    private final EntityInsertionAdapter<Booking> __insertionAdapterOfBooking;

    /**
     * One compiled DELETE is shared across calls. Every acquire must be paired with a release, or
     * later calls cannot reuse the statement.
     */
    private final SharedSQLiteStatement __deleteMethod;

    public VideoRecordDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // With INSERT OR REPLACE, a row that conflicts with an existing key replaces that row
        // instead of making the insert fail.
        this.__insertionAdapterOfBooking = new EntityInsertionAdapter<Booking>(__db) {
            @Override
            public String createQuery() {
                final String _query =
                        "INSERT OR REPLACE INTO `video_record`(`gateway_id`,`thumbnail`,`url`,`id`,`size`,`length`,`timestamp`,`state`) VALUES (?,?,?,?,?,?,?,?)";
                return _query;
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Booking value) {
                if (value.title == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.title);
                }
                if (value.description == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.description);
                }
                if (value.referenceId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.referenceId);
                }
                stmt.bindLong(4, value.timestamp);
                stmt.bindLong(5, value.count);
                stmt.bindLong(6, value.limit);
                stmt.bindLong(7, value.deadline);
                // The status is stored as an integer code. readRecord turns it back with toStatus,
                // so the two converter methods must stay inverse to each other.
                stmt.bindLong(8, Booking.BookingConverter.toCode(value.bookingStatus));
            }
        };
        this.__deleteMethod = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query =
                        "DELETE FROM video_record WHERE gateway_id = ?";
                return _query;
            }
        };
    }

    @Override
    public LiveData<Booking> observe(String gatewayUuid, String cubeUuid) {
        final String _sql =
                "SELECT * from video_record WHERE gateway_id = ? AND thumbnail = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (gatewayUuid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, gatewayUuid);
        }
        if (cubeUuid == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, cubeUuid);
        }
        return new ComputableLiveData<Booking>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override protected Booking compute() {
                // The observer is created and registered on the first compute only. Later
                // invalidations call invalidate(), which runs compute again on the query executor.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("video_record") {
                        @Override public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    // The tracker holds the observer weakly. The _observer field keeps it alive
                    // for as long as this ComputableLiveData exists.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Booking _result;
                    // Only the first matching row is used. When no row matches, null is emitted
                    // rather than an error.
                    if(_cursor.moveToFirst()) {
                        _result = readRecord(_cursor);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The statement cannot be released after each compute, because the next recompute
            // needs it again.
            @Override protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public void insertAll(List<Booking> cubes) {
        // If the adapter throws partway through, setTransactionSuccessful is skipped and
        // endTransaction rolls back every row in the list.
        __db.beginTransaction();
        try {
            __insertionAdapterOfBooking.insert(cubes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(String gatewayUuid) {
        // The statement is acquired before the transaction opens. It is released in finally only
        // after endTransaction, so it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __deleteMethod.acquire();
        __db.beginTransaction();
        try {
            if (gatewayUuid == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, gatewayUuid);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __deleteMethod.release(_stmt);
        }
    }

    @Override
    public Booking query(String gatewayUuid, String cubeUuid) {
        final String _sql =
                "SELECT * from video_record WHERE gateway_id = ? AND thumbnail = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (gatewayUuid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, gatewayUuid);
        }
        if (cubeUuid == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, cubeUuid);
        }
        // This lookup runs once on the calling thread. Unlike observe, it releases its statement
        // in finally as soon as the cursor is closed.
        final Cursor _cursor = __db.query(_statement);
        try {
            final Booking _result;
            if(_cursor.moveToFirst()) {
                _result = readRecord(_cursor);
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
     * Each column index is looked up by name. An index of -1 means the cursor lacks that column,
     * and the matching field then keeps its default from new Booking(). For example, a cursor
     * without "state" leaves bookingStatus untouched.
     */
    private Booking readRecord(Cursor cursor) {
        final int _cursorIndexOfUserId = cursor.getColumnIndex("gateway_id");
        final int _cursorIndexOfCubeUuid = cursor.getColumnIndex("thumbnail");
        final int _cursorIndexOfServiceType = cursor.getColumnIndex("url");
        final int _cursorIndexOfCharacteristciType = cursor.getColumnIndex("id");
        final int _cursorIndexOfIid = cursor.getColumnIndex("size");
        final int _cursorIndexOfEnabled = cursor.getColumnIndex("length");
        final int _cursorIndexOfValue = cursor.getColumnIndex("timestamp");
        final int _cursorIndexOfPolicy = cursor.getColumnIndex("state");
        final Booking _item = new Booking();
        if(_cursorIndexOfUserId != -1) {
            _item.title = cursor.getString(_cursorIndexOfUserId);
        }
        if(_cursorIndexOfCubeUuid != -1) {
            _item.description = cursor.getString(_cursorIndexOfCubeUuid);
        }
        if(_cursorIndexOfServiceType != -1) {
            _item.referenceId = cursor.getString(_cursorIndexOfServiceType);
        }
        if(_cursorIndexOfCharacteristciType != -1) {
            _item.timestamp = cursor.getLong(_cursorIndexOfCharacteristciType);
        }
        if(_cursorIndexOfIid != -1) {
            // size and length are written with bindLong but read back here with getInt.
            _item.count = cursor.getInt(_cursorIndexOfIid);
        }
        if(_cursorIndexOfEnabled != -1) {
            _item.limit = cursor.getInt(_cursorIndexOfEnabled);
        }
        if(_cursorIndexOfValue != -1) {
            _item.deadline = cursor.getLong(_cursorIndexOfValue);
        }
        if(_cursorIndexOfPolicy != -1) {
            _item.bookingStatus = Booking.BookingConverter.toStatus(cursor.getInt(_cursorIndexOfPolicy));
        }
        return _item;
    }
}
