/*
 * Callbacks through which banner load, prebid and show events, already turned into DTOs, reach
 * Unity. Unlike the interstitial and rewarded listeners shown here, this one also has
 * onNetworkImpression.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto

/**
 * Implemented on the Unity side.
 */
interface UnityBannerListener {
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)
    fun onLoaded(loadResult: LoadResultDto)
    /**
     * loadResult may be null when the failure happened before any waterfall ran.
     */
    fun onFailedToLoad(loadError: ErrorDto, loadResult: LoadResultDto?)
    /**
     * Receives the load result of the ad whose network reported the impression.
     */
    fun onNetworkImpression(loadResult: LoadResultDto)
    fun onImpression(impressionData: ImpressionDataDto)
    fun onFailedToShow(showError: ErrorDto)
    fun onShowed()
    fun onClicked()
    fun onDismissed()
}
