package com.weldedor.android.xmediator.unityproxy.fullscreen

/**
 * Implemented on the Unity side.
 */
interface UnityRewardedAdsListener : UnityFullScreenListener {
    fun onEarnedReward(placementId: String)
}
