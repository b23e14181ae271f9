/*
 * Identifies a buffered slot by placement id and ad type together.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

data class Placement(
    val placementId: String,
    val adType: AdType,
)
