package com.ad.core.utils.phone

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Creative
import com.ad.core.utils.common.extension.toTimeInSeconds
import com.obleno.common.AdPlayer
import com.obleno.common.log.LogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import logging.SdkLogger

object UtilsPhone {

    fun getErrorEventTypeFromPlayer(adPlayer: AdPlayer?): AdEvent.Type {
        // A null player, or any status but FAILED, maps to the generic error.
        return when (adPlayer?.status()) {
            AdPlayer.Status.FAILED -> AdEvent.Type.State.PlaybackError
            else -> AdEvent.Type.Other.Error
        }
    }

    fun getSkipOffsetFromStr(creative: Creative?, duration: Double?): Double? {
        // Falls back to interpreting the offset relative to the duration (e.g. a percentage)
        return creative?.linear?.skipoffset.toTimeInSeconds() ?: creative?.linear?.skipoffset.toTimeInSeconds(duration)
    }

    fun isDebuggable(): Boolean {
        // Without an application context this is false, so off-main-thread calls are only logged.
        return AdSDK.applicationContext?.applicationInfo?.flags?.let {
            it and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } ?: false
    }

    fun <T> runIfOnMainThread(block: suspend CoroutineScope.() -> T): T {
        // On the main thread the block runs in place, holding that thread until it completes.
        return if (Looper.getMainLooper() == Looper.myLooper()) {
            runBlocking {
                block()
            }
        } else {
            val throwable = RuntimeException("This method should be called on the main thread")
            // Debuggable builds fail fast on a wrong thread; other builds only log, then still run
            // the block on the main thread.
            if (isDebuggable()) {
                throw throwable
            }
            SdkLogger.log(LogType.e, "Utils", "This method should be called on the main thread: $throwable ")
            runBlocking {
                // The calling thread blocks until the block finishes on the main looper, so the
                // result returns synchronously.
                withContext(Handler(Looper.getMainLooper()).asCoroutineDispatcher("MainThreadHandlerDispatcher")) {
                    block()
                }
            }
        }
    }

    /**
     * Runs the code on the main thread. Returns a value executed in the given [block].
     *
     * This method automatically checks if the code is running on the main thread and whether that is
     * the case it just run it directly.
     * Otherwise it runs the code in the main thread.
     *
     */
    fun <T> runOnMainThread(block: suspend CoroutineScope.() -> T): T = runBlocking {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            block()
        } else {
            withContext(Handler(Looper.getMainLooper()).asCoroutineDispatcher("MainThreadHandlerDispatcher")) {
                block()
            }
        }
    }
}
