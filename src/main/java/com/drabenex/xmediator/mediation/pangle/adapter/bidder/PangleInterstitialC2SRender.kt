/*
 * Presents a Pangle interstitial that was already loaded during bidding. onLoad reports the bid
 * price to Pangle as the win and signals the load listener. onShowed attaches an interaction
 * listener that forwards showed, clicked and dismissed events to showListener, then shows the ad
 * in the given activity. onDestroy detaches that listener.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleInterstitialC2SRender(
    private var interstitialAd: PAGInterstitialAd,
) : InterstitialAdapter() {

    private val tag = "Interstitial"

    override fun onLoad() {
        // Same lookup as the load listener: a missing or non-Double price is passed to win as
        // null.
        val price = interstitialAd.mediaExtraInfo["price"] as? Double
        // Report the bid price to Pangle as the winning one
        interstitialAd.win(price)
        loadListener?.onLoaded()
    }

    override fun onShowed(activity: Activity) {
        // The listener is attached immediately before show, so events from this display reach
        // showListener.
        interstitialAd.setAdInteractionListener(interactionListener())
        interstitialAd.show(activity)
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.pangleBidding) { "$tag: onDestroy" }
        // Clearing the listener stops forwarding of later Pangle events. The ad itself is not
        // destroyed here.
        interstitialAd.setAdInteractionListener(null)
    }

    /**
     * Always reports ready. The ad's state is not checked.
     */
    override fun isReady() = true

    /**
     * Every event is logged, then forwarded if a show listener is set.
     */
    private fun interactionListener() = object : PAGInterstitialAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdShowed" }
            showListener?.onShowed()
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdDismissed" }
            showListener?.onDismissed()
        }
    }
}
