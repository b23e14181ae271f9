/*
 * Creates an AdBufferServiceDefault from the coroutine dispatchers and application context held by
 * DIComponent, and builds a new service on each invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.buffer.AdBufferServiceDefault

internal class BufferServiceFactory : (() -> AdBufferServiceDefault) {
    override fun invoke(): AdBufferServiceDefault = AdBufferServiceDefault(
        dispatchers = DIComponent.coroutineDispatchers,
        context = DIComponent.application
    )
}
