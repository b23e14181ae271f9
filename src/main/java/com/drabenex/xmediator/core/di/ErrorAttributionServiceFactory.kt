/*
 * Creates an ErrorAttributionService whose only dependency is DIComponent's rulesRepository, read
 * on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService

internal class ErrorAttributionServiceFactory : (() -> ErrorAttributionService) {
    override fun invoke(): ErrorAttributionService = ErrorAttributionService(DIComponent.rulesRepository)
}
