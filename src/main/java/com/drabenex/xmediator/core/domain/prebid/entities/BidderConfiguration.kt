/*
 * Pairs a bid slot with the enriched consent a bidder receives for it.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

data class BidderConfiguration(
    val bidSlot: BidSlot,
    val consent: CMPEnrichedConsent,
)
