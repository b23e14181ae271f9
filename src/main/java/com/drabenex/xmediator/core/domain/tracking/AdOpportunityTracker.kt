package com.drabenex.xmediator.core.domain.tracking

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the show opportunities of one ad; the counts keep growing until the ad is discarded.
 */
class AdOpportunityTracker {
    private val ready = AtomicInteger(0)
    private val notReady = AtomicInteger(0)
    private val failToShow = AtomicInteger(0)

    fun trackReady() {
        ready.incrementAndGet()
    }

    fun trackNotReady() {
        notReady.incrementAndGet()
    }

    fun trackFailToShow() {
        failToShow.incrementAndGet()
    }

    fun generateReport() = AdOpportunityReport(
        readyCount = ready.get(),
        notReadyCount = notReady.get(),
        failToShowCount = failToShow.get(),
    )
}
