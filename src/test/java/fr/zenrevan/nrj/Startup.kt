package fr.zenrevan.nrj

import android.app.AlarmManager
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.SharedPreferences

import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

import tracking.TrackAppOpenUseCase

/**
 * Polls until the condition holds; the app's start-up jobs and receivers work off the main thread.
 */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/**
 * Waits for BaseApplication's start-up jobs: the app open is counted, and each chain's last job has
 * registered its receiver.
 */
fun awaitStartupJobs(application: Application) {
    val preferences = GlobalContext.get().get<SharedPreferences>()
    val shadow = shadowOf(application)
    waitUntil("the start-up jobs") {
        preferences.contains(TrackAppOpenUseCase.KEY_APP_OPEN_COUNT) &&
            shadow.hasReceiverForIntent(Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED)) &&
            shadow.hasReceiverForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }
}
