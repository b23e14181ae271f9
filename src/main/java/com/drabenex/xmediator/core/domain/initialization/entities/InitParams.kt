package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * Timeouts of the session in milliseconds.
 */
data class InitParams(
    val initTimeout: Long,
    val auctionTimeout: Long,
    val pacingSleepDuration: Long,
)
