/*
 * Stores health events and counts them by integer type, and deletes one type's events older than
 * an epoch limit.
 */
package com.drabenex.xmediator.healthcheck.domain

import com.drabenex.xmediator.healthcheck.infrastructure.database.Event

interface HealthCheckRepository {
    suspend fun addEvent(event: Event)

    suspend fun getEventCountByType(eventType: Int): Int?

    suspend fun deleteOutdatedEvents(epochLimit: Long, type: Int)
}
