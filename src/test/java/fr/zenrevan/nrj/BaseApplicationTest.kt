/*
 * Checks that BaseApplication, built by Robolectric from the manifest, has set up each start-up
 * step once its jobs finish. That covers the database named "Radio" and its DAOs in Koin, the sync
 * use case, the sign-in config and the listed SDK states. It also covers the remote-config signal
 * and one counted app open. Koin is stopped after the test.
 */
package fr.zenrevan.nrj

import android.content.SharedPreferences

import com.urbanairship.UAirship

import dao.DownloadDao
import dao.ResumePointDao

import download.SyncDownloadedEpisodesStatusUseCase

import fr.nrj.auth.api.NRJAuth
import fr.nrj.auth.api.NRJAuthEnvironment
import fr.nrj.auth.api.NRjAuthAppConfig
import fr.zenrevan.nrj.database.NrjRoomDatabase

import he.J_2

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import qoe.QoeCollector

import remoteconfig.RemoteConfigManager

import tracking.TrackAppOpenUseCase

@RunWith(RobolectricTestRunner::class)
class BaseApplicationTest {

    private val application = RuntimeEnvironment.getApplication() as BaseApplication

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun startsFromTheManifestAndSetsUpEachStartUpStep() {
        awaitStartupJobs(application)
        val koin = GlobalContext.get()

        val database = koin.get<NrjRoomDatabase>()
        assertEquals("Radio", database.openHelper.databaseName)
        // Identity, not equality: Koin must hand out the same DAO instance the database caches.
        assertTrue(koin.get<DownloadDao>() === database.downloadDao())
        // Resolving these without an exception is the whole check.
        koin.get<ResumePointDao>()
        koin.get<SyncDownloadedEpisodesStatusUseCase>()

        assertEquals(
            NRjAuthAppConfig(0, NRJAuthEnvironment.Prod, "nrj-app", "app", "fr.zenrevan.nrj", false),
            NRJAuth.config
        )
        assertEquals(R6.c_2("home", "nrj"), R6.b_2.config)
        assertEquals(Q5.a_2(v5.a_2.HTTP, "localhost", "afr1", "afr2"), R6.b_2.afrConfig)
        // QoeCollector must be the last entry in collectors.
        assertTrue((R6.b_2.getAnalytics() as Y4.a_2).collectors.last() is QoeCollector)
        assertTrue(J_2.shared().isPaused)
        assertTrue(UAirship.shared().pushManager.userNotificationsEnabled)
        // The signal is stored as the Long 1.
        assertEquals(1L, RemoteConfigManager.customSignals["feat_remote_search_available"])
        // Exactly one open is counted during this start.
        assertEquals(1, koin.get<SharedPreferences>().getInt(TrackAppOpenUseCase.KEY_APP_OPEN_COUNT, 0))
    }
}
