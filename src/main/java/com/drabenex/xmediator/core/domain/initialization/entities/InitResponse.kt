package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration

/**
 * The back end's answer to initialization. Times are in milliseconds; absent optional values keep
 * what the SDK already holds.
 */
data class InitResponse(
    val sessionId: String,
    val partners: List<Partner>,
    val initTimeout: Long,
    val auctionTimeout: Long,
    val pacingSleepDuration: Long,
    val maxSessionBackgroundTime: Long?,
    val stats: Stats?,
    val retryLoadConfiguration: RetryLoadConfiguration.Enabled?,
    val remoteConfig: Map<String, Any?>?,
    val economicArea: String?,
    val bufferConfiguration: BufferConfiguration?,
    val toggles: Set<String>,
) {
    data class Stats(
        val historyHours: Int?,
        val maxHistoryHours: Int?,
    )
}
