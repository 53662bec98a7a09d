package com.ixmenix.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ScheduleDao on the windows table: inserts and single deletes go through Room entity
 * adapters, clear reuses one pooled statement, and getAll maps each row back into a WindowEntity.
 */
public final class ScheduleDao_Impl implements ScheduleDao {
    /**
     * Every method runs its SQL through this database, and each write is wrapped in its own
     * transaction on it.
     */
    private final RoomDatabase db;

    private final EntityInsertionAdapter<WindowEntity> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<WindowEntity> deletionAdapter;

    /**
     * Holds one compiled statement that clear acquires and releases on each call rather than
     * recompiling it.
     */
    private final SharedSQLiteStatement clearStatement;

    public ScheduleDao_Impl(final RoomDatabase __db) {
        this.db = __db;
        this.insertionAdapter = new EntityInsertionAdapter<WindowEntity>(__db) {
            @Override
            protected String createQuery() {
                // nullif turns a bound id of 0 into NULL, so SQLite assigns a fresh id, while a
                // nonzero id such as 5 is stored as given; OR ABORT makes any constraint violation
                // fail with an exception.
                return "INSERT OR ABORT INTO `windows` (`id`,`dayOfWeek`,`startMinutes`,`endMinutes`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement, final WindowEntity entity) {
                // The bind indexes 1 to 4 must follow the column order in the INSERT text above.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getDayOfWeek());
                statement.bindLong(3, entity.getStartMinutes());
                statement.bindLong(4, entity.getEndMinutes());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<WindowEntity>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `windows` WHERE `id` = ?";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement, final WindowEntity entity) {
                // Only the id is bound, so the other fields of the passed window play no part in
                // which row is deleted.
                statement.bindLong(1, entity.getId());
            }
        };
        this.clearStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, this removes every row in windows.
                final String _query = "DELETE FROM windows";
                return _query;
            }
        };
    }

    @Override
    public long insert(final WindowEntity window) {
        // Room throws here if this blocking call is made from inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // The new row's id is returned; for a window with id 0 this is the id SQLite just
            // assigned.
            final long _result = insertionAdapter.insertAndReturnId(window);
            // Without this mark, endTransaction rolls the insert back.
            db.setTransactionSuccessful();
            return _result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(final WindowEntity window) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // The affected-row count is dropped, so a window whose id matches no row deletes
            // nothing and raises no error.
            deletionAdapter.handle(window);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void clear() {
        db.assertNotSuspendingTransaction();
        // The statement is acquired outside the transaction, and the outer finally returns it to
        // the shared slot even if the transaction fails.
        final SupportSQLiteStatement _stmt = clearStatement.acquire();
        try {
            db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            clearStatement.release(_stmt);
        }
    }

    @Override
    public List<WindowEntity> getAll() {
        final String _sql = "SELECT * FROM windows";
        // The query takes no bind arguments, hence a count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column indexes are looked up once before the loop; a missing column throws instead
            // of yielding -1.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDayOfWeek = CursorUtil.getColumnIndexOrThrow(_cursor, "dayOfWeek");
            final int _cursorIndexOfStartMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinutes");
            final int _cursorIndexOfEndMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "endMinutes");
            // Sized to the row count; an empty table gives an empty list, not null.
            final List<WindowEntity> _result = new ArrayList<WindowEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final WindowEntity _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpDayOfWeek;
                _tmpDayOfWeek = _cursor.getInt(_cursorIndexOfDayOfWeek);
                final int _tmpStartMinutes;
                _tmpStartMinutes = _cursor.getInt(_cursorIndexOfStartMinutes);
                final int _tmpEndMinutes;
                _tmpEndMinutes = _cursor.getInt(_cursorIndexOfEndMinutes);
                // The constructor arguments follow the order id, day, start, end read above.
                _item = new WindowEntity(_tmpId, _tmpDayOfWeek, _tmpStartMinutes, _tmpEndMinutes);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released back to Room's pool even when mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed, because every column maps to a primitive.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
