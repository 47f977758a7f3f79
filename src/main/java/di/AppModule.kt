/*
 * Declares the Koin singletons: a Room database built from the Application, its two DAOs, a
 * private preferences file, and five start-up use cases. Koin resolves the use cases' arguments by
 * type from this graph, and each singleton is built once, on first lookup. Two functions map a
 * fixed string to brand values by ordered substring tests.
 */
package di

import alarm.InitAlarmTrackingUseCase
import alarm.TrackAlarmChangesUseCase

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.room.Room

import dao.DownloadDao
import dao.ResumePointDao

import download.SyncDownloadedEpisodesStatusUseCase
import download.TrackEpisodeDownloadsUseCase

import fr.zenrevan.nrj.R
import fr.zenrevan.nrj.database.NrjRoomDatabase
import fr.zenrevan.nrjnetwork.model.AppIdentifier
import fr.zenrevan.nrjnetwork.model.BrandSlug

import org.koin.dsl.module

import tracking.TrackAppOpenUseCase

val nrjModules = module {

    // The Application comes from androidContext in BaseApplication, and both DAOs below share this
    // one database.
    single { provideDatabase(get()) }
    single { provideDownloadDao(get()) }
    single { provideResumePointDao(get()) }
    single { provideSharedPreferences(get()) }

    // The start-up use cases that BaseApplication injects.
    single { TrackAppOpenUseCase(get()) }
    single { InitAlarmTrackingUseCase(get(), get()) }
    single { TrackAlarmChangesUseCase(get(), get()) }
    single { SyncDownloadedEpisodesStatusUseCase(get()) }
    single { TrackEpisodeDownloadsUseCase(get(), get()) }
}

fun provideDatabase(application: Application): NrjRoomDatabase {
    // The database file is named after the short app name resource, so renaming that string starts
    // an empty database. A schema change with no migration drops and recreates every table.
    return Room.databaseBuilder(
        application,
        NrjRoomDatabase::class.java,
        application.getString(R.string.app_name_short)
    ).fallbackToDestructiveMigration()
        .build()
}

fun provideDownloadDao(database: NrjRoomDatabase): DownloadDao {
    return database.downloadDao()
}

fun provideResumePointDao(database: NrjRoomDatabase): ResumePointDao {
    return database.resumePointDao()
}

/**
 * The app's own preferences, in the file Android names its default preferences after.
 */
fun provideSharedPreferences(application: Application): SharedPreferences {
    return application.getSharedPreferences(
        "${application.packageName}_preferences",
        Context.MODE_PRIVATE
    )
}

fun getAppId(): String {
    // Matching ignores case and stops at the first hit. Because the checked string contains "nrj",
    // the first branch is taken and AppIdentifier.Nrj.value is returned.
    return if ("nrjPlaystore".contains("nrj", true)) {
        AppIdentifier.Nrj.value
    } else if ("nrjPlaystore".contains("rire", true)) {
        AppIdentifier.Rire.value
    } else if ("nrjPlaystore".contains("cherie", true)) {
        AppIdentifier.Cfm.value
    } else if ("nrjPlaystore".contains("nosta", true)) {
        AppIdentifier.Nosta.value
    } else {
        ""
    }
}


fun getAppSlug(): BrandSlug {
    // Same ordered tests as getAppId, but a string matching none of them falls back to
    // BrandSlug.Nrj instead of an empty value.
    return if ("nrjPlaystore".contains("nrj", true)) {
        BrandSlug.Nrj
    }else if ("nrjPlaystore".contains("rire", true)) {
        BrandSlug.Rire
    }else if ("nrjPlaystore".contains("cherie", true)) {
        BrandSlug.Cfm
    }else if ("nrjPlaystore".contains("nosta", true)) {
        BrandSlug.Nosta
    }else {
        BrandSlug.Nrj
    }
}
