/*
 * Builds a caching network status mapper around two parts: a reflection-based mapper fed with
 * adapter versions, and a list of two network status providers. Each invoke creates one
 * CoroutineDispatchers instance and gives it to the mapper, both providers and the cache, so all
 * four share it.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.CacheNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.HeliumAdaptersNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.MetaViaAdMobNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.NetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.ReflectionNetworkStatusMapperService

internal class NetworkStatusMapperServiceFactory : (() -> CacheNetworkStatusMapperService) {
    override fun invoke(): CacheNetworkStatusMapperService {
        // This instance is separate from DIComponent.coroutineDispatchers, so these four objects
        // do not share dispatchers with services built by the other factories.
        val coroutineDispatchers = CoroutineDispatchers()
        return CacheNetworkStatusMapperService(
            networkStatusMapperService = ReflectionNetworkStatusMapperService(
                adapterVersionsProvider = DIComponent.adaptersVersionProvider,
                coroutineDispatchers = coroutineDispatchers
            ),
            networkStatusProviders = listOf<NetworkStatusProvider>(
                MetaViaAdMobNetworkStatusProvider(coroutineDispatchers),
                HeliumAdaptersNetworkStatusProvider(coroutineDispatchers),
            ),
            coroutineDispatchers = coroutineDispatchers
        )
    }
}
