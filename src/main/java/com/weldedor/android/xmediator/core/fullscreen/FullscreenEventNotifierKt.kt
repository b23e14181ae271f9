@file:JvmName("FullscreenEventNotifierKt")

package com.weldedor.android.xmediator.core.fullscreen

import com.weldedor.android.xmediator.core.api.RewardedAds

/**
 * Only rewarded notifiers can send this event, because the receiver is bound to
 * RewardedAds.Listener.
 */
fun FullscreenEventNotifier<RewardedAds.Listener>.onEarnedReward(placementId: String) {
    runOnMainThread { listeners.forEach { it.onEarnedReward(placementId) } }
}
