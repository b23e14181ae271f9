/*
 * Keeps process-wide session settings in a singleton of mutable properties, each starting from a
 * default until other code assigns it. The session id is read from an attached SessionManager when
 * one is set, with a locally stored string as the fallback.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

object SessionParamsRepositoryDefault : SessionParamsRepository {

    internal var sessionManager: SessionManager? = null

    // Legacy in-memory fallback
    private var legacySessionId: String = ""

    /**
     * Assignments update only the fallback, so the getter returns them only while no
     * SessionManager supplies an id.
     */
    override var sessionId: String
        get() = sessionManager?.sessionId ?: legacySessionId
        set(value) { legacySessionId = value }

    override var initParams: InitParams = InitParams(5000L, 5000L, 10000L)

    override var statsParams: StatsParams = StatsParams(24, 168)

    override var partners: List<Partner> = emptyList()

    override var retryLoadConfiguration: RetryLoadConfiguration.Enabled =
        RetryLoadConfiguration.bannerDefault()

    override var fullscreenAdsRetryConfiguration: RetryLoadConfiguration.Enabled =
        RetryLoadConfiguration.fullscreenAdsDefault()

}
