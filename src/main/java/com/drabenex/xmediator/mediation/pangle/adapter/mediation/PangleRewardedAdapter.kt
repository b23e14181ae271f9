/*
 * Adapts Pangle's rewarded calls to the mediation adapter contract, with the same load, show and
 * destroy flow as the interstitial adapter. A load either stores the returned ad and reports
 * success, or passes Pangle's code and message on as a request failure. Showing attaches a fresh
 * interaction listener. It forwards shown, impression, clicked and dismissed events to
 * showListener, and the earned reward to rewardListener.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

/**
 * Loads a Pangle rewarded ad for the placement, shows it and forwards the reward.
 */
internal class PangleRewardedAdapter(
    private val pangleLoadParams: PangleLoadParams,
) : RewardedAdapter() {

    private val tag = "Rewarded"
    /**
     * Non-null only between onAdLoaded and onDestroy, which is exactly when isReady is true.
     */
    private var rewardedAd: PAGRewardedAd? = null

    override fun isReady() = rewardedAd != null

    override fun onLoad() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onLoad" }
        PAGRewardedAd.loadAd(pangleLoadParams.placementId, PAGRewardedRequest(), makeAdLoadListener())
    }

    override fun onShowed(activity: Activity) {
        val ad = rewardedAd
        if (ad == null) {
            // Without a loaded ad, the show fails with NO_AD_LOADED and Pangle is not called.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "NO_AD_LOADED"))
            return
        }
        // A new listener is attached for each show, before show runs, so the first events of that
        // display are not missed.
        ad.setAdInteractionListener(interactionListener())
        ad.show(activity)
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onDestroy" }
        // The listener is detached first, so the dropped ad cannot call back into this adapter.
        rewardedAd?.setAdInteractionListener(null)
        rewardedAd = null
    }

    private fun makeAdLoadListener() = object : PAGRewardedAdLoadListener {
        override fun onError(code: Int, message: String?) {
            XMediatorLogger.warning(Category.pangle) { "$tag: onError code $code, message $message" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, message = message))
        }

        override fun onAdLoaded(ad: PAGRewardedAd) {
            XMediatorLogger.info(Category.pangle) { "$tag: onAdLoaded" }
            // Assigned before onLoaded, so isReady already holds when the load is reported.
            rewardedAd = ad
            loadListener?.onLoaded()
        }
    }

    private fun interactionListener() = object : PAGRewardedAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdShowed" }
            showListener?.onShowed()
            // As in the bidding render, the network impression is reported when the ad shows.
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdDismissed" }
            showListener?.onDismissed()
        }

        override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
            XMediatorLogger.info(Category.pangle) { "$tag: onUserEarnedReward $rewardItem" }
            // The reward item is only logged; rewardListener gets no amount or name from it.
            rewardListener?.onEarnReward()
        }

        override fun onUserEarnedRewardFail(code: Int, message: String?) {
            // A failed reward is only logged, and no listener is told of it.
            XMediatorLogger.warning(Category.pangle) { "$tag: onUserEarnedRewardFail code $code, message $message" }
        }
    }
}
