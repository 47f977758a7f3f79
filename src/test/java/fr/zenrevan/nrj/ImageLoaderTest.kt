/*
 * Starts a local HTTP server that serves a small PNG at /picture.png and answers 404 for any other
 * path. It then loads images through the app's Coil loader. A success must land in the disk cache
 * under cacheDir/image_cache, and a 404 must end in an ErrorResult carrying HttpException. The
 * server is stopped and Coil's loader reset after each test.
 */
package fr.zenrevan.nrj

import android.os.Looper

import coil.Coil
import coil.network.HttpException
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult

import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    private val application = RuntimeEnvironment.getApplication()

    // A picture served over HTTP on this machine; any other path answers 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /**
     * Port 0 let the system pick a free port when the server was created, so the real port is read
     * from its address.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun setUp() {
        val picture = ByteArrayOutputStream().also {
            // A 4×3 RGB picture, PNG-encoded in memory with ImageIO.
            ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/picture.png") {
                exchange.responseHeaders.add("Content-Type", "image/png")
                // The length is the exact byte count, so the client reads precisely the picture.
                exchange.sendResponseHeaders(200, picture.size.toLong())
                exchange.responseBody.write(picture)
            } else {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            }
            // Closing ends the exchange; until then the client keeps waiting.
            exchange.close()
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        // Drops the singleton loader so the next test builds a new one.
        Coil.reset()
        awaitStartupJobs(application)
        stopKoin()
    }

    // Coil resumes on the main thread, which the test drives.
    private fun load(url: String): ImageResult {
        val request = ImageRequest.Builder(application).data(url).build()
        // The request runs on IO while this thread keeps idling the main looper, so the steps Coil
        // posts there can run. Awaiting directly here would leave those steps unrun.
        val result = CoroutineScope(Dispatchers.IO).async { Coil.imageLoader(application).execute(request) }
        waitUntil("the image request") {
            shadowOf(Looper.getMainLooper()).idle()
            result.isCompleted
        }
        // The deferred has already completed, so await returns at once or rethrows its failure.
        return runBlocking { result.await() }
    }

    @Test
    fun loadsAPictureThroughTheAppLoaderIntoItsDiskCache() {
        val result = load(url("/picture.png"))

        assertTrue(result is SuccessResult)
        // !! fails the test if the app's loader has no disk cache.
        val diskCache = Coil.imageLoader(application).diskCache!!
        assertEquals(application.cacheDir.resolve("image_cache"), diskCache.directory.toFile())
        // The entry is keyed by the URL string, and its data file must sit inside the cache
        // directory.
        diskCache.openSnapshot(url("/picture.png"))!!.use { snapshot ->
            assertTrue(snapshot.data.toFile().startsWith(application.cacheDir.resolve("image_cache")))
        }
    }

    @Test
    fun aMissingPictureEndsInAnErrorResult() {
        val result = load(url("/missing.png"))

        // The cast throws if a SuccessResult came back, and the HttpException shows the failure
        // came from the 404 answer.
        assertTrue((result as ErrorResult).throwable is HttpException)
    }
}
