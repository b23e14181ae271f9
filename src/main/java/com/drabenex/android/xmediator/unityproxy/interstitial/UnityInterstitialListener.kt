/*
 * Callbacks through which interstitial load, prebid and show events, already turned into DTOs,
 * reach Unity.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto

/**
 * Implemented on the Unity side.
 */
interface UnityInterstitialListener {
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)
    fun onLoaded(loadResult: LoadResultDto)
    /**
     * loadResult may be null when the failure happened before any waterfall ran.
     */
    fun onFailedToLoad(loadError: ErrorDto, loadResult: LoadResultDto?)
    fun onFailedToShow(showError: ErrorDto)
    fun onShowed()
    fun onImpression(impressionData: ImpressionDataDto)
    fun onClicked()
    fun onDismissed()
}
