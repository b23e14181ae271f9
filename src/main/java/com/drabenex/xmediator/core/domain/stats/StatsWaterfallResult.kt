/*
 * One waterfall result for a placement. StatsLocalStore stores it with a timestamp and session
 * counter.
 */
package com.drabenex.xmediator.core.domain.stats

data class StatsWaterfallResult(
    val placementId: String,
    val adType: String,
    val network: String,
    val ecpm: Float,
    val latency: Long
)
