package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO

/**
 * The last waterfall the back end answered for each placement, served while it can't be reached.
 */
interface WaterfallCache {
    suspend fun save(placementId: String, waterfall: WaterfallResponseDTO)

    suspend fun get(placementId: String): WaterfallResponseDTO?

    suspend fun clean()
}
