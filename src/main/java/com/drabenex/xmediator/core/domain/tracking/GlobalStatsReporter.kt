/*
 * Produces the current global stats report on each call.
 */
package com.drabenex.xmediator.core.domain.tracking

interface GlobalStatsReporter {
    fun generateReport(): GlobalStatsReport
}
