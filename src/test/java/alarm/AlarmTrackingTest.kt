/*
 * Under Robolectric, checks that the stored next-alarm time follows the system alarm clock. It is
 * read by InitAlarmTrackingUseCase, replaced when a change broadcast arrives, and removed once the
 * alarm is cancelled. Each test takes the preferences from Koin after start-up and stops Koin
 * afterwards.
 */
package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper

import fr.zenrevan.nrj.awaitStartupJobs

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTrackingTest {

    private val application = RuntimeEnvironment.getApplication()
    private val alarmManager = application.getSystemService(AlarmManager::class.java)
    /**
     * Every setAlarmClock call uses this same PendingIntent, so the second alarm replaces the
     * first and cancel removes the only one.
     */
    private val alarmIntent = PendingIntent.getBroadcast(application, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE)
    private lateinit var preferences: SharedPreferences

    @Before
    fun setUp() {
        awaitStartupJobs(application)
        preferences = GlobalContext.get().get()
    }

    @After
    fun tearDown() {
        // Closes the global Koin context so the next test starts from none.
        stopKoin()
    }

    private fun announceAlarmChange() {
        application.sendBroadcast(Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED))
        // sendBroadcast only queues delivery on the main looper, and idle runs it, so the receiver
        // has stored the new value before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tracksTheNextAlarmWhenSetChangedAndGone() {
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(1_000_000L, null), alarmIntent)
        // The alarm is set after start-up, so the use case is invoked directly to store it.
        runBlocking { GlobalContext.get().get<InitAlarmTrackingUseCase>()() }
        // The default 0 makes a missing key fail this equality.
        assertEquals(1_000_000L, preferences.getLong(InitAlarmTrackingUseCase.KEY_NEXT_ALARM, 0))

        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(2_000_000L, null), alarmIntent)
        announceAlarmChange()
        assertEquals(2_000_000L, preferences.getLong(InitAlarmTrackingUseCase.KEY_NEXT_ALARM, 0))

        alarmManager.cancel(alarmIntent)
        announceAlarmChange()
        // contains is used because getLong on a removed key would just return the default.
        assertFalse(preferences.contains(InitAlarmTrackingUseCase.KEY_NEXT_ALARM))
    }
}
