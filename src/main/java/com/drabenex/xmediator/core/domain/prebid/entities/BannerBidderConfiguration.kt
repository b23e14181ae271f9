/*
 * Everything a banner bidder needs: the bid slot, the banner size and the consent to bid under.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

data class BannerBidderConfiguration(
    val bidSlot: BidSlot,
    val bannerSize: BannerSize,
    val consent: CMPEnrichedConsent,
)
