package com.drabenex.xmediator.core.domain.tracking

import kotlin.time.Duration

/**
 * Elapsed times are measured back from the moment the report is generated.
 */
data class LifetimeStatsReport(
    val firstActivityInElapsedTime: Duration,
    val lastActivityInElapsedTime: Duration,
    val totalAppOpens: Int,
    val totalLifetimeRevenue: Double?,
)
