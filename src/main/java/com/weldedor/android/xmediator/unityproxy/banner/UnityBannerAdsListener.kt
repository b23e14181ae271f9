/*
 * Banner callbacks made into Unity. Each one names its placement, and its payloads are DTOs rather
 * than SDK entities.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto

/**
 * Implemented on the Unity side.
 */
interface UnityBannerAdsListener {
    fun onLoaded(placementId: String, loadResult: LoadResultDto)
    fun onImpression(placementId: String, impressionData: ImpressionDataDto)
    fun onClicked(placementId: String)
}
