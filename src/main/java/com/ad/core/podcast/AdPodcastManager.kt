/*
 * Drives podcast playback through a main player plus a separate extended player used for ad media,
 * and reports play-head and lifecycle events to weakly held listeners. Playback starts in
 * internalPlay, which loads the main player, notifies listeners and attaches the ad break manager
 * to both players. While the main player plays, a 50 ms main-thread loop calls update, which finds
 * the ad item whose time range contains the play head and switches the break manager's current
 * item and index. While isPlayingExtendedAd is set, pause, resume and skip go to the extended
 * player, and the main player resumes when that ad ends or fails.
 */
package com.ad.core.podcast

import utils.SchemaUtils
import adbreak.AdBreakManager
import adbreak.AdBreakUpdateCoroutine
import adbreak.AdDownloadManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.module.AdDataForModules
import com.ad.core.utils.phone.UtilsPhone
import com.obleno.common.AdPlayer
import com.obleno.common.SDKError
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import java.lang.ref.WeakReference
import player.ExtendedAdPlayer

abstract class AdPodcastManager(val settings: AdPodcastManagerSettings?) {
    /**
     * Falls back to a new ExtendedAdPlayer when settings is null or gives no player.
     */
    val player = settings?.adPlayerInstance ?: ExtendedAdPlayer()
    internal var adBreakManager: AdBreakManager? = null
    /**
     * Null when AdSDK has no application context, in which case the download listener methods do
     * nothing.
     */
    internal val adDownloadManager = AdSDK.applicationContext?.let {
        AdDownloadManager(
            it, this, settings?.conditions
        )
    }

    /**
     * Used only for ad media loaded by playMediaFile.
     */
    private val extendedPlayer = ExtendedAdPlayer()
    /**
     * Assigned only after internalPlay's load and play succeed; while it is null, resume, pause
     * and finish callbacks notify no one.
     */
    var latestUri: Uri? = null
    val automaticallySecureConnectionForAdURL = settings?.automaticallySecureConnectionForAdURL ?: true

    interface Listener {
        fun onError(adPodcastManager: AdPodcastManager, error: Error)
        fun onPlayHeadReport(adPodcastManager: AdPodcastManager, currentTime: Double, duration: Double)
        fun didPausePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun willStartPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri, adServiceOptional: AdBaseManager?)
        fun didResumePlayingUrl(adPodcastManager: AdPodcastManager, uri: Uri)
        fun didFinishPlayingUrl(adPodcastManager: AdPodcastManager, uri: Uri)
        fun adBreakStarted(adPodcastManager: AdPodcastManager, adService: AdBaseManager)
        fun adBreakEnded(adPodcastManager: AdPodcastManager, adService: AdBaseManager)
    }

    /**
     * True from playMediaFile until the extended ad ends, fails or is skipped, or stop runs; it
     * selects which player pause and resume drive.
     */
    internal var isPlayingExtendedAd = false

    internal val playerListener: AdPlayer.Listener = PlayerListener()
    internal val extendedPlayerListener: AdPlayer.Listener = ExtendedPlayerListener()

    /**
     * Each player gets its own listener, so main-player and ad-player events are handled
     * separately.
     */
    init {
        player.run {
            enqueueEnabledHint = false
            cacheAssetsHint = false
            addListener(playerListener)
        }
        extendedPlayer.run {
            enqueueEnabledHint = false
            cacheAssetsHint = false
            addListener(extendedPlayerListener)
        }
    }

    inner class PlayerListener : AdPlayer.Listener {
        /**
         * Cancels any pending tick before running one at once, so repeated onPlay or onResume
         * calls never leave two monitor loops running.
         */
        override fun onPlay() {
            handler.removeCallbacks(playHeadMonitor)
            playHeadMonitor.run()
        }

        override fun onResume() {
            handler.removeCallbacks(playHeadMonitor)
            playHeadMonitor.run()
            UtilsPhone.runIfOnMainThread {
                latestUri?.let { currentUri ->
                    listeners.forEach { listener ->
                        listener.get()?.didResumePlayingUrl(this@AdPodcastManager, currentUri)
                    }
                }
            }
        }

        override fun onPause() {
            // Stops the loop, so the play head is not updated again until onPlay or onResume.
            handler.removeCallbacks(playHeadMonitor)
            UtilsPhone.runIfOnMainThread {
                latestUri?.let { currentUri ->
                    listeners.forEach { listener ->
                        listener.get()?.didPausePlayingUrl(this@AdPodcastManager, currentUri)
                    }
                }
            }
        }

        override fun onSeekToTrackEnd(trackIndex: Int) {
        }

        override fun onLoading(value: Int?) {
        }

        /**
         * Reports a duration of 0.0 when unknown; unlike the other callbacks here it is not
         * wrapped in runIfOnMainThread.
         */
        override fun onLoadingFinished(value: Int?) {
            listeners.forEach { listener ->
                listener.get()?.onPlayHeadReport(
                    this@AdPodcastManager,
                    player.currentTime,
                    player.duration ?: 0.0
                )
            }
        }

        override fun onBuffering() {
        }

        override fun onBufferingFinished() {
        }

        override fun onError(error: String) {
            handler.removeCallbacks(playHeadMonitor)
            UtilsPhone.runIfOnMainThread {
                listeners.forEach { listener ->
                    listener.get()?.onError(this@AdPodcastManager, Error(error))
                }
            }
        }

        override fun onEnded() {
            // Runs one last update before the loop is cancelled, so the final position reaches the
            // break manager and listeners; the onEndPlayback hook then runs before listeners hear
            // of the finish.
            update()
            handler.removeCallbacks(playHeadMonitor)
            onEndPlayback()
            UtilsPhone.runIfOnMainThread {
                latestUri?.let { currentUri ->
                    listeners.forEach { listener ->
                        listener.get()?.didFinishPlayingUrl(this@AdPodcastManager, currentUri)
                    }
                }
            }
        }

        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
            // Only the first item keyed "RAD" is used; with no latestUri the uri argument becomes
            // the string "null".
            val radItem = metadataList.firstOrNull { it.key == "RAD" }
            if (radItem != null) {
                onRadMetadata(latestUri.toString(), radItem.value)
            }
        }
    }

    inner class ExtendedPlayerListener : AdPlayer.Listener {
        override fun onResume() {
            UtilsPhone.runIfOnMainThread {
                latestUri?.let { currentUri ->
                    listeners.forEach { listener ->
                        listener.get()?.didResumePlayingUrl(this@AdPodcastManager, currentUri)
                    }
                }
            }
        }

        override fun onSeekToTrackEnd(trackIndex: Int) {
        }

        override fun onLoading(value: Int?) {
        }

        override fun onLoadingFinished(value: Int?) {
        }

        override fun onBuffering() {
        }

        override fun onBufferingFinished() {
        }

        override fun onEnded() {
            // Ignores end events when no extended ad is in progress, such as after skipAd has
            // already reset the extended player.
            if (!isPlayingExtendedAd) return
            // Tells the break manager first, then resets the ad player and clears the flag before
            // the main player resumes.
            adBreakManager?.onAdEnded()
            extendedPlayer.reset()
            isPlayingExtendedAd = false
            player.play()
        }

        override fun onError(error: String) {
            // Same teardown as onEnded, but the error reaches listeners even when no extended ad
            // was active.
            if (isPlayingExtendedAd) {
                adBreakManager?.onAdEnded()
                extendedPlayer.reset()
                isPlayingExtendedAd = false
                player.play()
            }
            UtilsPhone.runIfOnMainThread {
                listeners.forEach { listener ->
                    listener.get()?.onError(this@AdPodcastManager, Error(error))
                }
            }
        }

        override fun onPlay() {
        }

        override fun onPause() {
            UtilsPhone.runIfOnMainThread {
                latestUri?.let { currentUri ->
                    listeners.forEach { listener ->
                        listener.get()?.didPausePlayingUrl(this@AdPodcastManager, currentUri)
                    }
                }
            }
        }
    }

    /**
     * Weak references keep this manager from holding listeners alive; cleared entries are pruned
     * first and a listener already present by equality is not added again.
     */
    fun addListener(listener: Listener) {
        // Drop references whose listeners have been collected
        listeners.removeAll { it.get() == null }
        val isAlreadyAdded = listeners.find { it.get() == listener } != null
        if (isAlreadyAdded) return
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        // Drop references whose listeners have been collected
        listeners.removeAll { it.get() == null }
        // Removes only the first match, which is enough because addListener never stores
        // duplicates.
        listeners.find { it.get() == listener }?.let { listeners.remove(it) }
    }

    val listeners: MutableList<WeakReference<Listener>> = ArrayList()

    /**
     * Bound to the main looper, so every play-head tick runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val playHeadMonitor: Runnable = object : Runnable {
        override fun run() {
            update()
            // Reschedules itself every 50 ms, about 20 updates per second, until removeCallbacks
            // cancels it.
            handler.postDelayed(this, 50)
        }
    }

    internal fun update() {
        val currentPosition = SchemaUtils.playHeadPosition(player)

        adBreakManager?.let { breakManager ->
            val items = breakManager.items
            if (items.isNotEmpty()) {
                // Find the ad item whose time range contains the current play head
                val targetItem = items.firstOrNull { adItem ->
                    val start = adItem.startTime() ?: -1.0
                    // With no duration the end becomes start minus 1, so such an item can never
                    // contain the play head.
                    val end = start + (adItem.media.duration ?: -1.0)
                    start != -1.0 && currentPosition >= start && currentPosition < end
                }

                // Also fires when the play head leaves every range, in which case targetItem is
                // null and that null is passed to playItem.
                if (targetItem != breakManager.currentItem) {
                    breakManager.run {
                        if (isActive) stopCurrent()
                        playItem(targetItem)
                    }
                }

                // Update in-ad index based on current play head
                val newIndex = breakManager.computeCurrentIndex()
                // Publishing only on change avoids posting an AdBreakUpdateCoroutine on every 50
                // ms tick.
                if (newIndex != breakManager.currentIndex) {
                    breakManager.currentIndex = newIndex
                    UtilsPhone.runIfOnMainThread(AdBreakUpdateCoroutine(breakManager, null))
                }
            }
        }

        // Listeners get a report on every call, even when there is no break manager.
        UtilsPhone.runIfOnMainThread {
            listeners.forEach { listenerWeakRef ->
                listenerWeakRef.get()?.let {
                    it.onPlayHeadReport(
                        this@AdPodcastManager, currentPosition, player.duration ?: 0.0
                    )
                }
            }
        }
    }

    open fun onRadMetadata(podcastUri: String, json: String) {}
    open fun onEndPlayback() {}

    fun pause() {
        if (!isPlayingExtendedAd) {
            player.pause()
        } else {
            extendedPlayer.pause()
        }
    }

    fun resume() {
        if (!isPlayingExtendedAd) {
            player.play()
        } else {
            extendedPlayer.play()
        }
    }

    /**
     * Unlike ExtendedPlayerListener.onEnded, this path does not call onAdEnded; it leaves that to
     * the break manager's skipAd.
     */
    fun skipAd() {
        adBreakManager?.skipAd()
        if (isPlayingExtendedAd) {
            extendedPlayer.reset()
            isPlayingExtendedAd = false
            player.play()
        }
    }

    open fun play(uri: Uri) {
        if (uri.scheme?.equals("rawresource", true) == true) return
        internalPlay(uri, false)
    }

    /**
     * Stops the loop and the current ad and resets both players; latestUri keeps its last value.
     */
    open fun stop() {
        handler.removeCallbacks(playHeadMonitor)
        adBreakManager?.stopCurrent()
        player.reset()
        extendedPlayer.reset()
        isPlayingExtendedAd = false
    }

    open fun seekTo(time: Double) {
        player.seekTo(time)
    }

    /**
     * prepare runs before each lookup; cleared references count as no match and an equal listener
     * is not added twice.
     */
    fun addDownloadListener(adPodcastManagerDownloadListener: AdPodcastManagerDownloadListener) {
        adDownloadManager?.run {
            prepare()
            val isAlreadyAdded = downloadListeners.find { weakListener ->
                (weakListener.get() ?: return@find false) == adPodcastManagerDownloadListener
            } != null
            if (isAlreadyAdded) return
            downloadListeners.add(WeakReference(adPodcastManagerDownloadListener))
        }
    }

    fun removeDownloadListener(adPodcastManagerDownloadListener: AdPodcastManagerDownloadListener) {
        adDownloadManager?.run {
            prepare()
            // Removes every matching reference; unlike removeListener, cleared references are left
            // in place.
            val itemsToRemove = downloadListeners.filter { weakListener ->
                (weakListener.get() ?: return@filter false) == adPodcastManagerDownloadListener
            }
            downloadListeners.removeAll(itemsToRemove)
        }
    }

    /**
     * Sends nothing when there is no break manager.
     */
    internal fun onAdBreakStarted() {
        adBreakManager?.let { breakManager ->
            listeners.forEach { listener ->
                listener.get()?.adBreakStarted(this, breakManager)
            }
        }
    }

    internal fun onAdBreakEnded() {
        adBreakManager?.let { breakManager ->
            listeners.forEach { listener ->
                listener.get()?.adBreakEnded(this, breakManager)
            }
        }
    }

    internal fun playMediaFile(ad: AdDataForModules): Boolean {
        var mediaUrlString = ad.getMediaUrlString() ?: return false
        try {
            when {
                !Patterns.WEB_URL.matcher(mediaUrlString)
                    .matches() && !mediaUrlString.startsWith("rawresource://") -> return false
            }
            // Set before the main player pauses, so controls from here on target the extended
            // player.
            isPlayingExtendedAd = true
            player.pause()
            extendedPlayer.load(mediaUrlString)
            adBreakManager?.onAdMediaLoaded(ad)
            extendedPlayer.play()
        } catch (e: Exception) {
            isPlayingExtendedAd = false
            return false
        }
        return true
    }

    /**
     * Passing isResume as true skips the willStartPlayingUrl notification.
     */
    fun internalPlay(uri: Uri, isResume: Boolean) {
        try {
            player.load(uri.toString())
            if (!isResume) {
                listeners.forEach { listener ->
                    listener.get()?.willStartPlayingUrl(
                        this@AdPodcastManager, uri, adBreakManager
                    )
                }
            }
            player.play()
            // Set only after play succeeds, so a failed load keeps the previous uri.
            latestUri = uri
            adBreakManager?.attach(player, extendedPlayer)
        } catch (e: Exception) {
            // Failures go to analytics only; listeners are not told.
            logPlayError(e.message ?: "unknown")
        }
    }

    internal fun logPlayError(error: String) {
        val eventMetadata = LinkedHashMap<String, String>()
        eventMetadata["error"] = SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString()
        // Long messages are cut to 200 characters.
        eventMetadata["errorMessage"] = error.take(200)
        // Nothing is logged when AdSDK.analytics is null.
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "ad-podcast-manager-play-error",
                "ADREN",
                AnalyticsCollector.Level.ERROR,
                eventMetadata
            )
        )
    }
}
