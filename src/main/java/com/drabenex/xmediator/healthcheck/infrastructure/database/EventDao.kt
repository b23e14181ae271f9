/*
 * Room access interface for the events table, with suspend calls to insert, count by type and
 * delete old rows.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventDao {

    @Insert
    suspend fun addEvent(event: Event)

    @Query("SELECT COUNT(*) FROM events WHERE type=:type")
    suspend fun getEventCountByType(type: Int): Int

    /**
     * Removes every event of the given type whose timestamp is strictly below epochLimit. The
     * limit uses the same units as Event.timestamp.
     */
    @Query("""delete from  events 
                        where id IN (
                            select id from events 
                            where timestamp < :epochLimit and type = :type
                            order by timestamp desc)""")
    suspend fun deleteOutdatedEvents(epochLimit: Long, type: Int)
}
