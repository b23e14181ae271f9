/*
 * Public interstitial API that logs each call and forwards load, the readiness checks and show to
 * the shared FullscreenAds instance. Adding and removing listeners goes to the event notifier.
 * When a show returns an Either.Error, the error is first logged at a level that depends on its
 * kind and then reported to listeners through onFailedToShow. Listeners therefore hear of show
 * failures even though show itself returns nothing.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier

class InterstitialAds(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val interstitialAds: FullscreenAds<Interstitial>
) {

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(category = Category.interstitialAds) { addListenerLog(listener) }
        eventNotifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(category = Category.interstitialAds) { removeListenerLog(listener) }
        eventNotifier.removeListener(listener)
    }

    fun load(placementId: String) {
        XMediatorLogger.info(category = Category.interstitialAds) { loadLog(placementId) }

        interstitialAds.load(placementId)
    }

    /**
     * The answer comes entirely from FullscreenAds for this placement id. Only the log line is
     * added here.
     */
    fun isReady(placementId: String): Boolean {
        XMediatorLogger.info(category = Category.interstitialAds) { isReadyLog(placementId) }

        return interstitialAds.isReady(placementId)
    }

    /**
     * This variant takes no placement, and the result comes entirely from FullscreenAds.isReady().
     */
    fun isReady(): Boolean {
        XMediatorLogger.info(category = Category.interstitialAds) { isReadyWithoutPlacementLog() }

        return interstitialAds.isReady()
    }

    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(category = Category.interstitialAds) { showLog(placementId) }

        when (val result = interstitialAds.show(placementId, activity)) {
            is Either.Error -> {
                val error = result.error
                // The error is logged before listeners are notified, so the log entry comes before
                // any listener reaction.
                logShowError(placementId = placementId, showError = error)
                eventNotifier.onFailedToShow(placementId = placementId, showError = error)
                error(error)
            }

            is Either.Success -> success(result.value)
        }
    }

    /**
     * There is no placement id on this path, so failures are logged and reported to listeners with
     * the placeholder constant instead.
     */
    fun show(activity: Activity) {
        XMediatorLogger.info(category = Category.interstitialAds) { showActivityLog() }

        when (val result = interstitialAds.show(activity)) {
            is Either.Error -> {
                val error = result.error
                logShowError(placementId = Companion.unknownPlacementIdNotificationPlaceholder, showError = error)
                eventNotifier.onFailedToShow(
                    placementId = Companion.unknownPlacementIdNotificationPlaceholder,
                    showError = error
                )
                error(error)
            }

            is Either.Success -> success(result.value)
        }
    }

    /**
     * Picks the log level by error kind. NotRequested and any unmatched error log at warning,
     * while Loading logs only at info.
     */
    private fun logShowError(
        placementId: String,
        showError: ShowError
    ) {
        if (showError == ShowError.NotRequested) {
            XMediatorLogger.warning(category = Category.interstitialAds) {
                logShowErrorNotRequested(placementId, showError)
            }
        } else if (showError == ShowError.Loading) {
            XMediatorLogger.info(category = Category.interstitialAds) {
                logShowErrorLoading(placementId, showError)
            }
        } else {
            XMediatorLogger.warning(category = Category.interstitialAds) {
                logShowErrorOther(
                    placementId,
                    showError
                )
            }
        }
    }

    private companion object {
        // Placement id reported when showing without a specific placement
        private const val unknownPlacementIdNotificationPlaceholder = ""
    }

    /**
     * Adds nothing to FullscreenListener. It gives the interstitial notifier and callers a
     * distinct listener type.
     */
    interface Listener : FullscreenListener
}
