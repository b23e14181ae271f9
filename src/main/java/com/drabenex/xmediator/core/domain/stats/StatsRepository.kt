package com.drabenex.xmediator.core.domain.stats

/**
 * Stats that the SDK gathers about its own requests and sends back with later requests.
 */
interface StatsRepository {
    fun addInitializedNetwork(network: String, rtt: Long)

    suspend fun initLocalStore()

    fun incrementRequestCount(placementId: String)

    fun addRequestRoundTripLatency(latency: Long)

    fun addSuccessEcpm(placementId: String, ecpm: Float)

    suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult)

    suspend fun getAdStats(placementId: String): Map<String, Any>

    fun getInitializedNetworks(): Map<String, Long>

    fun getAverageInitRoundTripLatency(): Long?

    fun getAverageRequestRoundTripLatency(): Long?
}
