/*
 * Adapts Pangle's interstitial calls to the mediation adapter contract. onLoad requests an ad for
 * the placement id. The load listener then either stores the returned ad and reports success, or
 * reports Pangle's error code and message as a request failure. onShowed attaches a fresh
 * interaction listener and shows the stored ad, forwarding shown, clicked and dismissed events.
 * onDestroy detaches that listener and drops the ad, which also makes isReady false.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

/**
 * Loads a Pangle interstitial for the placement and shows it.
 */
internal class PangleInterstitialAdapter(
    private val pangleLoadParams: PangleLoadParams,
) : InterstitialAdapter() {

    private val tag = "Interstitial"
    /**
     * Set only by onAdLoaded and cleared by onDestroy; readiness means nothing more than this
     * being non-null.
     */
    private var interstitialAd: PAGInterstitialAd? = null

    override fun isReady() = interstitialAd != null

    override fun onLoad() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onLoad" }
        // Each call makes a new request and listener, and a later successful load replaces the
        // stored ad when it arrives.
        PAGInterstitialAd.loadAd(pangleLoadParams.placementId, PAGInterstitialRequest(), makeAdLoadListener())
    }

    override fun onShowed(activity: Activity) {
        val ad = interstitialAd
        // Showing before a load, or after onDestroy, fails at once with NO_AD_LOADED and never
        // calls Pangle.
        if (ad == null) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "NO_AD_LOADED"))
            return
        }
        // Attached right before show, so every event of this display reaches showListener.
        ad.setAdInteractionListener(interactionListener())
        ad.show(activity)
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onDestroy" }
        // The listener is detached before the ad is dropped, so no further events from that ad
        // reach showListener.
        interstitialAd?.setAdInteractionListener(null)
        interstitialAd = null
    }

    private fun makeAdLoadListener() = object : PAGInterstitialAdLoadListener {
        override fun onError(code: Int, message: String?) {
            XMediatorLogger.warning(Category.pangle) { "$tag: onError code $code, message $message" }
            // Pangle's numeric code and message pass through unchanged in RequestFailed.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, message = message))
        }

        override fun onAdLoaded(ad: PAGInterstitialAd) {
            XMediatorLogger.info(Category.pangle) { "$tag: onAdLoaded" }
            // Stored first, so isReady is already true when the listener hears of the load.
            interstitialAd = ad
            loadListener?.onLoaded()
        }
    }

    private fun interactionListener() = object : PAGInterstitialAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdShowed" }
            showListener?.onShowed()
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdDismissed" }
            showListener?.onDismissed()
        }
    }
}
