package startup

import android.content.Context

import timber.log.Timber

/**
 * Start-up set-up that needs no injection: plants Timber's DebugTree once, so the app's Timber
 * lines reach the log.
 */
class StartupInitializer(context: Context) {

    fun init() {
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
