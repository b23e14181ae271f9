/*
 * Looks up the MediationNetworkWrapper for a network name. On the first request for a name it gets
 * the network from ReflectingInitializableNetworkProvider, wraps it with
 * MediationNetworkWrapperFactory and caches the result.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingInitializableNetworkProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * One wrapper per network class for the whole process, so each network is initialized once and
 * shared by init, bidding and every waterfall.
 */
internal class CachingMediationNetworkWrapperProvider(
    private val networkProvider: ReflectingInitializableNetworkProvider,
    private val mediationNetworkWrapperFactory: MediationNetworkWrapperFactory,
) {
    /**
     * Keyed by the name passed to get; only successfully built wrappers are stored.
     */
    private val wrappers = ConcurrentHashMap<String, MediationNetworkWrapper>()

    fun get(name: String): Either<AdapterLoadError, MediationNetworkWrapper> {
        // Fast path without locking for names already cached.
        wrappers[name]?.let { return success(it) }
        // The second read inside the lock keeps two threads that both missed from building two
        // wrappers for one name. Errors from the provider are returned but not cached, so a later
        // call tries again.
        return synchronized(wrappers) {
            wrappers[name]?.let { success(it) }
                ?: when (val network = networkProvider.get(name)) {
                    is Either.Error -> error(network.error)
                    is Either.Success -> success(
                        mediationNetworkWrapperFactory.create(network.value).also { wrappers[name] = it }
                    )
                }
        }
    }
}
