package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier

/**
 * Logs each call and delegates to FullscreenAds. Failures from show are also pushed to the
 * listeners.
 */
class RewardedAds(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val rewardedAds: FullscreenAds<Rewarded>
) {

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(category = Category.rewardedAds) { addListenerLog(listener) }
        eventNotifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(category = Category.rewardedAds) { removeListenerLog(listener) }
        eventNotifier.removeListener(listener)
    }

    /**
     * Load rewarded ad.
     * @param placementId: request ad for this placement id
     */
    fun load(placementId: String) {
        XMediatorLogger.info(category = Category.rewardedAds) { loadLog(placementId) }

        // Loading state and results are kept by FullscreenAds, not by this class.
        rewardedAds.load(placementId)
    }

    /**
     * Notify if rewarded ad is ready.
     */
    fun isReady(placementId: String): Boolean {
        XMediatorLogger.info(category = Category.rewardedAds) { isReadyLog(placementId) }

        return rewardedAds.isReady(placementId)
    }

    /**
     * Return true when sdk loaded a rewarded ad.
     */
    fun isReady(): Boolean {
        XMediatorLogger.info(category = Category.rewardedAds) { isReadyWithoutPlacementLog() }

        // Asks without a placement id. Which ads count as ready is decided by FullscreenAds.
        return rewardedAds.isReady()
    }

    /**
     * Show rewarded ad in [activity].
     * @param placementId: show ad for this placement id
     * @param activity: show ad in this activity
     */
    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(category = Category.rewardedAds) { showLog(placementId) }

        // A failure is logged and sent to listeners as onFailedToShow. Nothing is thrown or
        // returned to the caller, so listeners are the only way to learn of it.
        when (val result = rewardedAds.show(placementId, activity)) {
            is Either.Error -> {
                val error = result.error
                logShowError(placementId = placementId, showError = error)
                eventNotifier.onFailedToShow(placementId = placementId, showError = error)
                error(error)
            }

            is Either.Success -> success(result.value)
        }
    }

    /**
     * Show rewarded ad in [activity].
     * @param activity: show ad in this activity
     */
    fun show(activity: Activity) {
        XMediatorLogger.info(category = Category.rewardedAds) { showActivityLog() }

        when (val result = rewardedAds.show(activity)) {
            is Either.Error -> {
                val error = result.error
                // No placement id is known here, so both the log entry and listeners receive the
                // fixed placeholder instead.
                logShowError(placementId = Companion.unknownPlacementIdNotificationPlaceholder, showError = error)
                eventNotifier.onFailedToShow(placementId = Companion.unknownPlacementIdNotificationPlaceholder, showError = error)
                error(error)
            }

            is Either.Success -> success(result.value)
        }
    }

    private fun logShowError(
        placementId: String,
        showError: ShowError
    ) {
        // NotRequested and unexpected errors are warnings, while Loading is logged only at info
        // level.
        if (showError == ShowError.NotRequested) {
            XMediatorLogger.warning(category = Category.rewardedAds) { logShowErrorNotRequested(placementId, showError) }
        } else if (showError == ShowError.Loading) {
            XMediatorLogger.info(category = Category.rewardedAds) { logShowErrorLoading(placementId, showError) }
        } else {
            XMediatorLogger.warning(category = Category.rewardedAds) { logShowErrorOther(placementId, showError) }
        }
    }

    private companion object {
        // Placement id reported when showing without a specific placement
        private const val unknownPlacementIdNotificationPlaceholder = ""
    }

    /**
     * onEarnedReward has no default body, so every rewarded listener must implement it, unlike the
     * optional callbacks.
     */
    interface Listener : FullscreenListener {
        /**
         * Method called after an end-user has finished viewing a full-screen OPPORTUNITY will the goal of receiving a virtual reward.
         */
        fun onEarnedReward(placementId: String)
    }
}
