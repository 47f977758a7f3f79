/*
 * Implements the query-less ResumePointDao, holding only the database it is given.
 */
package dao;

import androidx.room.RoomDatabase;

public final class ResumePointDao_Impl implements ResumePointDao {

    private final RoomDatabase __db;

    public ResumePointDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }
}
