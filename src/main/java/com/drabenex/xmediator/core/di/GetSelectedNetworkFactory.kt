package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork

internal class GetSelectedNetworkFactory : (() -> GetSelectedNetwork) {
    /**
     * debuggingSuiteRepository gives the testable networks and liveTestingRepository the stored
     * selection; keep this mapping.
     */
    override fun invoke(): GetSelectedNetwork = GetSelectedNetwork(
        debuggingSuiteRepository = DIComponent.debuggingSuiteRepository,
        selectedNetworkRepository = DIComponent.liveTestingRepository,
        networkStatusService = DIComponent.networkStatusService
    )
}
