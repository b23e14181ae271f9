/*
 * Creates a ChildDirectedClearProcessorDefault whose only input is the
 * cmpEnrichedConsentRepository held by DIComponent, and makes a new processor on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.ChildDirectedClearProcessorDefault

internal class ChildDirectedClearProcessorFactory : (() -> ChildDirectedClearProcessorDefault) {
    override fun invoke(): ChildDirectedClearProcessorDefault = ChildDirectedClearProcessorDefault(
        cmpEnrichedConsentRepository = DIComponent.cmpEnrichedConsentRepository
    )
}
