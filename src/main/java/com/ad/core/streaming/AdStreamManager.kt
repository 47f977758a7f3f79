/*
 * Drives a stream player and the ad break that interrupts it. adBreakDetected creates an
 * AdBreakManager, attaches it to the player, starts a main-thread timer for the time left in the
 * break and requests an ad. adBreakFinished detaches and drops that manager. It runs when the
 * timer fires, on stop, or when an extended ad ends. PlayerListener receives the player's
 * callbacks: it pauses and restarts that timer around buffering, loading and pause, joins split
 * interactivity metadata before handing it to the subclass's onMetadataFromPlayer, and passes
 * playback events on to weakly held Listener objects. The isPlayingExtendedAd flag separates
 * normal stream playback from an ad media file started by playMediaFile.
 */
package com.ad.core.streaming

import adbreak.AdBreakManager
import adplayer.ExtendedAdPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Patterns
import com.ad.core.AdSDK
import com.ad.core.AdvertisementSettings
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.macro.MacroContext
import com.ad.core.module.AdDataForModules
import com.ad.core.module.ModuleManager
import com.ad.core.utils.common.extension.toMillisecondsTimestamp
import com.ad.core.utils.phone.UtilsPhone
import com.obleno.common.AdPlayer
import com.obleno.common.SDKError
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.analytics.AnalyticsLifecycle
import schema.SchemaUtils
import tracking.AdStateEvent
import tracking.ProgressTracker
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Subclasses supply onMetadataFromPlayer and may override play, stop and onFirstChunkPlay. When
 * settings is null, every setting read from it falls back to its default.
 */
abstract class AdStreamManager(val settings: AdManagerStreamingSettings?) {

    /**
     * Exposes the current break manager under its base type, and is null whenever no break is
     * active.
     */
    internal val currentAdBaseManager: AdBaseManager? get() = adBreakManager

    /**
     * Non-null only between adBreakDetected and adBreakFinished. A second detection while it is
     * set reuses it and does not create a new one.
     */
    internal var adBreakManager: AdBreakManager? = null
    /**
     * The last URI passed to playUri. Pause, resume and finish callbacks report to listeners only
     * once this is set.
     */
    var latestUri: Uri? = null

    /**
     * Uptime when the break timer was last started. A pause subtracts the time since this moment
     * from adBreakRemainingMillis.
     */
    private var lastPlaybackTimestamp: Long = 0L
    /**
     * True while playMediaFile's ad file is playing. During that time the break timer is left
     * alone, metadata is ignored, stop keeps the break alive, and the end of playback ends the
     * break.
     */
    var isPlayingExtendedAd = false
    /**
     * Holds the joined text of interactivity metadata that arrives split across several callbacks.
     * It is cleared once the last chunk arrives.
     */
    private var partialMetadataContent = StringBuilder()
    /**
     * Uptime of the first incomplete chunk. That chunk's time, not the time of the last chunk, is
     * passed with the joined metadata.
     */
    private var partialMetadataTimestamp: Long? = null
    /**
     * Prefix that marks a metadata item as interactivity data that may need joining.
     */
    private var interactivityString = "adwData="
    /**
     * Set back to true by stop and onEnded, so the next onPlay calls onFirstChunkPlay exactly
     * once.
     */
    private var awaitingFirstChunk = true

    /**
     * Defaults to true when no settings are given.
     */
    val automaticallySecureConnectionForAdURL: Boolean =
        settings?.automaticallySecureConnectionForAdURL ?: true

    /**
     * A single listener instance that is registered on the player in init and routes every player
     * event into this manager.
     */
    val playerListener: AdPlayer.Listener = PlayerListener()

    /**
     * Holds weak references so that registering does not keep a listener alive. Cleared references
     * are purged on add and remove.
     */
    var listenerList: MutableList<WeakReference<Listener>> = mutableListOf()

    /**
     * Uses the player from settings when one is given; otherwise it creates an ExtendedAdPlayer.
     */
    var player: AdPlayer = settings?.adPlayerInstance ?: ExtendedAdPlayer()

    /**
     * Tied to the main looper, so breakEndRunnable, and with it adBreakFinished, always runs on
     * the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds left before the break should end. A value of -1 means no break timer has been
     * started since the last reset.
     */
    private var adBreakRemainingMillis: Long = -1L
    /**
     * Stored once so the same instance can be removed and posted again each time the timer pauses
     * or restarts.
     */
    private val breakEndRunnable = Runnable { adBreakFinished() }

    init {
        // Enqueueing follows the enqueueEnabled setting, which defaults to false; asset caching is
        // always turned off.
        player.setEnqueueEnabledHint(settings?.enqueueEnabled ?: false)
        player.setCacheAssetsHint(false)
        player.addListener(playerListener)
    }

    // --- Break lifecycle ---

    fun adBreakDetected(
        url: String?,
        adID: String?,
        timeOffset: Double,
        breakStartMs: Long
    ) {
        // Time already spent in the break since breakStartMs, measured on the same uptime clock.
        val elapsed = SystemClock.uptimeMillis() - breakStartMs
        // For example, if timeOffset converts to 30000 and the break began 2000 ms ago, 28000 ms
        // remain. If more time has passed than the offset, the value is negative and the posted
        // end runs as soon as the main looper reaches it.
        adBreakRemainingMillis = timeOffset.toMillisecondsTimestamp() - elapsed

        // Only the first detection in a break creates and announces a manager. Later detections
        // only restart the timer and request another ad.
        if (adBreakManager == null) {
            val manager = AdBreakManager()
            adBreakManager = manager
            manager.videoViewId = settings?.videoViewId
            // Listeners are told the break started before the manager is attached to the player
            // below.
            listenerList.forEach { it.get()?.adBreakStarted(this, manager) }
            val params = mutableMapOf<String, Any>()
            params.putAll(
                SchemaUtils.buildAdBreakParams(
                    adBreakManager,
                    adBreakManager?.let { it.adList.getOrNull(it.currentAdIndex) },
                    null
                )
            )
            AdSDK.analytics?.log(
                AnalyticsEvent(
                    "ad-stream-manager-ad-break-started",
                    "ADREN",
                    AnalyticsCollector.Level.INFO,
                    params,
                    adBreakManager?.analyticsLifecycle?.customData?.params?.toMap()
                )
            )
            // ModuleManager is told about the new manager before that manager starts listening to
            // the player.
            ModuleManager.adBaseManagerCreatedWith(manager)

            // Attach the ad break manager to the player and reset its per-break state
            adBreakManager?.let { breakManager ->
                if (breakManager.isListeningToPlayer) {
                    breakManager.adPlayer?.removeListener(breakManager)
                    breakManager.isListeningToPlayer = false
                }
                breakManager.adPlayer = player
                // An index of -1 means no ad of this break has started yet; adBreakFinished checks
                // this value.
                breakManager.currentAdIndex = -1
                breakManager.playedAdCount = 0
                breakManager.adStates.clear()
                breakManager.adTimeOffsets.clear()
                breakManager.adTimestamps.clear()
                breakManager.adProgress.clear()
                breakManager.companionHtmlByAdId.clear()
                // A new progress tracker is built for the current player each break; it is stopped
                // again in adBreakFinished.
                val tracker = ProgressTracker(breakManager.adPlayer)
                breakManager.progressTracker = tracker
                tracker.setListener(breakManager)
                breakManager.adSessionTracker.cleanup()
                breakManager.quartileTracker.reset()
                breakManager.notifyEvent(AdStateEvent(AdEvent.Type.State.FirstAdWillInitialize, null))
                // Registered after the per-break state is cleared, so player events never reach
                // state left over from an earlier break.
                breakManager.adPlayer?.addListener(breakManager)
                breakManager.isListeningToPlayer = true
                breakManager.progressTracker?.start()
            }
        }

        // Any earlier pending end is dropped, then the end is posted again using the freshly
        // computed remaining time.
        if (adBreakManager != null) {
            lastPlaybackTimestamp = SystemClock.uptimeMillis()
            handler.removeCallbacks(breakEndRunnable)
            handler.postDelayed(breakEndRunnable, adBreakRemainingMillis)
        }

        // Runs on every detection, including repeated ones within the same break.
        getAdFromUrl(url, adID, timeOffset, breakStartMs)
    }

    fun adBreakFinished() {
        // Does nothing when no break is active, so the timer, stop and onEnded can all call it
        // safely.
        adBreakManager?.let { manager ->
            handler.removeCallbacks(breakEndRunnable)

            // Detach the ad break manager from the player and reset its per-break state
            val currentIndex = manager.currentAdIndex
            // An ad that started but did not reach Completed is finished first, before its state
            // is cleared.
            if (currentIndex != -1 && manager.adStates[currentIndex] != AdEvent.Type.State.Completed) {
                manager.finishCurrentAd()
            }
            manager.currentAdIndex = -1
            manager.playedAdCount = 0
            manager.adStates.clear()
            manager.adTimeOffsets.clear()
            manager.adTimestamps.clear()
            manager.adProgress.clear()
            manager.companionHtmlByAdId.clear()
            // A running tracker is stopped by removing its pending runnable directly and clearing
            // its running flag.
            manager.progressTracker?.let { tracker ->
                if (tracker.isRunning) {
                    tracker.handler.removeCallbacks(tracker.runnable)
                    tracker.isRunning = false
                }
            }
            manager.adSessionTracker.cleanup()
            manager.quartileTracker.reset()
            manager.adPlayer?.removeListener(manager)
            manager.isListeningToPlayer = false
            manager.adPlayer = null
            // Listeners on the manager get AllAdsCompleted before stream listeners get
            // adBreakEnded.
            manager.notifyEvent(AdStateEvent(AdEvent.Type.State.AllAdsCompleted, null))

            listenerList.forEach { it.get()?.adBreakEnded(this, manager) }
            val params = mutableMapOf<String, Any>()
            // currentAdIndex was already set to -1 above, so the ad lookup here gives null.
            params.putAll(
                SchemaUtils.buildAdBreakParams(
                    adBreakManager,
                    adBreakManager?.let { it.adList.getOrNull(it.currentAdIndex) },
                    null
                )
            )
            AdSDK.analytics?.log(
                AnalyticsEvent(
                    "ad-stream-manager-ad-break-ended",
                    "ADREN",
                    AnalyticsCollector.Level.INFO,
                    params,
                    adBreakManager?.analyticsLifecycle?.customData?.params?.toMap()
                )
            )
            // Cleared last, so the analytics call above can still read the manager's lifecycle
            // data.
            adBreakManager = null
        }
    }

    // --- Ad loading ---

    internal fun getAdFromUrl(
        url: String?,
        adID: String?,
        time: Double,
        timeStamp: Long
    ) {
        // Placeholder ad reported for this break when no ad could be requested
        val skeletonAd = AdDataImpl(
            ad = Ad(
                inLine = InLine(
                    creatives = arrayListOf(
                        Creative(
                            linear = Linear(),
                            companionAds = CompanionAds(companions = ArrayList())
                        )
                    )
                )
            ),
            wrapperAds = emptyList()
        )

        // With a URL, the ad request starts and the method returns early. The skeleton ad below is
        // handled only when there is no URL or the request setup throws.
        if (url != null) {
            try {
                // Building the request waits for the advertising settings callback. A new random
                // device ID is made for every request.
                AdvertisementSettings.getAdvertisingSettings { advertisingID, limitAdTracking ->
                    val macrosContext = MacroContext(
                        deviceID = UUID.randomUUID().toString(),
                        advertisingID = advertisingID,
                        limitAdTracking = limitAdTracking,
                    )
                    // The macro context and analytics lifecycle are stored on whichever manager is
                    // current when the callback runs; if no break is active then, both are
                    // skipped.
                    adBreakManager?.macroContext = macrosContext
                    AdRequest.Builder()
                        .withUrlString(url)
                        .withAnalyticsCustomData(adBreakManager?.analyticsCustomData)
                        .build().also { adBreakManager?.analyticsLifecycle = it.analyticsLifecycle }
                        .let { AdRequestConnection(it) }
                        .requestAdsList(macrosContext, AdRequestCallback(this))
                }
                // Ads that arrive from this request are delivered through AdRequestCallback, not
                // through this method.
                return
            } catch (e: Exception) {
                // The error message is cut to 200 characters, and "unknown" is used when the
                // exception has none.
                val params = mutableMapOf<String, Any>(
                    "error" to SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString(),
                    "errorMessage" to (e.message ?: "unknown").take(200)
                )
                AdSDK.analytics?.log(
                    AnalyticsEvent(
                        "ad-stream-manager-load-ad-error",
                        "ADREN",
                        AnalyticsCollector.Level.ERROR,
                        params
                    )
                )
            }
        }

        // The skeleton takes the caller's ad ID so later companion lookups by ID can find it.
        skeletonAd.id = adID

        // Create analytics lifecycle for this break
        adBreakManager?.apply {
            // Only creates a lifecycle when none exists yet, so one set by a request made earlier
            // in this break is kept.
            if (analyticsLifecycle == null) {
                analyticsLifecycle = AnalyticsLifecycle(analyticsCustomData)
            }
        }

        // Passed as a non-extended ad, together with the break time and timestamp.
        adBreakManager?.handleAd(skeletonAd, time, timeStamp, false)
    }

    // --- Companions ---

    fun companionDetected(adId: String, htmlData: String) {
        // Companion HTML is stored by ad ID even when no ad with that ID is loaded yet. Without an
        // active break, the call is ignored.
        adBreakManager?.let { manager ->
            manager.companionHtmlByAdId[adId] = htmlData
            // Only the first ad with a matching ID receives the companion, and AdUpdated is sent
            // only when such an ad exists.
            manager.adList.firstOrNull { it.id == adId }?.let { ad ->
                ad.addAdCompanion(htmlData)
                manager.notifyEvent(AdStateEvent(AdEvent.Type.State.AdUpdated, ad))
            }
        }
    }

    fun markCompanionOnAd(adId: String) {
        // Has no effect when there is no break or no ad with that ID.
        adBreakManager?.adList?.firstOrNull { it.id == adId }?.hasCompanion = true
    }

    // --- Public playback ---

    open fun play(url: String) {
        try {
            val isValidUrl = Patterns.WEB_URL.matcher(url).matches() || url.startsWith("rawresource://")
            if (!isValidUrl) {
                return
            }
            // Not silent, so listeners get willStartPlayingUrl.
            playUri(Uri.parse(url), false)
        } catch (e: Exception) {
            logPlayError(e.message ?: "unknown")
        }
    }

    fun pause() {
        // Calls the player directly. Any change to the break timer comes back later through the
        // onPause callback.
        player.pause()
    }

    fun resume() {
        player.play()
    }

    open fun stop() {
        // Makes the next onPlay count as the first chunk again.
        awaitingFirstChunk = true
        // While an extended ad plays, the break is kept open; onEnded ends it instead.
        if (!isPlayingExtendedAd) {
            adBreakFinished()
        }
        player.reset()
    }

    /**
     * Hook that runs once on the first onPlay after construction, stop or onEnded.
     */
    open fun onFirstChunkPlay() {}

    /**
     * Receives metadata with interactivity chunks already joined, along with the uptime of the
     * first chunk or of arrival.
     */
    abstract fun onMetadataFromPlayer(metadata: List<AdPlayer.MetadataItem>, timestamp: Long)

    /**
     * Stops the break timer and clears its state before switching the player to the ad's media
     * file. Returns false when the URL is missing, does not pass the same check used in play, or
     * playback throws.
     */
    internal fun playMediaFile(ad: AdDataForModules): Boolean {
        handler.removeCallbacks(breakEndRunnable)
        lastPlaybackTimestamp = 0L
        adBreakRemainingMillis = -1L
        player.reset()
        val success = ad.mediaUrlString?.let {
            try {
                val isValidUrl = Patterns.WEB_URL.matcher(it).matches() || it.startsWith("rawresource://")
                if (!isValidUrl) {
                    return@let false
                }
                // Set before playback starts, so callbacks raised during load are already treated
                // as extended-ad events.
                isPlayingExtendedAd = true
                player.enqueue(it, 0)
                player.load(it)
                player.play()
                // Passes no break time or timestamp and marks the ad as extended.
                adBreakManager?.handleAd(ad, null, null, true)
                true
            } catch (e: Exception) {
                // Cleared only on an exception; an invalid URL leaves the flag as it was.
                isPlayingExtendedAd = false
                false
            }
        } ?: false

        return success
    }

    // --- Listener management ---

    private fun purgeClearedListeners() {
        // Drops references whose listener has been garbage collected.
        val iterator = listenerList.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) iterator.remove()
        }
    }

    fun addListener(listener: Listener) {
        purgeClearedListeners()
        // Compares with ==, so a listener equal to one already registered is not added a second
        // time.
        listenerList.forEach {
            if (it.get() == listener) {
                return
            }
        }
        listenerList.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        purgeClearedListeners()
        val iterator = listenerList.iterator()
        while (iterator.hasNext()) {
            // Removes only the first matching entry.
            if (iterator.next().get() == listener) {
                iterator.remove()
                break
            }
        }
    }

    fun playUri(uri: Uri, silent: Boolean) {
        try {
            // Any playback started here counts as the stream, not an extended ad.
            isPlayingExtendedAd = false
            player.enqueue(uri.toString(), 0)
            player.load(uri.toString())
            // With silent set to true, the URI is loaded without sending willStartPlayingUrl to
            // listeners.
            if (!silent) {
                listenerList.forEach { it.get()?.willStartPlayingUrl(this, uri) }
            }
            // Set after load and before play, so pause, resume and finish callbacks from this
            // playback report this URI.
            latestUri = uri
            player.play()
        } catch (e: Exception) {
            logPlayError(e.message ?: "unknown")
        }
    }

    internal fun logPlayError(error: String) {
        // Uses the same error code and 200-character cap as the load error in getAdFromUrl.
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "ad-stream-manager-play-error",
                "ADREN",
                AnalyticsCollector.Level.ERROR,
                mutableMapOf<String, Any>(
                    "error" to SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString(),
                    "errorMessage" to error.take(200)
                )
            )
        )
    }

    // Split interactivity metadata is complete once its last chunk ends with a comma
    private fun isMetadataComplete(metadataItem: AdPlayer.MetadataItem?): Boolean =
        metadataItem == null || metadataItem.value.trim('\'').last() == ','

    // --- Player listener ---

    inner class PlayerListener: AdPlayer.Listener {
        /**
         * Stops the break timer while the stream buffers, but only for non-extended playback for
         * which the player reports isBufferingWhilePaused.
         */
        override fun onBuffering() {
            UtilsPhone.runIfOnMainThread {
                val isRestartNeeded = !isPlayingExtendedAd && player.isBufferingWhilePaused()
                if (isRestartNeeded) {
                    // Pausing the break clock deducts the time played since the last restart. With
                    // 28000 ms left and 5000 ms played, 23000 ms remain. The matching "finished"
                    // or resume callback starts the timer again from this value. A clock already
                    // paused has no pending end, so a later pause callback deducts nothing.
                    if (handler.hasMessages(0))
                        // Handler.postDelayed sends a Runnable as a message with what equal to 0,
                        // so hasMessages(0) returns true while an end is still pending.
                        adBreakRemainingMillis -= SystemClock.uptimeMillis() - lastPlaybackTimestamp
                    handler.removeCallbacks(breakEndRunnable)
                }
            }
        }

        /**
         * Restarts the break timer from the remaining time and records the restart moment for the
         * next deduction.
         */
        override fun onBufferingFinished() {
            UtilsPhone.runIfOnMainThread {
                val isRestartNeeded = !isPlayingExtendedAd && player.isBufferingWhilePaused()
                if (isRestartNeeded) {
                    lastPlaybackTimestamp = SystemClock.uptimeMillis()
                    val hasMessages = handler.hasMessages(0)
                    if (hasMessages)
                        handler.removeCallbacks(breakEndRunnable)

                    // Posted even if nothing was pending before, so a timer stopped by a pause
                    // callback starts again here.
                    handler.postDelayed(breakEndRunnable, adBreakRemainingMillis)
                }
            }
        }

        /**
         * The flag is reset outside runIfOnMainThread, so it is set before the main-thread block
         * runs.
         */
        override fun onEnded() {
            awaitingFirstChunk = true
            UtilsPhone.runIfOnMainThread {
                // When the stream ends, listeners hear about the last URI; when an extended ad
                // ends, the break ends.
                if (!isPlayingExtendedAd) {
                    latestUri?.let { uri -> listenerList.forEach { it.get()?.didFinishPlayingUrl(this@AdStreamManager, uri) } }
                } else {
                    adBreakFinished()
                }
            }
        }

        override fun onError(error: String) {
            UtilsPhone.runIfOnMainThread {
                // Wraps the player's error string in an Error for every live listener.
                listenerList.forEach { it.get()?.onError(this@AdStreamManager, Error(error)) }
            }
        }

        /**
         * Applies the same timer pause as onBuffering.
         */
        override fun onLoading(progress: Int?) {
            UtilsPhone.runIfOnMainThread {
                val isRestartNeeded = !isPlayingExtendedAd && player.isBufferingWhilePaused()
                if (isRestartNeeded) {
                    if (handler.hasMessages(0))
                        adBreakRemainingMillis -= SystemClock.uptimeMillis() - lastPlaybackTimestamp
                    handler.removeCallbacks(breakEndRunnable)
                }
            }
        }

        /**
         * Applies the same timer restart as onBufferingFinished.
         */
        override fun onLoadingFinished(progress: Int?) {
            UtilsPhone.runIfOnMainThread {
                val isRestartNeeded = !isPlayingExtendedAd && player.isBufferingWhilePaused()
                if (isRestartNeeded) {
                    lastPlaybackTimestamp = SystemClock.uptimeMillis()
                    val hasMessages = handler.hasMessages(0)
                    if (hasMessages)
                        handler.removeCallbacks(breakEndRunnable)

                    handler.postDelayed(breakEndRunnable, adBreakRemainingMillis)
                }
            }
        }

        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
            // Metadata from an extended ad is dropped completely.
            if (!isPlayingExtendedAd) {
                UtilsPhone.runIfOnMainThread {
                    val metadataArray = metadataList.toMutableList()
                    // Only the first item with the interactivity prefix is joined; any others pass
                    // through unchanged.
                    val metadataIndex = metadataList.indexOfFirst { it.value.contains(interactivityString) }
                    val isJoiningNeeded = metadataIndex != -1

                    if (isJoiningNeeded) {
                        val isBufferEmpty = partialMetadataContent.isEmpty()
                        if (isBufferEmpty)
                            // The prefix is written once, at the start of a new joined value.
                            partialMetadataContent.append(interactivityString)

                        // Strips the prefix length and surrounding single quotes before appending.
                        // For example, the chunks "adwData='a:1" then "adwData=b:2,'" build up
                        // "adwData=a:1b:2,".
                        partialMetadataContent.append(
                            metadataList[metadataIndex]
                                .value
                                .substring(interactivityString.length)
                                .trim('\'')
                        )

                        val isJoiningRequired = !isMetadataComplete(metadataList[metadataIndex])
                        // A chunk that does not end with a comma holds back the whole callback,
                        // including any other items in it, until more chunks arrive.
                        if (isJoiningRequired) {
                            if (partialMetadataTimestamp == null)
                                partialMetadataTimestamp = SystemClock.uptimeMillis()

                            return@runIfOnMainThread
                        } else {
                            // The joined value is added at the end of the list as a "title" item,
                            // not at the original chunk's position.
                            metadataArray.removeAt(metadataIndex)
                            metadataArray.add(AdPlayer.MetadataItem("title", partialMetadataContent.toString()))
                            partialMetadataContent.setLength(0)
                        }
                    }

                    // Without a pending join, the timestamp is the current uptime.
                    onMetadataFromPlayer(metadataArray, partialMetadataTimestamp ?: SystemClock.uptimeMillis())

                    val isNotEmpty = metadataArray.isNotEmpty()
                    if (isNotEmpty) {
                        // Listeners get only the first item, which may be a different item from
                        // the joined one.
                        listenerList.forEach { it.get()?.onMetadataChanged(this@AdStreamManager, metadataArray[0]) }
                    }
                    // Cleared after every forwarded callback, so the next join records a new start
                    // time.
                    partialMetadataTimestamp = null
                }
            }
        }

        /**
         * Applies the same timer pause as onBuffering. It also tells listeners about the pause,
         * but only in that same case and only when latestUri is set.
         */
        override fun onPause() {
            UtilsPhone.runIfOnMainThread {
                val isRestartNeeded = !isPlayingExtendedAd && player.isBufferingWhilePaused()
                if (isRestartNeeded) {
                    if (handler.hasMessages(0))
                        adBreakRemainingMillis -= SystemClock.uptimeMillis() - lastPlaybackTimestamp
                    handler.removeCallbacks(breakEndRunnable)
                    latestUri?.let { uri -> listenerList.forEach { it.get()?.didPausePlayingUrl(this@AdStreamManager, uri) } }
                }
            }
        }

        /**
         * Runs on the calling thread. onFirstChunkPlay runs before the flag is cleared.
         */
        override fun onPlay() {
            if (awaitingFirstChunk) {
                onFirstChunkPlay()
                awaitingFirstChunk = false
            }
        }

        /**
         * Restarts the timer like onBufferingFinished and tells listeners about the resume, again
         * only when latestUri is set.
         */
        override fun onResume() {
            UtilsPhone.runIfOnMainThread {
                val isRestartNeeded = !isPlayingExtendedAd && player.isBufferingWhilePaused()
                if (isRestartNeeded) {
                    lastPlaybackTimestamp = SystemClock.uptimeMillis()
                    val hasMessages = handler.hasMessages(0)
                    if (hasMessages)
                        handler.removeCallbacks(breakEndRunnable)

                    handler.postDelayed(breakEndRunnable, adBreakRemainingMillis)
                    latestUri?.let { uri -> listenerList.forEach { it.get()?.didResumePlayingUrl(this@AdStreamManager, uri) } }
                }
            }
        }

        /**
         * Track-end seeks are ignored.
         */
        override fun onSeekToTrackEnd(index: Int) { }

        /**
         * This and the overrides that follow do nothing beyond the interface's default behaviour.
         */
        override fun onSkipAd(error: Error) {
            super.onSkipAd(error)
        }

        override fun onTrackChanged(index: Int) {
            super.onTrackChanged(index)
        }

        override fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) {
            super.onVideoSizeChanged(player, width, height)
        }

        override fun onVolumeChanged(muted: Float) {
            super.onVolumeChanged(muted)
        }
    }

    /**
     * Ad stream listener
     */
    interface Listener {
        /**
         * AdStreamManager did receive DVR buffer information
         */
        fun onDvrMetadataReceived(manager: AdStreamManager, dvrBufferInfo: DvrBufferInfo)

        /**
         * AdStreamManager will start playing URL
         *
         * @param adStreamManager  instance of AdStreamManager
         * @param url              URL played now by the player
         */
        fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        /**
         * AdStreamManager did resume playing URL
         *
         * @param adStreamManager instance of AdStreamManager
         * @param url             current playing URL
         */
        fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        /**
         * AdStreamManager did pause playing URL
         *
         * @param adStreamManager instance of AdStreamManager
         * @param url             current playing URL
         */
        fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        /**
         * AdStreamManager did finish playing URL
         *
         * @param adStreamManager instance of AdStreamManager
         * @param url             current playing URL
         */
        fun didFinishPlayingUrl(
            adStreamManager: AdStreamManager,
            url: Uri
        )

        /**
         * AdStreamManager did detect new ad break
         *
         * @param adStreamManager   instance of AdStreamManager
         * @param adBreakManager    manager of the new ad break
         */
        fun adBreakStarted(
            adStreamManager: AdStreamManager,
            adBreakManager: AdBaseManager
        )

        /**
         * AdStreamManager current ad break finished
         *
         * @param adStreamManager   instance of AdStreamManager
         * @param adBreakManager    manager of the finished ad break
         */
        fun adBreakEnded(
            adStreamManager: AdStreamManager,
            adBreakManager: AdBaseManager
        )

        /**
         * AdStreamManager did receive new metadata from the player
         *
         * @param adStreamManager   instance of AdStreamManager
         * @param metadata          first item of the new metadata
         */
        fun onMetadataChanged(
            adStreamManager: AdStreamManager,
            metadata: AdPlayer.MetadataItem
        )

        /**
         * AdStreamManager did detect error
         *
         * @param adStreamManager   instance of AdStreamManager
         * @param error             error reported by the player
         */
        fun onError(adStreamManager: AdStreamManager, error: Error)
    }
}
