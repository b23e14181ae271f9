/*
 * Builds an AnrHandler from the application context, the error attribution service and a new
 * SaveAnr.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action.SaveAnr

internal class AnrHandlerFactory : (() -> AnrHandler) {
    /**
     * SaveAnr gets its arguments by position, report factory first and repository second.
     */
    override fun invoke(): AnrHandler =
        AnrHandler(
            context = DIComponent.application,
            errorAttributionService = DIComponent.errorAttributionService,
            saveAnr = SaveAnr(DIComponent.errorReportFactory, DIComponent.errorsRepository)
        )
}
