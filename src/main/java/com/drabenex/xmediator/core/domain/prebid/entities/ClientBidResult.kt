package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either

/**
 * The outcome of one client bidder on one bid slot.
 */
data class ClientBidResult(
    val partnerId: String,
    val partnerName: String,
    val bidId: String,
    val result: Either<InstanceError, ClientBid>,
    val duration: Duration,
)
