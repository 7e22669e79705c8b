package com.ralledor.mobile.tracker.db

import androidx.room.Room
import org.koin.dsl.module

val mTrackerDB = module {
    single {
        // The name literal must match MTrackerDB.DB_NAME; get() supplies the Context.
        Room.databaseBuilder(get(), MTrackerDB::class.java, "mTracker_db")
            .fallbackToDestructiveMigration()
            .build()
    }
}
