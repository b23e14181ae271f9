package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.buffer.AdBufferLoadResultNotifier
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

/**
 * The outcome of one buffered load, waiting to be handed to a request of its placement.
 */
data class AdBuffer(
    val placement: Placement,
    val result: Either<WaterfallFailure, WaterfallLoaded>,
    val loadResultNotifier: AdBufferLoadResultNotifier? = null,
) {
    val isFill: Boolean get() = result is Either.Success
}
