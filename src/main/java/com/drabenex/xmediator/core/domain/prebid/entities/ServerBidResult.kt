/*
 * The outcome of one server bidder: its partner, the params or an instance error, and the time it
 * took.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either

data class ServerBidResult(
    val partner: ServerBidConfiguration,
    val result: Either<InstanceError, ServerBid>,
    val duration: Duration,
)
