/*
 * Creates the file-backed error reports repository from the application context and the standard
 * clock time provider, with a new repository on every invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository

internal class ErrorsRepositoryFactory : (() -> FileErrorReportsRepository) {
    override fun invoke(): FileErrorReportsRepository {
        return FileErrorReportsRepository(
            context = DIComponent.application,
            timeProvider = DIComponent.standardClockTimeProvider
        )
    }
}
