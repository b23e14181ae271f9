/*
 * Builds the rewarded wrapper for one placement per call. Each wrapper pairs a newly created
 * Rewarded ad with the shared rewarded-listener notifier and the given auto-loading listener.
 */
package com.weldedor.android.xmediator.core.fullscreen

import com.drabenex.xmediator.core.api.Rewarded
import com.weldedor.android.xmediator.core.api.RewardedAds
import com.weldedor.android.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.fullscreen.rewarded.RewardedWrapper

class RewardedFullscreenWrapperFactory(
    private val eventNotifier: FullscreenEventNotifier<RewardedAds.Listener>
) : FullscreenWrapperFactory<Rewarded> {
    /**
     * Each call creates a new Rewarded from the activity that DIComponent currently provides and
     * from its test and verbose flags. DIComponent must therefore be ready before this runs.
     */
    override fun create(
        placementId: String,
        autoLoadingFullscreenListener: AutoLoadingFullscreenListener
    ): FullscreenWrapper<Rewarded> =
        RewardedWrapper(
            placementId,
            autoLoadingFullscreenListener,
            eventNotifier,
            Rewarded.create(
                DIComponent.activityProvider.provide(),
                placementId,
                DIComponent.test,
                DIComponent.verbose
            )
        )
}
