package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * Where a client-bidding partner asks for a bid on behalf of one placement.
 */
data class BidSlot(
    val placementId: String,
    val bidID: String,
    val bidType: BidType,
)
