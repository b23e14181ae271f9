/*
 * Builds the Interstitial.Listener that one wrapped interstitial reports to. Each callback goes to
 * the event notifier, tagged with placementId, for the placement's listeners. Loaded,
 * failed-to-show and dismissed also reach the auto-loading listener, and a load failure reaches
 * that listener alone.
 */
package com.weldedor.android.xmediator.core.fullscreen.interstitial

import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.InterstitialAds
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingFullscreenListener
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier

/**
 * Reports one interstitial's callbacks to the placement's listeners, and the ones that decide on
 * reloading to its auto-loading ad.
 */
internal fun interstitialWrapperListener(
    autoLoadingFullscreenListener: AutoLoadingFullscreenListener,
    eventNotifier: FullscreenEventNotifier<InterstitialAds.Listener>,
    placementId: String
): Interstitial.Listener = object : Interstitial.Listener {
    override fun onLoaded(loadResult: LoadResult) {
        // The auto-loading listener is told first, and the placement's listeners after it.
        autoLoadingFullscreenListener.onLoaded(loadResult)
        eventNotifier.onLoaded(placementId, loadResult)
    }

    override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
        // loadError and loadResult are dropped, and the placement's listeners hear nothing of a
        // failed load.
        autoLoadingFullscreenListener.onFailedToLoad()
    }

    override fun onShowed() {
        eventNotifier.onShowed(placementId)
    }

    override fun onFailedToShow(showError: ShowError) {
        eventNotifier.onFailedToShow(placementId, showError)
        // Here the order is reversed: the placement's listeners learn of the failure before the
        // auto-loading listener does. onDismissed uses the same order.
        autoLoadingFullscreenListener.onFailedToShow()
    }

    override fun onImpression(impressionData: ImpressionData) {
        // The impression is the one notifier call made without placementId.
        eventNotifier.onImpression(impressionData)
    }

    override fun onClicked() {
        eventNotifier.onClicked(placementId)
    }

    override fun onDismissed() {
        eventNotifier.onDismissed(placementId)
        autoLoadingFullscreenListener.onDismissed()
    }
}
