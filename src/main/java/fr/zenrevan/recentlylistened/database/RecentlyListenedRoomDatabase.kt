/*
 * Abstract Room database type; a concrete subclass supplies the DAO accessor.
 */
package fr.zenrevan.recentlylistened.database

import androidx.room.RoomDatabase

abstract class RecentlyListenedRoomDatabase : RoomDatabase() {
    abstract fun recentlyListenedDao(): RecentlyListenedDao
}
