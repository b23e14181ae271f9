/*
 * Creates a DeviceProviderDefault from DIComponent's xIfaProvider and childDirectedClearProcessor,
 * and builds a new provider around them on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault

internal class DeviceProviderFactory : (() -> DeviceProviderDefault) {
    override fun invoke(): DeviceProviderDefault = DeviceProviderDefault(
        xIfaProvider = DIComponent.xIfaProvider,
        childDirectedClearProcessor = DIComponent.childDirectedClearProcessor
    )
}
