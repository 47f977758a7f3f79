package fr.zenrevan.nrj

import android.content.SharedPreferences

import alarm.InitAlarmTrackingUseCase

import com.urbanairship.UAirship

import dao.DownloadDao

import fr.nrj.auth.api.NRJAuth
import fr.zenrevan.nrj.database.NrjRoomDatabase

import he.J_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import remoteconfig.RemoteConfigManager

import tracking.TrackAppOpenUseCase

/**
 * The app's start, no test: Robolectric, its host, creates BaseApplication from the manifest and
 * calls onCreate. This does the rest of the host's part: it waits for the start-up jobs, then prints
 * what each start-up step set up. Run it with `mvn -B test -Pstart`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        awaitStartupJobs(application)
        val koin = GlobalContext.get()
        val preferences = koin.get<SharedPreferences>()
        val nextAlarm = preferences.getLong(InitAlarmTrackingUseCase.KEY_NEXT_ALARM, -1L).takeIf { it >= 0 }
        // Room refuses the main thread.
        val downloads = runBlocking(Dispatchers.IO) { koin.get<DownloadDao>().getAll() }

        println("database: ${koin.get<NrjRoomDatabase>().openHelper.databaseName}")
        println("sign-in config: ${NRJAuth.config}")
        println("measurement: ${R6.b_2.config}, afr config ${R6.b_2.afrConfig}")
        println("QoE collector added: ${(R6.b_2.getAnalytics() as Y4.a_2).collectors}")
        println("in-app paused: ${J_2.shared().isPaused}")
        println("user notifications on: ${UAirship.shared().pushManager.userNotificationsEnabled}")
        println("remote-config signals: ${RemoteConfigManager.customSignals}")
        println("app opens: ${preferences.getInt(TrackAppOpenUseCase.KEY_APP_OPEN_COUNT, 0)}")
        println("next alarm tracked: ${nextAlarm ?: "none"}")
        println("download rows: ${downloads.size}")
        stopKoin()
    }
}
