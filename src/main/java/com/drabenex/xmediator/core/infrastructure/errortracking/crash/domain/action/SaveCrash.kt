/*
 * Turns a thrown exception that a rule attributed into a crash report and saves it.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action

import com.drabenex.xmediator.core.infrastructure.errortracking.common.Rule
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

internal class SaveCrash(
    private val errorsRepository: ErrorReportsRepository,
    private val errorReportFactory: ErrorReportFactory,
) {
    fun execute(exception: Throwable, rule: Rule) {
        // Runs on the calling thread, and the report's time is the moment of this call.
        errorsRepository.save(errorReportFactory.createCrash(exception, rule))
    }
}
