/*
 * Room database in schedule.db at schema version 1, with WindowEntity as its only entity and one
 * lazily built instance per process.
 */
package com.ixmenix.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [WindowEntity::class], version = 1, exportSchema = false)
abstract class ScheduleDatabase : RoomDatabase() {
    abstract fun scheduleDao(): ScheduleDao

    companion object {
        @Volatile private var instance: ScheduleDatabase? = null
        /**
         * Double-checked locking on the volatile field builds the database once and keeps only the
         * application context. allowMainThreadQueries lets callers query on the UI thread without
         * Room throwing.
         */
        fun get(context: Context): ScheduleDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, ScheduleDatabase::class.java, "schedule.db"
                ).allowMainThreadQueries().build().also { instance = it }
            }
    }
}
