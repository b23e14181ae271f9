package com.drabenex.xmediator.core.api.entities

/**
 * The ad that made an impression and what it was worth; [revenue] is the value of this one
 * impression at [ecpm].
 */
data class ImpressionData(
    val placementId: String,
    val waterfallId: String,
    val lifecycleId: String,
    val networkName: String,
    val creativeId: String?,
    val ecpm: Float,
    val revenue: Double,
) {
    companion object {
        /**
         * Null when no instance of the load filled.
         */
        internal fun from(loadResult: LoadResult, placementId: String): ImpressionData? =
            loadResult.successResultOrNull()?.let { success ->
                ImpressionData(
                    placementId = placementId,
                    waterfallId = loadResult.waterfallId,
                    lifecycleId = loadResult.lifecycleId,
                    networkName = success.information.name,
                    creativeId = success.creativeId,
                    ecpm = success.information.ecpm,
                    revenue = success.information.ecpm / 1000.0,
                )
            }
    }
}
