/*
 * Creates an AppStatusProviderDefault backed by DIComponent's statsRepository, with a new instance
 * on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault

internal class AppStatusProviderFactory : (() -> AppStatusProviderDefault) {
    override fun invoke(): AppStatusProviderDefault = AppStatusProviderDefault(DIComponent.statsRepository)
}
