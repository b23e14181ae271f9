/*
 * Flattens gathered bids into the public prebidding report, client bids first and then server
 * bids, each as a success or a failure with its duration in milliseconds and empty extras.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.PrebiddingResults.PrebidResult
import com.drabenex.xmediator.core.domain.core.Either

/**
 * Only client successes report an ecpm; a server success reports null, since a ServerBid holds
 * params and no price.
 */
fun BidResults.toPrebiddingResult() = PrebiddingResults(
    results = clientBids.map { bid ->
        when (val result = bid.result) {
            is Either.Success -> PrebidResult.Success(bid.partnerName, bid.bidId, bid.duration.inMilliseconds(), emptyMap(), result.value.ecpm)
            is Either.Error -> PrebidResult.Failure(bid.partnerName, bid.bidId, bid.duration.inMilliseconds(), emptyMap(), result.error)
        }
    } + serverBids.map { bid ->
        val partner = bid.partner
        // Server results are keyed by the partner id, where client results use the bid id.
        when (val result = bid.result) {
            is Either.Success -> PrebidResult.Success(partner.partnerName, partner.partnerId, bid.duration.inMilliseconds(), emptyMap(), null)
            is Either.Error -> PrebidResult.Failure(partner.partnerName, partner.partnerId, bid.duration.inMilliseconds(), emptyMap(), result.error)
        }
    }
)
