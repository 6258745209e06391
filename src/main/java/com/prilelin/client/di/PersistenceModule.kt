package com.prilelin.client.di

import androidx.room.Room
import com.prilelin.client.data.datasources.NimbleDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The app's Room database. Room finds the generated NimbleDatabase_Impl beside NimbleDatabase.
 */
val persistenceModule = module {
    single {
        Room.databaseBuilder(androidContext(), NimbleDatabase::class.java, DATABASE_NAME)
            // The cache holds only copies of server data, so a schema change starts it afresh.
            .fallbackToDestructiveMigration()
            .build()
    }
    single { get<NimbleDatabase>().userDao() }
    single { get<NimbleDatabase>().activityDao() }
    single { get<NimbleDatabase>().agendaFilterDao() }
    single { get<NimbleDatabase>().tasksFilterDao() }
    single { get<NimbleDatabase>().dealsFilterDao() }
}

private const val DATABASE_NAME = "nimble_database"
