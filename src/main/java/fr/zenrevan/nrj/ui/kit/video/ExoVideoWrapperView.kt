/*
 * A view that hosts a StyledPlayerView and plays one video URL in a loop, tied to a lifecycle
 * through DefaultLifecycleObserver. When the owner starts (API 24 and up) or resumes (API 23 and
 * below), a new ExoPlayer is built and attached. It is released on the matching stop or pause, and
 * also when the view is detached from the window. The caller must set videoUrl and any listener
 * before that start event, and register the view with an owner's lifecycle.
 */
package fr.zenrevan.nrj.ui.kit.video

import android.content.Context
import android.os.Build
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import fr.zenrevan.nrj.R
import timber.log.Timber

class ExoVideoWrapperView(
    context: Context,
) : LinearLayout(context), DefaultLifecycleObserver
{
    // While this is null, startPlayer builds nothing and the view stays empty.
    var videoUrl: String? = null
    lateinit var exoPlayerView: StyledPlayerView

    // Non-null only between a successful startPlayer and the next releasePlayer.
    private var player: ExoPlayer? = null
    // Read only when a player is built, so a listener set later takes effect on the next start.
    private var playerListener: Player.Listener? = null

    init
    {
        inflate(context.applicationContext, R.layout.view_video_exo_wrapper, this)
        exoPlayerView = findViewById(R.id.exoPlayerView)
        // With the controller hidden and disabled, the video plays with no playback UI.
        exoPlayerView.hideController()
        exoPlayerView.useController = false
    }

    fun setPlayerListener(listener: Player.Listener)
    {
        this.playerListener = listener
    }

    private fun startPlayer()
    {
        videoUrl?.let { videoUrl ->

            val player = ExoPlayer.Builder(context).build()
            // A progressive source loads the URL as a single media file through nested
            // DefaultDataSource factories.
            val mediaSource = ProgressiveMediaSource.Factory(
                DefaultDataSource.Factory(
                    context,
                    DefaultDataSource.Factory(context)
                )
            ).createMediaSource(MediaItem.fromUri(videoUrl))
            playerListener?.let { listener -> player.addListener(listener) }
            // REPEAT_MODE_ONE loops the single item endlessly.
            player.repeatMode = Player.REPEAT_MODE_ONE

            exoPlayerView.player = player
            player.setMediaSource(mediaSource)
            player.prepare()
            // Playback begins as soon as preparation finishes, with no further call.
            player.playWhenReady = true

            this.player = player

        }
    }

    private fun releasePlayer()
    {
        // The null check makes repeated calls harmless, for example onStop followed by
        // onDetachedFromWindow.
        player?.let {
            it.release()
            player = null
            // Unbinds the view from the released player.
            exoPlayerView.player = null
        }
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        Timber.tag("VideoWrapperView").d("onAttachedToWindow")

    }

    override fun onCreate(owner: LifecycleOwner)
    {
    }

    override fun onDestroy(owner: LifecycleOwner)
    {
        // Unregisters so the destroyed owner no longer holds this view.
        owner.lifecycle.removeObserver(this)
        Timber.tag("VideoWrapperView").d("onDestroy")
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        Timber.tag("VideoWrapperView").d("onDetachedFromWindow")

        // Detaching releases the player even while the lifecycle is still active.
        exoPlayerView.onPause()
        releasePlayer()

    }

    // Up to API 23 playback follows resume/pause; above it follows start/stop.
    override fun onPause(owner: LifecycleOwner)
    {
        if (Build.VERSION.SDK_INT <= 23)
        {
            Timber.tag("VideoWrapperView").d("onPause")
            exoPlayerView.onPause()
            releasePlayer()
        }
    }

    override fun onResume(owner: LifecycleOwner)
    {
        // On API 24 and up, onStart has usually built the player already, so this only starts one
        // when none exists, which avoids creating a second player.
        if (Build.VERSION.SDK_INT <= 23 || player == null)
        {
            Timber.tag("VideoWrapperView").d("onResume")
            startPlayer()
            exoPlayerView.onResume()
        }
    }

    override fun onStart(owner: LifecycleOwner)
    {
        if (Build.VERSION.SDK_INT > 23)
        {
            Timber.tag("VideoWrapperView").d("onStart")
            startPlayer()
            exoPlayerView.onResume()
        }
    }

    override fun onStop(owner: LifecycleOwner)
    {
        if (Build.VERSION.SDK_INT > 23)
        {
            Timber.tag("VideoWrapperView").d("onStop")
            exoPlayerView.onPause()
            releasePlayer()
        }
    }
}
