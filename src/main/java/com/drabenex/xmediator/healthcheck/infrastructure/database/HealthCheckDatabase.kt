/*
 * Room database holding the events table, shared as one lazily built process-wide instance.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Event::class], version = 1, exportSchema = false)
abstract class HealthCheckDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        private var instance: HealthCheckDatabase? = null

        fun getInstance(context: Context): HealthCheckDatabase {
            // The volatile read skips the lock once the database is built. The second check inside
            // the lock stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance?.let { return it }
                // The application context keeps the singleton from holding an Activity. A schema
                // version change drops stored events instead of failing.
                val db = Room.databaseBuilder(
                    context.applicationContext,
                    HealthCheckDatabase::class.java,
                    "healthcheck_db"
                ).fallbackToDestructiveMigration().build()
                instance = db
                db
            }
        }
    }

}
