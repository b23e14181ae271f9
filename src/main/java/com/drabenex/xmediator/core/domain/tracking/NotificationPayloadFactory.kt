/*
 * Builds a NotificationPayload from per-instance values fixed at construction and context read
 * from repositories and services at build time. Every build reads the session id, user properties,
 * device, consent, placement stats and global stats again, so two payloads of the same load can
 * differ if, for example, consent changed between them.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault

/**
 * Builds the payloads of one ad instance; context values are read anew for each payload.
 */
internal class NotificationPayloadFactory(
    private val placementId: String,
    private val adType: AdType,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProviderDefault,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val statsRepository: StatsRepository,
    private val globalStatService: GlobalStatService,
) {

    /**
     * Suspends because placement stats come from a suspending repository call; showDetails and
     * adOpportunityReport stay null unless the caller passes them.
     */
    suspend fun build(
        loadResult: InternalLoadResult,
        showDetails: ShowDetails? = null,
        adOpportunityReport: AdOpportunityReport? = null,
    ) = NotificationPayload(
        placementId = placementId,
        adType = adType,
        appDetails = appDetails,
        sessionId = sessionParamsRepository.sessionId,
        userProperties = userPropertiesService.get(),
        device = deviceProvider.provide(),
        consent = cmpEnrichedConsentRepository.get(),
        stats = statsRepository.getAdStats(placementId),
        globalStats = globalStatService.generateReport(),
        loadResult = loadResult,
        showDetails = showDetails,
        adOpportunityReport = adOpportunityReport,
    )
}
