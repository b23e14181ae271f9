/*
 * Creates the client-side bidder adapter for banners, using the banner size fixed when the factory
 * is built.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration

internal class BannerBidderAdapterFactory(
    private val bannerSize: Banner.Size,
) : BidderAdapterFactory {
    /**
     * Converts the public Banner.Size into the domain BannerSize and bundles it with the slot and
     * the consent. The network's Either, a load error or an adapter, is returned unchanged.
     */
    override suspend fun create(
        network: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: CMPEnrichedConsent,
    ): Either<AdapterLoadError, BidderAdapter> =
        network.createBannerBidderAdapter(BannerBidderConfiguration(bidSlot, BannerSize.from(bannerSize), consent))
}
