package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * historyHours is the window the historic stats read; older results are kept until maxHistoryHours.
 */
data class StatsParams(
    val historyHours: Int,
    val maxHistoryHours: Int,
) {
    companion object {
        private const val DEFAULT_HISTORY_HOURS = 24
        private const val DEFAULT_MAX_HISTORY_HOURS = 168

        fun fromStats(stats: InitResponse.Stats?) = StatsParams(
            historyHours = stats?.historyHours ?: DEFAULT_HISTORY_HOURS,
            maxHistoryHours = stats?.maxHistoryHours ?: DEFAULT_MAX_HISTORY_HOURS,
        )
    }
}
