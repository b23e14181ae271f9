package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * Which placements keep ads loaded ahead of time and how many. A lazy placement starts loading
 * only after its first request finds the buffer empty.
 */
data class BufferConfiguration(
    val placementsConfigurations: List<PlacementConfiguration>,
    val retry: Retry = Retry(),
) {
    data class PlacementConfiguration(
        val placementId: String,
        val adType: AdType,
        val size: Int = 1,
        val lazy: Boolean = false,
    ) {
        val placement: Placement get() = Placement(placementId, adType)
    }
}
