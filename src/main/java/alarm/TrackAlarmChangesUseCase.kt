/*
 * Registers a broadcast receiver for the system's next-alarm-clock change and, on each broadcast,
 * has InitAlarmTrackingUseCase rewrite or clear the stored trigger time. The receiver stays
 * registered on the given context, and each invoke call registers one more.
 */
package alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

/**
 * Stores the next alarm clock again each time the system says it changed.
 */
class TrackAlarmChangesUseCase(
    private val context: Context,
    private val initAlarmTrackingUseCase: InitAlarmTrackingUseCase
) {

    suspend operator fun invoke() {
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // storeNextAlarm is a plain blocking call that writes through apply, so it
                    // runs directly on the receiver's thread.
                    initAlarmTrackingUseCase.storeNextAlarm()
                }
            },
            IntentFilter(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
    }
}
