/*
 * Stores RatePlan rows in the electricity_plan_new table through Room: inserts overwrite a
 * conflicting row, delete removes every row for one accessory_id, and query returns the plans for
 * a list of accessory ids. Each write runs in its own transaction on the held RoomDatabase. The
 * tariff is kept as a string column, written with RatePlanJson.serializeTariff and read back with
 * RatePlanJson.parseTariff, so the two must agree on its format.
 */
package com.quavofen.ecogenie.associate.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.RatePlan;
import app.model.RatePlan.RatePlanJson;

import java.util.ArrayList;
import java.util.List;

public final class ElectricityPlanDaoImpl implements ElectricityPlanDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<RatePlan> insertionAdapter;

    /**
     * Reusable delete keyed on accessory_id; acquired and released around each delete call.
     */
    private final SharedSQLiteStatement deleteStatement;

    public ElectricityPlanDaoImpl(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<RatePlan>(database) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a conflicting row is deleted and the new one written, so saving
                // again overwrites. The placeholders map accessoryId, planId, capacity, capacityUnit,
                // billingDay and the serialized tariff in this column order.
                return "INSERT OR REPLACE INTO `electricity_plan_new`(`accessory_id`,`plan_id`,`capacity`,`capacity_unit`,`billing_day`,`property`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RatePlan value) {
                if (value.accessoryId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.accessoryId);
                }
                stmt.bindLong(2, value.planId);
                stmt.bindLong(3, value.capacity);
                if (value.capacityUnit == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.capacityUnit);
                }
                stmt.bindLong(5, value.billingDay);
                final String _tmp;
                // The tariff becomes a single string; a null result is stored as NULL, and on read
                // that NULL comes back as a null string handed to parseTariff.
                _tmp = RatePlanJson.serializeTariff(value.tariff);
                if (_tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp);
                }
            }
        };
        deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM electricity_plan_new WHERE accessory_id = ?";
            }
        };
    }

    @Override
    public void insert(final RatePlan item) {
        database.beginTransaction();
        try {
            insertionAdapter.insert(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The id is matched against accessory_id; a null id binds NULL, which matches no row. The
     * shared statement is released after endTransaction, in finally, so later calls can reuse it
     * even when the delete throws.
     */
    @Override
    public void delete(final String accountId) {
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        database.beginTransaction();
        try {
            if (accountId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, accountId);
            }
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    /**
     * Builds one placeholder per id, so two ids give "IN (?,?)" bound to ?1 and ?2 in list order,
     * and a null element binds NULL, which matches no row. Runs synchronously on the calling
     * thread and releases the query in finally. With no ORDER BY the result order is not fixed,
     * and an id with no stored plan adds nothing.
     */
    @Override
    public List<RatePlan> query(List<String> accessoryIds) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * from electricity_plan_new WHERE accessory_id IN (");
        final int _inputSize = accessoryIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        // No fixed placeholders precede the list, so the argument count equals the number of ids.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
        int _argIndex = 1;
        for (String _item : accessoryIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final List<RatePlan> _result = new ArrayList<RatePlan>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final RatePlan _item;
                _item = fromCursor(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up each column by name; getColumnIndex returns -1 for an absent column, and that
     * RatePlan field then keeps its default. The property column is parsed back into the tariff
     * with parseTariff.
     */
    private RatePlan fromCursor(final Cursor cursor) {
        final int _userId = cursor.getColumnIndex("accessory_id");
        final int _cursorIndexOfRateType = cursor.getColumnIndex("plan_id");
        final int _cursorIndexOfRateCount = cursor.getColumnIndex("capacity");
        final int _cursorIndexOfRateName = cursor.getColumnIndex("capacity_unit");
        final int _cursorIndexOfRateLevel = cursor.getColumnIndex("billing_day");
        final int _cursorIndexOfTariff = cursor.getColumnIndex("property");
        final RatePlan _item;
        _item = new RatePlan();
        if (_userId != -1) {
            _item.accessoryId = cursor.getString(_userId);
        }
        if (_cursorIndexOfRateType != -1) {
            _item.planId = cursor.getInt(_cursorIndexOfRateType);
        }
        if (_cursorIndexOfRateCount != -1) {
            _item.capacity = cursor.getInt(_cursorIndexOfRateCount);
        }
        if (_cursorIndexOfRateName != -1) {
            _item.capacityUnit = cursor.getString(_cursorIndexOfRateName);
        }
        if (_cursorIndexOfRateLevel != -1) {
            _item.billingDay = cursor.getInt(_cursorIndexOfRateLevel);
        }
        if (_cursorIndexOfTariff != -1) {
            final String _tmp;
            _tmp = cursor.getString(_cursorIndexOfTariff);
            _item.tariff = RatePlanJson.parseTariff(_tmp);
        }
        return _item;
    }
}
