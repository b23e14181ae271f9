package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.stats.StatsRepository

/**
 * The state of the SDK in this session: networks initialized and average round trip times.
 */
internal class AppStatusProviderDefault(
    private val statsRepository: StatsRepository,
) {
    fun provide(): Map<String, Any?> = mapOf(
        "initialized_networks" to statsRepository.getInitializedNetworks(),
        "init_rtt_avg" to statsRepository.getAverageInitRoundTripLatency(),
        "request_rtt_avg" to statsRepository.getAverageRequestRoundTripLatency(),
    )
}
