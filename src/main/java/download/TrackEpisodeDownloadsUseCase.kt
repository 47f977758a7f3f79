/*
 * Registers a receiver for DownloadManager completion broadcasts and hands each download id to
 * onDownloadComplete on an IO coroutine. onDownloadComplete skips ids that have no row in the
 * downloads table. For the rest it asks DownloadManager for the status and local URI, then either
 * records the file path or deletes the row.
 */
package download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import androidx.core.content.ContextCompat

import dao.DownloadDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * When a download that the table holds completes, keeps its local file if the system says it
 * succeeded, else removes the episode.
 */
class TrackEpisodeDownloadsUseCase(
    private val context: Context,
    private val downloadDao: DownloadDao
) {

    suspend operator fun invoke() {
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without the extra gives -1L, which is then looked up like any
                    // other id.
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // goAsync keeps the broadcast open after onReceive returns. The finally block
                    // ends it even when onDownloadComplete throws.
                    val pendingResult = goAsync()
                    // Receivers run on the main thread, where Room refuses blocking calls.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            onDownloadComplete(downloadId)
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
            },
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private fun onDownloadComplete(downloadId: Long) {
        // Downloads with no row in the table are left alone.
        downloadDao.getByDownloadId(downloadId) ?: return
        val query = DownloadManager.Query().setFilterById(downloadId)
        // use closes the cursor. Success needs both a row for this id and STATUS_SUCCESSFUL; an id
        // DownloadManager no longer knows counts as failed.
        val localFile = context.getSystemService(DownloadManager::class.java).query(query).use { cursor ->
            val succeeded = cursor.moveToFirst() && cursor.getInt(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            ) == DownloadManager.STATUS_SUCCESSFUL
            if (succeeded) {
                cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                    ?.let { Uri.parse(it).path }
            } else {
                null
            }
        }
        if (localFile != null) {
            downloadDao.setLocalFile(downloadId, localFile)
        } else {
            downloadDao.deleteByDownloadId(downloadId)
        }
    }
}
