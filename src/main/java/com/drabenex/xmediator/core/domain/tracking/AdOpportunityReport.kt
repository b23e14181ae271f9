package com.drabenex.xmediator.core.domain.tracking

/**
 * How often a loaded ad was asked for: readiness checks that found it ready or not, and shows
 * attempted without an ad.
 */
data class AdOpportunityReport(
    val readyCount: Int,
    val notReadyCount: Int,
    val failToShowCount: Int,
)
