/*
 * Wraps a Rewarded ad as a FullscreenWrapper. At construction it attaches a listener that combines
 * the placement id, auto-loading listener and event notifier. The ready, load, show and destroy
 * calls delegate unchanged to the ad.
 */
package com.weldedor.android.xmediator.core.fullscreen.rewarded

import android.app.Activity

import com.drabenex.xmediator.core.api.Rewarded
import com.weldedor.android.xmediator.core.api.RewardedAds
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.core.fullscreen.FullscreenWrapper

class RewardedWrapper(
    placementId: String,
    autoLoadingFullscreenListener: AutoLoadingFullscreenListener,
    eventNotifier: FullscreenEventNotifier<RewardedAds.Listener>,
    override val ad: Rewarded
) : FullscreenWrapper<Rewarded> {

    init {
        // This overwrites whatever listener the ad had before, so this wrapper must be built
        // before anything relies on rewarded callbacks.
        ad.listener = rewardedWrapperListener(autoLoadingFullscreenListener, eventNotifier, placementId)
    }

    override fun isReady(): Boolean {
        return ad.isReady
    }

    override fun load() {
        ad.load()
    }

    override fun show(activity: Activity) {
        ad.show(activity)
    }

    override fun destroy() {
        ad.destroy()
    }
}
