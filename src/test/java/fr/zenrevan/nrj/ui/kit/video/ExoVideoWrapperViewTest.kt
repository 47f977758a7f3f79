/*
 * Drives ExoVideoWrapperView under Robolectric through a hand-moved lifecycle owner that the view
 * observes. ON_START builds a player for the view's URL, and ON_STOP releases it. Every test runs
 * against the shared Robolectric application, and its start-up jobs keep running off the main
 * thread while the tests run.
 */
package fr.zenrevan.nrj.ui.kit.video

import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

import fr.zenrevan.nrj.awaitStartupJobs

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExoVideoWrapperViewTest {

    private val application = RuntimeEnvironment.getApplication()

    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    @After
    fun tearDown() {
        // The start-up jobs use Koin on other threads, so teardown waits for them before stopping
        // Koin.
        awaitStartupJobs(application)
        stopKoin()
    }

    private fun hostedView(): ExoVideoWrapperView {
        val view = ExoVideoWrapperView(application)
        owner.lifecycle.addObserver(view)
        return view
    }

    @Test
    fun startPlaysTheUrlAndStopReleasesThePlayer() {
        val view = hostedView()
        view.videoUrl = "http://localhost/video.mp4"
        val states = mutableListOf<Int>()
        view.setPlayerListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                states.add(playbackState)
            }
        })

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Player listener callbacks are posted to the main looper, so it must be idled before the
        // states list and the log are read.
        shadowOf(Looper.getMainLooper()).idle()

        val player = view.exoPlayerView.player!!
        assertEquals("http://localhost/video.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        assertEquals(Player.STATE_BUFFERING, states.first())
        assertTrue(ShadowLog.getLogsForTag("VideoWrapperView").any { it.msg == "onStart" })

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        assertNull(view.exoPlayerView.player)
        // Releasing the player ends its playback thread.
        val playbackThread = (player as ExoPlayer).playbackLooper.thread
        // The join has a timeout, so a thread that never ends makes the assertion fail instead of
        // hanging the test.
        playbackThread.join(5_000)
        assertFalse(playbackThread.isAlive)
    }

    @Test
    fun noUrlBuildsNoPlayer() {
        val view = hostedView()

        // With no videoUrl set, the start event leaves the player view without a player.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)

        assertNull(view.exoPlayerView.player)
    }
}
