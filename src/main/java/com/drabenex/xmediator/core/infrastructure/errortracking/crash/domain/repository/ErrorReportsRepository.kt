package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport

/**
 * Reports saved while the process runs, kept until sent. Calls block, so a crashing thread can save
 * before it dies.
 */
interface ErrorReportsRepository {
    fun save(errorReport: ErrorReport)

    fun findAll(): List<ErrorReport>

    fun delete(errorReport: ErrorReport)
}
