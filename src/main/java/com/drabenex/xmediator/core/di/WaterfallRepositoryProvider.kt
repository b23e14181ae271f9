/*
 * Assembles the waterfall repository by wrapping the waterfall API and cache in a circuit breaker,
 * built with the shared coroutine dispatchers.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.WaterfallApiCircuitBreaker
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault

internal object WaterfallRepositoryProvider : () -> WaterfallRepositoryDefault? {

    override fun invoke(): WaterfallRepositoryDefault? {
        // Returns null while DIComponent.circuitBreakerConfig is null, so callers must handle a
        // missing repository; the config is read again on each call.
        return DIComponent.circuitBreakerConfig?.let { circuitBreakerConfig ->
            WaterfallRepositoryDefault(
                WaterfallApiCircuitBreaker(
                    DIComponent.waterfallApi,
                    DIComponent.waterfallCache,
                    DIComponent.coroutineDispatchers,
                    circuitBreakerConfig
                )
            )
        }
    }

}
