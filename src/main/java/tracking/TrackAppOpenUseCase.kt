package tracking

import android.content.SharedPreferences

/**
 * Counts the app's opens and keeps the time of the last one, in the app's preferences.
 */
class TrackAppOpenUseCase(private val preferences: SharedPreferences) {

    companion object {
        const val KEY_APP_OPEN_COUNT = "app_open_count"
        const val KEY_LAST_APP_OPEN = "last_app_open"
    }

    suspend operator fun invoke() {
        preferences.edit()
            .putInt(KEY_APP_OPEN_COUNT, preferences.getInt(KEY_APP_OPEN_COUNT, 0) + 1)
            .putLong(KEY_LAST_APP_OPEN, System.currentTimeMillis())
            .apply()
    }
}
