package com.drabenex.xmediator.core.domain.stats

import com.drabenex.xmediator.core.infrastructure.room.WaterfallNetwork

/**
 * Yields one map per sessionCounter, in order of first appearance; "first" and "last" follow list
 * order.
 */
internal fun List<WaterfallNetwork>.getPreviousSessionNetworkMap(): List<Map<String, Any>> {
    return this
        .groupBy { it.sessionCounter }
        .values
        .map { waterfallNetworks ->
            if (waterfallNetworks.size > 1) {
                val firstNetwork = waterfallNetworks.first()
                val lastNetwork = waterfallNetworks.last()
                mapOf("first" to firstNetwork.toNetworkMap(), "last" to lastNetwork.toNetworkMap())
            } else {
                // A single entry yields only "first", without a repeated "last".
                mapOf("first" to waterfallNetworks.first().toNetworkMap())
            }
        }
}

private fun WaterfallNetwork.toNetworkMap(): Map<String, Any> =
    mapOf("network" to network, "cpm" to ecpm)

internal fun List<WaterfallNetwork>.getSessionNetworkMap(): List<Map<String, Any>> {
    return this.map { it.toNetworkMap() }
}
