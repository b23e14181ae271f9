/*
 * Fullscreen callbacks made into Unity, each keyed by placement id. No load-failure callback
 * exists here, and show errors arrive as ErrorDto. UnityRewardedAdsListener adds the reward.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto

/**
 * Implemented on the Unity side.
 */
interface UnityFullScreenListener {
    fun onLoaded(placementId: String, loadResult: LoadResultDto)
    fun onFailedToShow(placementId: String, showError: ErrorDto)
    fun onShowed(placementId: String)
    fun onImpression(placementId: String, impressionData: ImpressionDataDto)
    fun onClicked(placementId: String)
    fun onDismissed(placementId: String)
}
