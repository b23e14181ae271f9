package com.drabenex.xmediator.healthcheck.domain

/**
 * A health signal that starts recording once it has the repository.
 */
interface Tracker {
    suspend fun initialize(healthCheckRepository: HealthCheckRepository)
}
