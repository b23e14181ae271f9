/*
 * Builds the initialization repository from DIComponent's initialization API and prebid partners
 * repository, together with a logger repository.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository

internal class InitializationRepositoryFactory : (() -> InitializationRepositoryDefault) {
    /**
     * The SharedPreferencesLoggerRepository is constructed on each invoke instead of being taken
     * from DIComponent.
     */
    override fun invoke(): InitializationRepositoryDefault = InitializationRepositoryDefault(
        api = DIComponent.initializationApi,
        loggerRepository = SharedPreferencesLoggerRepository(DIComponent.application),
        prebidPartnerRepository = DIComponent.prebidPartnersRepository
    )
}
