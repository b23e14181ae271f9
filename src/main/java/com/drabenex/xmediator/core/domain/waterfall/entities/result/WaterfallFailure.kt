/*
 * A waterfall fails either with no fill, carrying its load result, or with an HTTP request error.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.HttpError

sealed class WaterfallFailure {
    data class NoFill(val loadResult: InternalLoadResult) : WaterfallFailure()

    data class RequestError(val httpError: HttpError) : WaterfallFailure()
}
