/*
 * Under Robolectric, exercises the two download use cases against the app's Room database from
 * Koin. Sync must delete only rows whose file is gone and keep rows with no file yet. A completion
 * broadcast must record the path of a successful download and delete a failed one. Rows are
 * inserted with raw SQL, and every Room call runs on the IO dispatcher through inBackground.
 */
package download

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper

import dao.DownloadDao

import fr.zenrevan.nrj.awaitStartupJobs
import fr.zenrevan.nrj.database.DownloadEntity
import fr.zenrevan.nrj.database.NrjRoomDatabase
import fr.zenrevan.nrj.waitUntil

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadUseCasesTest {

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var downloadDao: DownloadDao

    @Before
    fun setUp() {
        awaitStartupJobs(application)
        downloadDao = GlobalContext.get().get()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    // Room refuses the main thread, which is the test's.
    private fun <T> inBackground(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun insert(episodeId: String, downloadId: Long, localFile: String?) = inBackground {
        // DownloadDao has no insert, so rows go in as raw SQL on the writable database.
        GlobalContext.get().get<NrjRoomDatabase>().openHelper.writableDatabase.execSQL(
            "INSERT INTO downloads (episodeId, downloadId, localFile) VALUES (?, ?, ?)",
            arrayOf(episodeId, downloadId, localFile)
        )
    }

    @Test
    fun syncRemovesOnlyEpisodesWhoseFileIsGone() {
        // Only the temp file is created, and gone.mp3 in the same directory never exists. So of
        // the three rows, only "gone" loses its file, and the null row counts as still running.
        val present = File.createTempFile("episode", ".mp3")
        insert("present", 1, present.path)
        insert("gone", 2, File(present.parentFile, "gone.mp3").path)
        insert("running", 3, null)

        inBackground { GlobalContext.get().get<SyncDownloadedEpisodesStatusUseCase>()() }

        // Sorting by downloadId makes the check independent of the order getAll returns; the
        // expected ids are 1 and 3.
        assertEquals(
            listOf(DownloadEntity("present", 1, present.path), DownloadEntity("running", 3, null)),
            inBackground { downloadDao.getAll() }.sortedBy { it.downloadId }
        )
    }

    private fun completeDownload(status: Int, destination: File): Long {
        val downloadManager = application.getSystemService(DownloadManager::class.java)
        // Robolectric's DownloadManager records the request and returns a new id for it.
        val downloadId = downloadManager.enqueue(
            DownloadManager.Request(Uri.parse("http://localhost/episode.mp3"))
                .setDestinationUri(Uri.fromFile(destination))
        )
        // Sets the status that the use case later reads back through DownloadManager.query.
        shadowOf(shadowOf(downloadManager).getRequest(downloadId)).status = status
        // The row must exist before the broadcast, or onDownloadComplete finds nothing and
        // returns.
        insert("episode$downloadId", downloadId, null)
        application.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId)
        )
        // Runs the receiver, whose database work then continues on an IO coroutine after this
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
        return downloadId
    }

    @Test
    fun completionKeepsASucceededFileAndDropsAFailedDownload() {
        // Both downloads point at the same file, which is never created. The use case takes the
        // path from the local URI, not from the disk.
        val file = File(application.filesDir, "episode.mp3")
        val succeeded = completeDownload(DownloadManager.STATUS_SUCCESSFUL, file)
        val failed = completeDownload(DownloadManager.STATUS_FAILED, file)

        waitUntil("the completed downloads") {
            // The receiver's coroutine may still be running, so this polls until both outcomes
            // show.
            inBackground { downloadDao.getByDownloadId(succeeded)?.localFile != null && downloadDao.getByDownloadId(failed) == null }
        }
        // The stored path equals the destination's path, recovered from the file URI.
        assertEquals(file.path, inBackground { downloadDao.getByDownloadId(succeeded)!!.localFile })
        assertNull(inBackground { downloadDao.getByDownloadId(failed) })
    }
}
