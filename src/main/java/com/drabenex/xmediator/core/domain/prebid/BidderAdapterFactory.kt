package com.drabenex.xmediator.core.domain.prebid

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * Asks a client bidding network for the bidder of the ad type being loaded.
 */
interface BidderAdapterFactory {
    suspend fun create(
        network: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: CMPEnrichedConsent,
    ): Either<AdapterLoadError, BidderAdapter>
}
