/*
 * Builds a MediationNetworkWrapper around one InitializableNetwork. The factory supplies the
 * dispatchers, stats repository, consent repository, time source and xIfa provider it holds, so
 * every wrapper shares the same ones.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers

internal class MediationNetworkWrapperFactory(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val statsRepository: StatsRepository,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val timeMeasurementTimeProvider: TimeProvider,
    private val xIfaProvider: XIfaProvider,
) {
    /**
     * CachingMediationNetworkWrapperProvider calls this only when a name is missing from its
     * cache. Each call returns a new wrapper, and timeMeasurementTimeProvider is passed on as the
     * wrapper's timeProvider.
     */
    fun create(initializableNetwork: InitializableNetwork) = MediationNetworkWrapper(
        initializableNetwork = initializableNetwork,
        coroutineDispatchers = coroutineDispatchers,
        statsRepository = statsRepository,
        consentRepository = cmpEnrichedConsentRepository,
        timeProvider = timeMeasurementTimeProvider,
        xIfaProvider = xIfaProvider,
    )
}
