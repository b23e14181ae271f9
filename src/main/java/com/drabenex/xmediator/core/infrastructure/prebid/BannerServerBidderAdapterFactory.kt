/*
 * Asks a server bidder network for its banner adapter.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork

internal class BannerServerBidderAdapterFactory : ServerBidderAdapterFactory {
    /**
     * No configuration is passed, and the network's Either result is returned unchanged.
     */
    override suspend fun create(network: ServerBidderNetwork): Either<AdapterLoadError, ServerBidderAdapter> =
        network.createBannerServerBidderAdapter()
}
