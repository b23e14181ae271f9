package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

/**
 * The values of the current session that the back end handed over at initialization.
 */
interface SessionParamsRepository {
    var sessionId: String
    var initParams: InitParams
    var statsParams: StatsParams
    var partners: List<Partner>
    var retryLoadConfiguration: RetryLoadConfiguration.Enabled
    var fullscreenAdsRetryConfiguration: RetryLoadConfiguration.Enabled
}
