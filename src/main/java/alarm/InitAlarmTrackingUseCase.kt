package alarm

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the trigger time of the system's next alarm clock, or clears it when none is set.
 */
class InitAlarmTrackingUseCase(
    private val context: Context,
    private val preferences: SharedPreferences
) {

    companion object {
        const val KEY_NEXT_ALARM = "next_alarm_time"
    }

    suspend operator fun invoke() = storeNextAlarm()

    // Also called by TrackAlarmChangesUseCase's receiver on each change.
    fun storeNextAlarm() {
        val nextAlarm = context.getSystemService(AlarmManager::class.java).nextAlarmClock
        val editor = preferences.edit()
        if (nextAlarm == null) {
            editor.remove(KEY_NEXT_ALARM)
        } else {
            editor.putLong(KEY_NEXT_ALARM, nextAlarm.triggerTime)
        }
        editor.apply()
    }
}
