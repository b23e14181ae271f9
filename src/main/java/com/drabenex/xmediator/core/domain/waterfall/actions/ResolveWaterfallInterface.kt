/*
 * Declares the single suspend call that turns a placement's gathered bids and optional custom
 * properties into either a waterfall failure or a loaded waterfall.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

internal interface ResolveWaterfallInterface {
    suspend operator fun invoke(bids: BidResults, customProperties: CustomProperties?): Either<WaterfallFailure, WaterfallLoaded>
}
