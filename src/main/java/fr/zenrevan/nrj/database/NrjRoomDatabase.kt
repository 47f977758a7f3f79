package fr.zenrevan.nrj.database

import androidx.room.Database
import androidx.room.RoomDatabase

import dao.DownloadDao
import dao.ResumePointDao

/**
 * Abstract, so only the concrete NrjRoomDatabase_Impl that Room.databaseBuilder finds can supply
 * these DAOs.
 */
@Database(entities = [DownloadEntity::class], version = 1, exportSchema = false)
abstract class NrjRoomDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao
    abstract fun resumePointDao(): ResumePointDao
}
