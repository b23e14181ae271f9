package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.tracking.GlobalStatsReport

/**
 * What the back end needs to answer with a waterfall for one load of a placement.
 */
data class WaterfallRequest(
    val placementId: String,
    val adType: AdType,
    val test: Boolean,
    val verbose: Boolean,
    val sessionId: String,
    val appDetails: AppDetails,
    val device: Map<String, Any?>,
    val appStatus: Map<String, Any?>,
    val consent: CMPEnrichedConsent,
    val userProperties: UserProperties?,
    val stats: Map<String, Any>,
    val globalStats: GlobalStatsReport,
    val bannerSize: BannerSize?,
    val customProperties: Map<String, Any>,
    val bids: BidResults,
)
