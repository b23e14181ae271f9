package com.drabenex.xmediator.core.domain.buffer.entities

/**
 * Exponential backoff of the buffer's failed loads: the n-th retry waits
 * initialDelayMillis * base^n, with n capped at limit.
 */
data class Retry(
    val initialDelayMillis: Long = 2_000L,
    val base: Int = 2,
    val limit: Int = 5,
)
