/*
 * Sends a tracking notification for an event and its payload through NotifierApi, picking one of
 * two endpoints by a feature toggle. notify wraps the whole exchange in handleRequest, which
 * receives the final Retrofit response or error. The private retry helper repeats the same request
 * block, pausing after each failed attempt, and hands back the last response unchanged.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import com.drabenex.xmediator.core.infrastructure.dto.eventName
import com.drabenex.xmediator.core.infrastructure.providers.UUIDGenerator
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.ApiRequest
import com.drabenex.xmediator.core.utils.handleRequest
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.Response

internal class NotifierRepositoryDefault(
    private val notifierApi: NotifierApi,
    private val uuidGenerator: UUIDGenerator,
    private val dispatchers: CoroutineDispatchers = CoroutineDispatchers()
) : NotifierRepository {

    override suspend fun notify(event: Event, payload: NotificationPayload): Either<HttpError, Unit> {
        return handleRequest {
            // The id is generated once per notification, so every retry of the same notification
            // reuses one trace id.
            val traceId = uuidGenerator.generate()

            if (XMediatorToggles.isWaterfallPacingEnabled) {
                // With times = 2, the loop in retry runs once: one guarded attempt, a 2000 ms
                // pause if it fails, and then a final attempt.
                retry(times = 2) {
                    notifierApi.notifyX3m(traceId, event.eventName(), NotificationPayloadDto.from(payload))
                }
            } else {
                retry(times = 2) {
                    notifierApi.notify(traceId, event.eventName(), NotificationPayloadDto.from(payload))
                }
            }
        }
    }

    // Makes times - 1 attempts with a pause after each failed one, then a last attempt whose result is returned as is.
    private suspend fun retry(
        times: Int,
        delayMillis: Long = 2000L,
        block: suspend () -> Response<Unit>
    ): Response<Unit> {
        repeat(times - 1) {
            try {
                val response = block()
                // A non-successful response is not thrown. It falls through to the pause and the
                // next attempt.
                if (response.isSuccessful) {
                    return response
                }
            } catch (ex: Exception) {
                XMediatorLogger.error(Category.ApiRequest) { "Notification request failed: ${ex.message}" }
                XMediatorLogger.debug(Category.ApiRequest) { "Stacktrace: ${ex.stackTrace.joinToString(separator = "\n")}" }
            }
            withContext(dispatchers.IO) { delay(delayMillis) }
        }
        XMediatorLogger.warning(Category.ApiRequest) { "Notification retries exhausted, making last attempt" }
        // This attempt is not caught, so its exception or unsuccessful response goes straight to
        // the caller.
        return block()
    }
}
