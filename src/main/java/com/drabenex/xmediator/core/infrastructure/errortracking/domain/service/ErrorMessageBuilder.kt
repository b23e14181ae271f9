package com.drabenex.xmediator.core.infrastructure.errortracking.domain.service

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport

/**
 * The one-line summary sent with each report, e.g. "crash in pangle: java.lang.IllegalStateException: x".
 */
class ErrorMessageBuilder {
    fun build(errorReport: ErrorReport): String = buildString {
        append(errorReport.type)
        errorReport.component?.takeIf { it.isNotEmpty() }?.let { append(" in ").append(it) }
        errorReport.message?.takeIf { it.isNotEmpty() }?.let { append(": ").append(it) }
    }
}
