package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A network whose auction runs on the back end; rewarded placements ask for a video bidder.
 */
interface ServerBidderNetwork {
    suspend fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    suspend fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    suspend fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
}
