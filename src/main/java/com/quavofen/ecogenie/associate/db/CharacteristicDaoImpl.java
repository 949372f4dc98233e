/*
 * Deletes rows from the characteristics table whose uuid matches, through Room. delete takes the
 * shared statement built in the constructor, binds the uuid, runs the statement inside a
 * transaction and returns how many rows were removed.
 */
package com.quavofen.ecogenie.associate.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.Notice;

public final class CharacteristicDaoImpl implements CharacteristicDao {

    /**
     * Database whose transactions wrap each delete.
     */
    private final RoomDatabase __db;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByUuid;

    public CharacteristicDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        new EntityInsertionAdapter<Notice>(__db) {

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `characteristics`(`_id`,`uuid`,`service_type`,`type`,`iid`,`enabled`,`value`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Notice value) {
                stmt.bindLong(1, value.id);
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.content == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.content);
                }
                if (value.sender == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.sender);
                }
                stmt.bindLong(5, value.timestamp);
                final int _tmp;
                _tmp = value.read ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.category == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.category);
                }
            }
        };
        // One shared statement is compiled and reused across delete calls, taken with
        // acquire and handed back with release.
        this.__preparedStmtOfDeleteByUuid = new SharedSQLiteStatement(__db) {

            @Override
            public String createQuery() {
                final String _query = "DELETE FROM characteristics WHERE uuid = ?";
                return _query;
            }
        };
    }

    @Override
    public int delete(String uuid) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUuid.acquire();
        // endTransaction commits only if setTransactionSuccessful was reached, so a failing
        // executeUpdateDelete leaves the table unchanged.
        __db.beginTransaction();
        try {
            // A null uuid binds NULL, which no row equals under SQL comparison, so the call
            // deletes nothing and returns 0.
            if (uuid == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, uuid);
            }
            // executeUpdateDelete gives the number of rows removed, and that count is what delete
            // returns.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // The transaction is ended before the statement is released. Both steps sit in
            // finally, so they run even when the delete throws.
            __db.endTransaction();
            __preparedStmtOfDeleteByUuid.release(_stmt);
        }
    }
}
