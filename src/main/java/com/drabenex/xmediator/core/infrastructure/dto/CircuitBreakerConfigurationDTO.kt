package com.drabenex.xmediator.core.infrastructure.dto

import com.google.gson.annotations.SerializedName

/**
 * The "circuit_breaker" section of the remote config: after failureThreshold failed waterfall
 * requests in a row the breaker opens for openDuration milliseconds.
 */
data class CircuitBreakerConfigurationDTO(
    @SerializedName("failure_threshold") val failureThreshold: Int = 3,
    @SerializedName("open_duration") val openDuration: Long = 60_000L,
)
