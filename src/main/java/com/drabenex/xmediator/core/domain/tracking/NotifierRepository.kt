/*
 * Sends one event with its payload to the back end, returning an HTTP error or Unit.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either

internal interface NotifierRepository {
    suspend fun notify(event: Event, payload: NotificationPayload): Either<HttpError, Unit>
}
