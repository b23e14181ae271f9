package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.initialization.entities.BidType

/**
 * A client bid. queryInfo and internalProducts stay on the device: they reach the winning
 * instance's params through the local params repository.
 */
data class BidderAdapterResponse(
    val price: Float?,
    val queryInfo: Map<String, Any> = emptyMap(),
    val internalProducts: Map<String, Any> = emptyMap(),
    val bidType: BidType,
)
