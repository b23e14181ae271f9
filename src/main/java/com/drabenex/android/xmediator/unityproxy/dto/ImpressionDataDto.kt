/*
 * A copy of ImpressionData in a form Unity can read, with the same fields.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ImpressionData

data class ImpressionDataDto(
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
         * Copies each field unchanged, so revenue stays ecpm divided by 1000.
         */
        internal fun from(impressionData: ImpressionData) = ImpressionDataDto(
            placementId = impressionData.placementId,
            waterfallId = impressionData.waterfallId,
            lifecycleId = impressionData.lifecycleId,
            networkName = impressionData.networkName,
            creativeId = impressionData.creativeId,
            ecpm = impressionData.ecpm,
            revenue = impressionData.revenue,
        )
    }
}
