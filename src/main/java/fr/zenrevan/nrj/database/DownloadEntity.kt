package fr.zenrevan.nrj.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One downloaded episode: the system's download id, and its local file once the download is done
 * (null until then).
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val episodeId: String,
    val downloadId: Long,
    val localFile: String?
)
