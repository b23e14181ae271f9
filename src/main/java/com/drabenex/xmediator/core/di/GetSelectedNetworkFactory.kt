package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork

internal class GetSelectedNetworkFactory : (() -> GetSelectedNetwork) {
    /**
     * debuggingSuiteRepository fills the data-store parameter and liveTestingRepository the cache
     * parameter; keep this mapping.
     */
    override fun invoke(): GetSelectedNetwork = GetSelectedNetwork(
        dataStoreLiveTestingRepository = DIComponent.debuggingSuiteRepository,
        cacheInAppLiveTestingRepository = DIComponent.liveTestingRepository,
        networkStatusService = DIComponent.networkStatusService
    )
}
