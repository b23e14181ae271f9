package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * Every bid gathered before a waterfall request: client bids made on the device and the params
 * of the server bidders.
 */
data class BidResults(
    val clientBids: List<ClientBidResult> = emptyList(),
    val serverBids: List<ServerBidResult> = emptyList(),
)
