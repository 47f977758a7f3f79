/*
 * Implements DownloadDao over a RoomDatabase. Reads go through query, which hands back a cursor
 * that read maps row by row. Writes bind arguments into one of two shared statements and run it in
 * a transaction through executeUpdate. Every read and write first asserts that no suspending Room
 * transaction is active, and each acquired statement and cursor is released in a finally block, so
 * a thrown exception leaves none held.
 */
package dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.zenrevan.nrj.database.DownloadEntity;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDao_Impl implements DownloadDao {

    private final RoomDatabase __db;

    /**
     * SharedSQLiteStatement keeps one compiled statement: acquire hands it out, and release gives
     * it back for the next call.
     */
    private final SharedSQLiteStatement __preparedStmtOfSetLocalFile;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByDownloadId;

    public DownloadDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfSetLocalFile = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE downloads SET localFile = ? WHERE downloadId = ?";
            }
        };
        this.__preparedStmtOfDeleteByDownloadId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM downloads WHERE downloadId = ?";
            }
        };
    }

    @Override
    public List<DownloadEntity> getAll() {
        // The 0 is the number of bind arguments this query takes.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM downloads", 0);
        Cursor _cursor = query(_statement);
        try {
            // getCount sizes the list up front; an empty table gives an empty list, never null.
            List<DownloadEntity> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(read(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public DownloadEntity getByDownloadId(long downloadId) {
        // One argument, bound at index 1, since SQLite bind indexes start at 1.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM downloads WHERE downloadId = ?", 1);
        _statement.bindLong(1, downloadId);
        Cursor _cursor = query(_statement);
        try {
            // Only the first row is read, and no row gives null.
            return _cursor.moveToFirst() ? read(_cursor) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void setLocalFile(long downloadId, String localFile) {
        SupportSQLiteStatement _stmt = __preparedStmtOfSetLocalFile.acquire();
        // localFile goes to placeholder 1 and downloadId to placeholder 2, matching their order in
        // the UPDATE; swapping them would bind the wrong values.
        _stmt.bindString(1, localFile);
        _stmt.bindLong(2, downloadId);
        executeUpdate(__preparedStmtOfSetLocalFile, _stmt);
    }

    @Override
    public void deleteByDownloadId(long downloadId) {
        SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDownloadId.acquire();
        _stmt.bindLong(1, downloadId);
        executeUpdate(__preparedStmtOfDeleteByDownloadId, _stmt);
    }

    private Cursor query(RoomSQLiteQuery _statement) {
        // Throws if called from inside a suspending Room transaction.
        __db.assertNotSuspendingTransaction();
        // false returns the cursor as it is, without copying it into memory, and null passes no
        // cancellation signal.
        return DBUtil.query(__db, _statement, false, null);
    }

    private void executeUpdate(SharedSQLiteStatement _shared, SupportSQLiteStatement _stmt) {
        __db.assertNotSuspendingTransaction();
        try {
            // setTransactionSuccessful is reached only if executeUpdateDelete returns, so a
            // throwing update is rolled back by endTransaction.
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // The outer finally returns the statement to its shared holder even when
            // beginTransaction itself throws.
            _shared.release(_stmt);
        }
    }

    private static DownloadEntity read(Cursor _cursor) {
        // localFile is the only nullable column, so only it goes through isNull. episodeId and
        // downloadId are read directly, and a missing column makes getColumnIndexOrThrow throw.
        int _localFileIndex = _cursor.getColumnIndexOrThrow("localFile");
        String _localFile = _cursor.isNull(_localFileIndex) ? null : _cursor.getString(_localFileIndex);
        return new DownloadEntity(
                _cursor.getString(_cursor.getColumnIndexOrThrow("episodeId")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("downloadId")),
                _localFile);
    }
}
