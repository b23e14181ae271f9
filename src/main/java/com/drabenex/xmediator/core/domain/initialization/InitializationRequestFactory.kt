/*
 * Builds the InitializationRequest from two kinds of input. The test and verbose flags and
 * appDetails are fixed when the factory is constructed. The device, app status, consent, user
 * properties, global stats report and session id are read from their providers on every build
 * call. Two builds can therefore carry different values, and a request reflects the state at the
 * moment it is built.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.tracking.GlobalStatService
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault

/**
 * Gathers what the init request carries at the moment it is built.
 */
internal class InitializationRequestFactory(
    private val test: Boolean,
    private val verbose: Boolean,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProviderDefault,
    private val appStatusProvider: AppStatusProviderDefault,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val userPropertiesService: UserPropertiesService,
    private val sessionManager: SessionManager,
    private val globalStatService: GlobalStatService,
) {

    /**
     * A null placementIds becomes an empty list. The distribution is "unity" when appDetails has a
     * client version and "android" when it is null. sessionId is read from SessionManager on each
     * call, so a build made after a long enough background period carries the new id. The method
     * suspends, so it must be called from a coroutine.
     */
    suspend fun build(placementIds: List<String>?): InitializationRequest = InitializationRequest(
        test = test,
        verbose = verbose,
        // An SDK started by the Unity plug-in reports its client version.
        distribution = if (appDetails.clientVersion != null) "unity" else "android",
        placementIds = placementIds.orEmpty(),
        sessionId = sessionManager.sessionId,
        appDetails = appDetails,
        device = deviceProvider.provide(),
        appStatus = appStatusProvider.provide(),
        consent = cmpEnrichedConsentRepository.get(),
        userProperties = userPropertiesService.get(),
        globalStats = globalStatService.generateReport(),
    )
}
