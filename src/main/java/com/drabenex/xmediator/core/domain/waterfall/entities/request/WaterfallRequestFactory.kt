/*
 * Assembles a WaterfallRequest from two sources: per-placement settings fixed at construction, and
 * values read from repositories, providers and services each time create is called.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.GlobalStatService
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault

/**
 * Gathers what a waterfall request carries at the moment it is built.
 */
internal class WaterfallRequestFactory(
    private val placementId: String,
    private val adType: AdType,
    private val test: Boolean,
    private val verbose: Boolean,
    private val sessionParamsRepository: SessionParamsRepository,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProviderDefault,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val appStatusProvider: AppStatusProviderDefault,
    private val bannerSize: Banner.Size?,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val globalStatService: GlobalStatService,
) {
    /**
     * Each call re-reads the session id, device and app status, consent, user properties and the
     * placement's ad stats, and builds a fresh global stats report, so two requests built at
     * different times can differ. The banner size is converted to BannerSize only when present.
     * Absent custom properties become an empty map rather than null.
     */
    suspend fun create(bids: BidResults, customProperties: CustomProperties?) = WaterfallRequest(
        placementId = placementId,
        adType = adType,
        test = test,
        verbose = verbose,
        sessionId = sessionParamsRepository.sessionId,
        appDetails = appDetails,
        device = deviceProvider.provide(),
        appStatus = appStatusProvider.provide(),
        consent = cmpEnrichedConsentRepository.get(),
        userProperties = userPropertiesService.get(),
        stats = statsRepository.getAdStats(placementId),
        globalStats = globalStatService.generateReport(),
        bannerSize = bannerSize?.let { BannerSize.from(it) },
        customProperties = customProperties?.toMap().orEmpty(),
        bids = bids,
    )
}
