package download

import dao.DownloadDao

import java.io.File

/**
 * Removes every downloaded episode whose file no longer exists. Downloads still running (no local
 * file yet) stay.
 */
class SyncDownloadedEpisodesStatusUseCase(private val downloadDao: DownloadDao) {

    suspend operator fun invoke() {
        downloadDao.getAll()
            .filter { download -> download.localFile?.let { !File(it).exists() } ?: false }
            .forEach { download -> downloadDao.deleteByDownloadId(download.downloadId) }
    }
}
