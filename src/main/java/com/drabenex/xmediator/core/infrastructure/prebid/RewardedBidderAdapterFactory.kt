/*
 * Creates the client-side bidder adapter for rewarded ads from a bid slot and the consent.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

internal class RewardedBidderAdapterFactory : BidderAdapterFactory {
    /**
     * Rewarded ads use the network's video adapter through createVideoBidderAdapter. The Either is
     * returned unchanged.
     */
    override suspend fun create(
        network: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: CMPEnrichedConsent,
    ): Either<AdapterLoadError, BidderAdapter> = network.createVideoBidderAdapter(BidderConfiguration(bidSlot, consent))
}
