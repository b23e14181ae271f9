/*
 * Builds on-device bidders by ad type. Each factory suspends and returns an AdapterLoadError or a
 * BidderAdapter, whose getBids later fetches the bid for its slot.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

/**
 * A network that bids on the device; rewarded placements ask for a video bidder.
 */
interface ClientBidderNetwork {
    /**
     * Banners take BannerBidderConfiguration because they also need a BannerSize.
     */
    suspend fun createBannerBidderAdapter(config: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter>

    suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter>

    suspend fun createVideoBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter>
}
