/*
 * Supplies a new ErrorReportFactory built on DIComponent's standard clock time provider.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

internal class ErrorReportFactoryProvider : (() -> ErrorReportFactory) {
    override fun invoke(): ErrorReportFactory = ErrorReportFactory(DIComponent.standardClockTimeProvider)
}
