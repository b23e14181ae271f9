package com.drabenex.xmediator.core.domain.prebid

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork

/**
 * Asks a server bidding network for the server bidder of the ad type being loaded.
 */
interface ServerBidderAdapterFactory {
    suspend fun create(network: ServerBidderNetwork): Either<AdapterLoadError, ServerBidderAdapter>
}
