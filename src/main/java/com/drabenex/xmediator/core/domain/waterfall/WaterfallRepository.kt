/*
 * Fetches the waterfall for a request or returns the HTTP error, which ResolveWaterfall turns into
 * a request failure.
 */
package com.drabenex.xmediator.core.domain.waterfall

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall

interface WaterfallRepository {
    suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall>
}
