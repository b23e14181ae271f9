/*
 * Builds an AndroidNativeCrashesRepository from the application context, the application's
 * xMediatorDataStore and DIComponent's errorReportFactory, with a new repository on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.nativecrash.infrastructure.AndroidNativeCrashesRepository

internal class NativeCrashesRepositoryFactory : (() -> AndroidNativeCrashesRepository) {
    override fun invoke(): AndroidNativeCrashesRepository = AndroidNativeCrashesRepository(
        context = DIComponent.application,
        dataStore = DIComponent.application.xMediatorDataStore,
        errorReportFactory = DIComponent.errorReportFactory
    )
}
