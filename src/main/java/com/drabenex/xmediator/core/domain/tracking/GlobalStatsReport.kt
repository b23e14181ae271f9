/*
 * Wraps the app's lifetime stats into one report.
 */
package com.drabenex.xmediator.core.domain.tracking

data class GlobalStatsReport(
    val lifetimeStatsReport: LifetimeStatsReport,
)
