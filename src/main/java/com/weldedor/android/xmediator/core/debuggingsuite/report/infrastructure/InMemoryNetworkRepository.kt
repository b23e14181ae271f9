package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkRepository

/**
 * The partners of the current session, as initialization left them in the session parameters.
 */
class InMemoryNetworkRepository(
    private val sessionParamsRepository: SessionParamsRepository = SessionParamsRepositoryDefault,
) : NetworkRepository {
    override fun getPartners(): List<Partner> = sessionParamsRepository.partners
}
