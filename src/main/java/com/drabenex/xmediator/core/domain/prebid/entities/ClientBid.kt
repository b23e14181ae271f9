/*
 * A successful client bid: its ecpm and the params it carries.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

data class ClientBid(
    val ecpm: Float,
    val params: Map<String, Any>,
)
