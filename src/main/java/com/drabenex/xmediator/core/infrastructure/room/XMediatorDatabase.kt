/*
 * Room database holding the waterfall result and impression detail tables. It is exposed as one
 * process-wide instance that is built lazily under double-checked locking. Because of the
 * destructive migration fallback, a schema version change wipes the stored data instead of
 * migrating it.
 */
package com.drabenex.xmediator.core.infrastructure.room

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Database(
    entities = [WaterfallResultEntity::class, ImpressionDetailsEntity::class],
    version = 5,
    exportSchema = false
)
abstract class XMediatorDatabase : RoomDatabase() {
    abstract fun waterfallResultDao(): WaterfallResultsDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked read in another.
         */
        @Volatile
        private var INSTANCE: XMediatorDatabase? = null
        val scope = CoroutineScope(Dispatchers.IO)

        fun getInstance(context: Context): XMediatorDatabase {
            INSTANCE?.let {
                return it
            }
            // The second null check inside the lock stops two threads that both saw null from each
            // building a database.
            synchronized(this) {
                INSTANCE?.let {
                    return it
                }
                // Passing applicationContext means the singleton never holds on to an Activity.
                val instance =
                    Room.databaseBuilder(
                        context.applicationContext,
                        XMediatorDatabase::class.java,
                        "xmediator_db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
