/*
 * Builds the Rewarded.Listener for one wrapped rewarded ad. Each callback goes to the placement's
 * listeners through the notifier. Only loaded, failed-to-load, failed-to-show and dismissed reach
 * the auto-loading listener, which then decides on loading again.
 */
package com.weldedor.android.xmediator.core.fullscreen.rewarded

import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.RewardedAds
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.core.fullscreen.onEarnedReward

/**
 * As for interstitials, plus the reward, which goes to the placement's listeners.
 */
internal fun rewardedWrapperListener(
    autoLoadingFullscreenListener: AutoLoadingFullscreenListener,
    eventNotifier: FullscreenEventNotifier<RewardedAds.Listener>,
    placementId: String
): Rewarded.Listener = object : Rewarded.Listener {
    override fun onLoaded(loadResult: LoadResult) {
        // The auto-loading listener is told first, and the placement's listeners after it.
        autoLoadingFullscreenListener.onLoaded(loadResult)
        eventNotifier.onLoaded(placementId, loadResult)
    }

    override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
        // The error and any partial result are dropped, so the placement's listeners never hear of
        // a failed load.
        autoLoadingFullscreenListener.onFailedToLoad()
    }

    override fun onShowed() {
        eventNotifier.onShowed(placementId)
    }

    override fun onFailedToShow(showError: ShowError) {
        eventNotifier.onFailedToShow(placementId, showError)
        // The placement's listeners are told before the auto-loading listener.
        autoLoadingFullscreenListener.onFailedToShow()
    }

    override fun onImpression(impressionData: ImpressionData) {
        // The notifier gets the impression data without placementId.
        eventNotifier.onImpression(impressionData)
    }

    override fun onClicked() {
        eventNotifier.onClicked(placementId)
    }

    override fun onEarnedReward() {
        // The reward never reaches the auto-loading listener, because
        // AutoLoadingFullscreenListener has no callback for it.
        eventNotifier.onEarnedReward(placementId)
    }

    override fun onDismissed() {
        eventNotifier.onDismissed(placementId)
        // The placement's listeners hear of the dismissal before the auto-loading listener is
        // told.
        autoLoadingFullscreenListener.onDismissed()
    }
}
