/*
 * A successful server bid, which carries only params and no price.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

data class ServerBid(
    val serverParams: Map<String, Any>,
)
