/*
 * Holds a prebid answer and turns it into a ClientBid whose extras map the "keywords" key to the
 * parsed targeting.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.domain.prebid.entities.ClientBid

internal data class PrebidResponse(
    val name: String,
    val ecpm: Float,
    val targeting: Map<String, Any>,
) {

    fun toClientBid() = ClientBid(ecpm, mapOf("keywords" to TargetingParser().toKeywords(targeting)))
}
