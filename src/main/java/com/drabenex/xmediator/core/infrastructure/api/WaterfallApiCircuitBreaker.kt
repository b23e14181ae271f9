/*
 * Wraps another WaterfallApi, and both find calls go through one guard. The guard checks the
 * breaker and calls the inner API. On a usable body it resets the failure count and saves the body
 * to the cache on the IO dispatcher. The failure count and the open-until time are shared by both
 * calls and are read and written only inside synchronized methods.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * Guards the waterfall API: every answered waterfall is cached per placement, and while the
 * breaker is open, or when a request fails, the cached waterfall is served instead. The breaker
 * opens after the configured number of failures in a row and lets the next request through once
 * its open time has passed.
 */
internal class WaterfallApiCircuitBreaker(
    private val waterfallApi: WaterfallApi,
    private val waterfallCache: WaterfallCache,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val config: CircuitBreakerConfigurationDTO,
    private val now: () -> Long = System::currentTimeMillis,
) : WaterfallApi {

    /**
     * Failures since the last success or the last opening; it is reset to 0 in both cases.
     */
    private var consecutiveFailures = 0
    /**
     * A time taken from now() until which the breaker stays open. It starts at 0, so the first
     * check finds the breaker closed.
     */
    private var openUntil = 0L

    override suspend fun find(request: WaterfallRequestDTO) = guard(request) { waterfallApi.find(request) }

    override suspend fun findX3m(request: WaterfallRequestDTO) = guard(request) { waterfallApi.findX3m(request) }

    private suspend fun guard(
        request: WaterfallRequestDTO,
        call: suspend () -> Response<WaterfallResponseDTO>,
    ): Response<WaterfallResponseDTO> {
        // While the breaker is open, the inner API is not called and the failure count does not
        // change. With no cached waterfall for the placement, a 503 error response is returned.
        if (isOpen()) {
            XMediatorLogger.warning(Category.waterfall) { "Circuit breaker open, serving cached waterfall for ${request.placementId}" }
            return cached(request) ?: unavailable()
        }
        // runCatching turns a thrown exception into a failure, so a network error counts the same
        // as an error response.
        val response = runCatching { call() }
        // Only a 2xx response with a non-null body counts as a success. Anything else is a
        // failure, including an exception thrown by the call.
        val body = response.getOrNull()?.takeIf { it.isSuccessful }?.body()
        if (body != null) {
            onSuccess()
            withContext(coroutineDispatchers.IO) { waterfallCache.save(request.placementId, body) }
            return response.getOrThrow()
        }
        onFailure()
        // With a cached waterfall, the caller gets it as a success. Without one, the original
        // error response is returned or the caught exception is rethrown.
        return cached(request) ?: response.getOrThrow()
    }

    /**
     * The breaker is open only strictly before openUntil, so the first request at or after that
     * time goes to the API. Because the count was reset on opening, it takes a full threshold of
     * new failures to open the breaker again.
     */
    @Synchronized
    private fun isOpen() = now() < openUntil

    @Synchronized
    private fun onSuccess() {
        consecutiveFailures = 0
    }

    @Synchronized
    private fun onFailure() {
        consecutiveFailures++
        if (consecutiveFailures >= config.failureThreshold) {
            // For example, with failureThreshold 3 and openDuration 30000, a third failure in a
            // row at time 1000 opens the breaker until 31000.
            openUntil = now() + config.openDuration
            consecutiveFailures = 0
            XMediatorLogger.warning(Category.waterfall) { "Circuit breaker opened for ${config.openDuration} ms" }
        }
    }

    /**
     * Reads the cache on the IO dispatcher and wraps a hit in a 200 success response; a miss
     * yields null.
     */
    private suspend fun cached(request: WaterfallRequestDTO): Response<WaterfallResponseDTO>? =
        withContext(coroutineDispatchers.IO) { waterfallCache.get(request.placementId) }?.let { Response.success(it) }

    private fun unavailable(): Response<WaterfallResponseDTO> =
        Response.error(SERVICE_UNAVAILABLE, "Circuit breaker open".toResponseBody(null))

    private companion object {
        const val SERVICE_UNAVAILABLE = 503
    }
}
