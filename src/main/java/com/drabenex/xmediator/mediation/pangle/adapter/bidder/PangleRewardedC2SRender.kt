/*
 * Wraps an already loaded Pangle rewarded ad and relays its lifecycle to the core rewarded
 * listeners. onLoad performs no network request. It reports the win with the ad's price and
 * signals loaded at once. onShowed attaches a fresh interaction listener and then shows the ad,
 * and that listener forwards show, click, dismiss and reward events. onDestroy detaches the
 * listener.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleRewardedC2SRender(
    private var rewardedAd: PAGRewardedAd,
) : RewardedAdapter() {

    private val tag = "Rewarded"

    override fun onLoad() {
        // The same "price" extra the bidder reads is passed to win as a Double. It becomes null
        // when it is missing or of another type.
        rewardedAd.win(rewardedAd.mediaExtraInfo["price"] as? Double)
        loadListener?.onLoaded()
    }

    override fun onShowed(activity: Activity) {
        // The listener is attached before show so that callbacks fired by showing reach the core
        // listeners.
        rewardedAd.setAdInteractionListener(interactionListener())
        rewardedAd.show(activity)
    }

    /**
     * Always reports ready without asking the Pangle ad, since the ad was loaded before this
     * object was built.
     */
    override fun isReady(): Boolean = true
    override fun onDestroy() {
        // Clearing the interaction listener stops further Pangle events from reaching the core
        // listeners after destroy.
        rewardedAd.setAdInteractionListener(null)
    }

    private fun interactionListener() = object : PAGRewardedAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangleBidding) {
                "$tag: onAdShowed"
            }
            showListener?.onShowed()
            // The network impression is reported when the ad shows, whether or not the reward is
            // earned.
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.pangleBidding) {
                "$tag: onAdClicked"
            }
            showListener?.onClicked()
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.pangleBidding) {
                "$tag: onAdDismissed"
            }
            showListener?.onDismissed()
        }

        override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
            XMediatorLogger.info(Category.pangleBidding) {
                "$tag: onUserEarnedReward $rewardItem"
            }
            rewardListener?.onEarnReward()
        }

        override fun onUserEarnedRewardFail(code: Int, message: String?) {
            // A failed reward is only logged, and no core listener is told, so the core sees
            // neither a reward nor an error.
            XMediatorLogger.warning(Category.pangleBidding) {
                "$tag: onUserEarnedRewardFail code $code, message $message"
            }
        }

    }
}
