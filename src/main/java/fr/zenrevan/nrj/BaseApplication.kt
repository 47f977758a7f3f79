/*
 * Starts the process: onCreate starts Koin with nrjModules, then sets up auth, push, remote config
 * and other SDKs in sequence, and finally launches the injected start-up use cases in a background
 * scope. The use-case fields are lazy Koin lookups, so they resolve only when those coroutines
 * first read them, after startKoin has run. As an ImageLoaderFactory, the class also supplies
 * Coil's image loader, with a disk cache under the app cache directory and a shared OkHttp
 * dispatcher.
 */
package fr.zenrevan.nrj

import alarm.InitAlarmTrackingUseCase
import alarm.TrackAlarmChangesUseCase

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache

import com.urbanairship.UAirship

import di.nrjModules

import download.SyncDownloadedEpisodesStatusUseCase
import download.TrackEpisodeDownloadsUseCase

import fr.nrj.auth.api.NRJAuth
import fr.nrj.auth.api.NRJAuthEnvironment
import fr.nrj.auth.api.NRjAuthAppConfig

import he.J_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import okio.FileSystem

import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import qoe.QoeCollector

import remoteconfig.RemoteConfigManager

import startup.StartupInitializer

import tracking.TrackAppOpenUseCase

class BaseApplication : Application(), ImageLoaderFactory {

    companion object {
        // 100 MB
        const val DISK_IMAGE_CACHE_SIZE = 1024L * 1024L * 100L
    }

    /**
     * These are lazy Koin lookups, so reading any of them before startKoin in onCreate fails,
     * because no Koin context exists yet.
     */
    private val trackAppOpenUseCase: TrackAppOpenUseCase by inject()
    private val initAlarmTrackingUseCase: InitAlarmTrackingUseCase by inject()
    private val trackAlarmChangesUseCase: TrackAlarmChangesUseCase by inject()
    private val trackEpisodeDownloadsUseCase: TrackEpisodeDownloadsUseCase by inject()
    private val syncDownloadedEpisodesStatusUseCase: SyncDownloadedEpisodesStatusUseCase by inject()

    override fun onCreate() {
        super.onCreate()

        // This must come first, since the use-case fields resolve through Koin. Starting Koin a
        // second time in the same process throws.
        startKoin{
            androidContext(this@BaseApplication)
            modules(nrjModules)
        }

        StartupInitializer(applicationContext).init()

        NRJAuth.setup(
            this,
            NRjAuthAppConfig(
                resources.getInteger(R.integer.environment),
                NRJAuthEnvironment.Prod,
                getString(R.string.nrj_auth_cip_id),
                "app",
                "fr.zenrevan.nrj",
                false
            )
        )


        // Initialisation R6
        R6.b_2.initialize(
            this,
            R6.c_2(
                getString(R.string.n6_page),
                getString(R.string.n6_site)
            )
        )
        val afrConfig = Q5.a_2(
            v5.a_2.HTTP,
            getString(R.string.n6_endpoint),
            getString(2132017211),
            getString(2132017215)
        )
        R6.b_2.setAfrConfig(afrConfig)

        val qoeCollector = QoeCollector(0)

        (R6.b_2.getAnalytics() as Y4.a_2?)?.add(qoeCollector)

        J_2.shared().isPaused = true

        UAirship.shared().pushManager.setUserNotificationsEnabled(
            true
        )

        RemoteConfigManager.setupCustomSignals(
            mapOf("feat_remote_search_available" to 1L)
        )

        // All startup jobs share a single supervised background scope
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // SupervisorJob keeps one failing launch from cancelling the other two. The three launches
        // run at the same time, but the calls inside each run in order: alarm tracking is
        // initialised before its changes are tracked, and download status is synced before
        // downloads are tracked. The scope is not stored, so nothing cancels it.
        scope.launch {
            trackAppOpenUseCase.invoke()
        }
        scope.launch {
            initAlarmTrackingUseCase.invoke()
            trackAlarmChangesUseCase.invoke()
        }
        scope.launch {
            syncDownloadedEpisodesStatusUseCase.invoke()
            trackEpisodeDownloadsUseCase.invoke()
        }

    }
    /**
     * Coil calls this when it first needs its shared ImageLoader.
     */
    override fun newImageLoader(): ImageLoader {
        val dispatcher = Dispatcher()
        // Configuration du disk cache
        val diskCache = DiskCache.Builder()
            .directory(
                cacheDir.resolve("image_cache")
            )
            .fileSystem(FileSystem.SYSTEM)
            .minimumMaxSizeBytes(DISK_IMAGE_CACHE_SIZE)
            .build()

        // Configuration de notre Dispatcher
        dispatcher.maxRequests = 8
        OkHttpClient.Builder()

        return ImageLoader.Builder(applicationContext)
            .diskCache(diskCache)
            .callFactory {
                // Coil calls this lambda lazily. Every client it builds reuses the one dispatcher,
                // so image downloads are capped at 8 at once in total, while OkHttp's per-host
                // limit stays at its default.
                OkHttpClient.Builder()
                    .dispatcher(dispatcher)
                    .build()
            }
            .build()

    }

}
