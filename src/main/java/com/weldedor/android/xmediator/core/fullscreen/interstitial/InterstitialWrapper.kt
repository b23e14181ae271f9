/*
 * Adapts an Interstitial ad to the FullscreenWrapper contract. Construction installs a listener
 * built from the placement id, the auto-loading listener and the event notifier. After that,
 * readiness checks, loading, showing and destruction all pass straight through to the wrapped ad.
 */
package com.weldedor.android.xmediator.core.fullscreen.interstitial

import android.app.Activity

import com.drabenex.xmediator.core.api.Interstitial
import com.weldedor.android.xmediator.core.api.InterstitialAds
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.core.fullscreen.FullscreenWrapper

class InterstitialWrapper(
    placementId: String,
    autoLoadingFullscreenListener: AutoLoadingFullscreenListener,
    eventNotifier: FullscreenEventNotifier<InterstitialAds.Listener>,
    override val ad: Interstitial
) : FullscreenWrapper<Interstitial> {

    init {
        // This assignment replaces any listener already set on the ad, so ad callbacks reach the
        // auto-loading listener and notifier only through this one.
        ad.listener = interstitialWrapperListener(autoLoadingFullscreenListener, eventNotifier, placementId)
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
