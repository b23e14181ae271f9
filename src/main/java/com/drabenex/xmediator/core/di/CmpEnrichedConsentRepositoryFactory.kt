/*
 * Builds a LocalCMPEnrichedConsentRepository from the application context and from DIComponent's
 * consentRepository and consentResolver, all read when invoke runs.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository

internal class CmpEnrichedConsentRepositoryFactory : (() -> LocalCMPEnrichedConsentRepository) {
    override fun invoke(): LocalCMPEnrichedConsentRepository = LocalCMPEnrichedConsentRepository(
        context = DIComponent.application,
        consentRepository = DIComponent.consentRepository,
        consentResolver = DIComponent.consentResolver
    )
}
