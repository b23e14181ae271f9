/*
 * Flattens the lifetime stats of a GlobalStatsReport into the global_stats object sent in request
 * and notification bodies.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.GlobalStatsReport
import com.google.gson.annotations.SerializedName

data class GlobalStatsDTO(
    @SerializedName("first_activity_elapsed_ms") val firstActivityElapsed: Long,
    @SerializedName("last_activity_elapsed_ms") val lastActivityElapsed: Long,
    @SerializedName("total_app_opens") val totalAppOpens: Int,
    @SerializedName("total_lifetime_revenue") val totalLifetimeRevenue: Double?,
) {
    companion object {
        /**
         * The two activity times are Durations truncated to whole milliseconds, so 1.9 ms is sent
         * as 1. Total revenue stays null when the report has none.
         */
        fun from(report: GlobalStatsReport) = with(report.lifetimeStatsReport) {
            GlobalStatsDTO(
                firstActivityElapsed = firstActivityInElapsedTime.inWholeMilliseconds,
                lastActivityElapsed = lastActivityInElapsedTime.inWholeMilliseconds,
                totalAppOpens = totalAppOpens,
                totalLifetimeRevenue = totalLifetimeRevenue,
            )
        }
    }
}
