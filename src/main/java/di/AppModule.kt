package di

import android.app.Application

import androidx.room.Room

import dao.DownloadDao
import dao.ResumePointDao

import fr.zenrevan.nrj.R
import fr.zenrevan.nrj.database.NrjRoomDatabase
import fr.zenrevan.nrjnetwork.model.AppIdentifier
import fr.zenrevan.nrjnetwork.model.BrandSlug

import ok.C_2

import org.koin.dsl.module

/**
 * Koin singletons: one database, with each DAO taken from that same instance.
 */
val nrjModules = module {

    single { provideDatabase(get()) }
    single { provideDownloadDao(get()) }
    single { provideResumePointDao(get()) }
}

/**
 * The database file is named after app_name_short. When no migration matches, Room drops and
 * recreates the tables, so stored downloads and resume points are lost on that upgrade.
 */
fun provideDatabase(application: Application): NrjRoomDatabase {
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
 * The checks run in order and the first match decides. If none matches, the result is an empty
 * string.
 */
fun getAppId(): String {
    return if (C_2.I0("nrjPlaystore", "nrj", true)) {
        AppIdentifier.Nrj.value
    } else if (C_2.I0("nrjPlaystore", "rire", true)) {
        AppIdentifier.Rire.value
    } else if (C_2.I0("nrjPlaystore", "cherie", true)) {
        AppIdentifier.Cfm.value
    } else if (C_2.I0("nrjPlaystore", "nosta", true)) {
        AppIdentifier.Nosta.value
    } else {
        ""
    }
}


/**
 * Uses the same order as getAppId but falls back to Nrj, so the two can disagree when nothing
 * matches.
 */
fun getAppSlug(): BrandSlug {
    return if (C_2.I0("nrjPlaystore", "nrj", true)) {
        BrandSlug.Nrj
    }else if (C_2.I0("nrjPlaystore", "rire", true)) {
        BrandSlug.Rire
    }else if (C_2.I0("nrjPlaystore", "cherie", true)) {
        BrandSlug.Cfm
    }else if (C_2.I0("nrjPlaystore", "nosta", true)) {
        BrandSlug.Nosta
    }else {
        BrandSlug.Nrj
    }
}
