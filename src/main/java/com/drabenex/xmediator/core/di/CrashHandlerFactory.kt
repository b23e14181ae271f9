/*
 * Builds a CrashHandler by pairing a new SaveCrash, given DIComponent's errorsRepository and
 * errorReportFactory, with the error attribution service.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash

internal class CrashHandlerFactory : (() -> CrashHandler) {
    override fun invoke(): CrashHandler = CrashHandler(
        saveCrash = SaveCrash(
            errorsRepository = DIComponent.errorsRepository,
            errorReportFactory = DIComponent.errorReportFactory
        ),
        errorAttributionService = DIComponent.errorAttributionService
    )
}
