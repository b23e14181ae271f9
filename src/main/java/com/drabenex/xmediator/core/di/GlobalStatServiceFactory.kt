/*
 * Builds a GlobalStatService from the standard clock, the application's xMediatorDataStore, the
 * session manager and the coroutine dispatchers, all taken from DIComponent on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.tracking.GlobalStatService

internal class GlobalStatServiceFactory : (() -> GlobalStatService) {
    override fun invoke(): GlobalStatService = GlobalStatService(
        timeProvider = DIComponent.standardClockTimeProvider,
        dataStore = DIComponent.application.xMediatorDataStore,
        sessionManager = DIComponent.sessionManager,
        dispatchers = DIComponent.coroutineDispatchers
    )
}
