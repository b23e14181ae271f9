/*
 * Builds a CachingMediationNetworkWrapperProvider by combining a
 * ReflectingInitializableNetworkProvider with a MediationNetworkWrapperFactory that receives
 * stats, consent, timing and xIfa dependencies from DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingInitializableNetworkProvider

internal class CachingMediationNetworkWrapperProviderFactory :
    (() -> CachingMediationNetworkWrapperProvider) {

    /**
     * Each invoke creates a new network provider and a new wrapper factory. The five
     * wrapper-factory dependencies are whatever DIComponent returns at that moment.
     */
    override fun invoke(): CachingMediationNetworkWrapperProvider =
        CachingMediationNetworkWrapperProvider(
            networkProvider = ReflectingInitializableNetworkProvider(),
            mediationNetworkWrapperFactory = MediationNetworkWrapperFactory(
                coroutineDispatchers = DIComponent.coroutineDispatchers,
                statsRepository = DIComponent.statsRepository,
                cmpEnrichedConsentRepository = DIComponent.cmpEnrichedConsentRepository,
                timeMeasurementTimeProvider = DIComponent.timeMeasurementTimeProvider,
                xIfaProvider = DIComponent.xIfaProvider
            )
        )
}
