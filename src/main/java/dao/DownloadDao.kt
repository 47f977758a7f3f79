/*
 * Room queries on the downloads table, keyed by the system download id rather than the episode id.
 * DownloadDao_Impl implements each one.
 */
package dao

import androidx.room.Dao
import androidx.room.Query

import fr.zenrevan.nrj.database.DownloadEntity

/**
 * Blocking calls: Room refuses them on the main thread.
 */
@Dao
interface DownloadDao {

    @Query("SELECT * FROM downloads")
    fun getAll(): List<DownloadEntity>

    /**
     * Null when no row has this download id.
     */
    @Query("SELECT * FROM downloads WHERE downloadId = :downloadId")
    fun getByDownloadId(downloadId: Long): DownloadEntity?

    @Query("UPDATE downloads SET localFile = :localFile WHERE downloadId = :downloadId")
    fun setLocalFile(downloadId: Long, localFile: String)

    @Query("DELETE FROM downloads WHERE downloadId = :downloadId")
    fun deleteByDownloadId(downloadId: Long)
}
