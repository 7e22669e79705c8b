/*
 * Declares the Room database that holds three entity tables, and a Koin module that supplies it.
 * Other code reaches each table through the abstract DAO getters, which Room implements.
 */
package com.ralledor.mobile.tracker.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralledor.mobile.tracker.data.response.CircleResponseData
import com.ralledor.mobile.tracker.data.response.LocationItem
import com.ralledor.mobile.tracker.db.dao.CircleDAO
import com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO
import com.ralledor.mobile.tracker.db.dao.SearchHistoryDAO
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity
import org.koin.dsl.module

/**
 * Destructive fallback is enabled below, so moving past version 3 without a migration drops every
 * table and all stored rows.
 */
@Database(entities = [HistoryFindNumberEntity::class, CircleResponseData::class, LocationItem::class], version = 3)
abstract class MTrackerDB : RoomDatabase() {

    abstract fun searchHistoryDao(): SearchHistoryDAO
    abstract fun circleDao(): CircleDAO
    abstract fun locationHistoryDao(): LocationHistoryDAO

    companion object {
        const val DB_NAME = "mTracker_db"
    }
}

val mTrackerDB = module {
    // single builds the database on first request and hands that same instance to every later
    // injection.
    single {
        // get() supplies the Context.
        Room.databaseBuilder(get(), MTrackerDB::class.java, MTrackerDB.DB_NAME)
            .fallbackToDestructiveMigration()
            .build()
    }
}
