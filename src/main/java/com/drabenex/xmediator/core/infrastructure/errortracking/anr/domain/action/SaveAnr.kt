/*
 * Turns an ANR that a rule attributed into an error report and stores it, in one blocking step.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action

import com.drabenex.xmediator.core.infrastructure.errortracking.common.Rule
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

internal class SaveAnr(
    private val errorReportFactory: ErrorReportFactory,
    private val errorsRepository: ErrorReportsRepository,
) {
    /**
     * timeMillis is the ANR's own time, passed through so the report carries it instead of the
     * current time.
     */
    fun execute(stacktrace: String, rule: Rule, timeMillis: Long, description: String?) {
        errorsRepository.save(errorReportFactory.createAnr(stacktrace, rule, timeMillis, description))
    }
}
