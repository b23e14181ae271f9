package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus

/**
 * Adds statuses for networks that the partner list doesn't name directly.
 */
interface NetworkStatusProvider {
    suspend fun provideFor(partners: List<Partner>): List<NetworkStatus>
}
