/*
 * Builds the interstitial wrapper for one placement per call. Each wrapper pairs a newly created
 * Interstitial with the shared event notifier and the given auto-loading listener.
 */
package com.weldedor.android.xmediator.core.fullscreen

import com.drabenex.xmediator.core.api.Interstitial
import com.weldedor.android.xmediator.core.api.InterstitialAds
import com.weldedor.android.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.fullscreen.interstitial.InterstitialWrapper

class InterstitialFullscreenWrapperFactory(
    private val eventNotifier: FullscreenEventNotifier<InterstitialAds.Listener>
) : FullscreenWrapperFactory<Interstitial> {
    /**
     * Each call creates a new Interstitial from the activity that DIComponent currently provides
     * and from its test and verbose flags. DIComponent must therefore be set up before the first
     * call.
     */
    override fun create(
        placementId: String,
        autoLoadingFullscreenListener: AutoLoadingFullscreenListener
    ): FullscreenWrapper<Interstitial> =
        InterstitialWrapper(
            placementId,
            autoLoadingFullscreenListener,
            eventNotifier,
            Interstitial.create(
                DIComponent.activityProvider.provide(),
                placementId,
                DIComponent.test,
                DIComponent.verbose
            )
        )
}
