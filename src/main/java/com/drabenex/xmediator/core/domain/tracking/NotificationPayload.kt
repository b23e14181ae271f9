package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

/**
 * Everything one notification reports: the load it is about, the show details for show-side
 * events, and the context of the app, device and session when it was built.
 */
internal data class NotificationPayload(
    val placementId: String,
    val adType: AdType,
    val appDetails: AppDetails,
    val sessionId: String,
    val userProperties: UserProperties?,
    val device: Map<String, Any?>,
    val consent: CMPEnrichedConsent,
    val stats: Map<String, Any>,
    val globalStats: GlobalStatsReport,
    val loadResult: InternalLoadResult,
    val showDetails: ShowDetails?,
    val adOpportunityReport: AdOpportunityReport?,
)
