/*
 * The payload that InitializationRequestFactory builds and InitializationRepository.find sends to
 * obtain an InitResponse.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.tracking.GlobalStatsReport

/**
 * placementIds is non-null because the factory turns a missing list into an empty one.
 * distribution is "unity" or "android" as the factory chooses. device and appStatus are open maps
 * taken as the providers return them.
 */
data class InitializationRequest(
    val test: Boolean,
    val verbose: Boolean,
    val distribution: String,
    val placementIds: List<String>,
    val sessionId: String,
    val appDetails: AppDetails,
    val device: Map<String, Any?>,
    val appStatus: Map<String, Any?>,
    val consent: CMPEnrichedConsent,
    val userProperties: UserProperties?,
    val globalStats: GlobalStatsReport,
)
