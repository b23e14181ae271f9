/*
 * Wraps the event DAO so that database errors are logged under the HealthTracker tag rather than
 * thrown to trackers.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import android.util.Log
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository

internal class HealthCheckRoomRepository(
    healthCheckDatabase: HealthCheckDatabase
) : HealthCheckRepository {

    private val eventDao = healthCheckDatabase.eventDao()

    /**
     * A failed insert is only logged, and the event is lost.
     */
    override suspend fun addEvent(event: Event) {
        try {
            eventDao.addEvent(event)
        } catch (e: Exception) {
            Log.e("HealthTracker", "Error adding event", e)
        }
    }

    /**
     * Returns null rather than 0 on failure, so callers can tell an error from a type with no
     * events.
     */
    override suspend fun getEventCountByType(eventType: Int): Int? = try {
        eventDao.getEventCountByType(eventType)
    } catch (e: Exception) {
        Log.e("HealthTracker", "Error getting event count by type", e)
        null
    }

    /**
     * If the delete fails, the old rows stay until a later call succeeds.
     */
    override suspend fun deleteOutdatedEvents(epochLimit: Long, type: Int) {
        try {
            eventDao.deleteOutdatedEvents(epochLimit, type)
        } catch (e: Exception) {
            Log.e("HealthTracker", "Error deleting outdated events", e)
        }
    }
}
