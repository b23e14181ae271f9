/*
 * Fetches the back end's answer to initialization: given the request InitializationRequestFactory
 * builds, it suspends and yields either an HttpError or an InitResponse.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest

interface InitializationRepository {
    suspend fun find(initializationRequest: InitializationRequest): Either<HttpError, InitResponse>
}
