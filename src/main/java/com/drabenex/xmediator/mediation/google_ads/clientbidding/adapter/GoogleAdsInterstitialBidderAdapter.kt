/*
 * Exposes a Google interstitial won through client-side bidding as an InterstitialAdapter, passing
 * readiness, show listener, destroy and show straight to the biddable ad. Load only reports the
 * ad's current readiness. When a cache is present, the placement's entry must still exist, and it
 * is dropped once the outcome is reported.
 */
package com.drabenex.xmediator.mediation.google_ads.clientbidding.adapter

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.google_ads.clientbidding.GoogleAdsInterstitialBiddableAd
import com.drabenex.xmediator.mediation.google_ads.clientbidding.cache.GoogleAdsCache
import com.drabenex.xmediator.mediation.google_ads.utils.googleC2S

internal class GoogleAdsInterstitialBidderAdapter(
    private val placementId: String,
    private val biddableAd: GoogleAdsInterstitialBiddableAd,
    private val cache: GoogleAdsCache<BidderAdapterResponse>?,
) : InterstitialAdapter() {

    override fun isReady(): Boolean = biddableAd.isReady

    override var showListener: AdapterShowListener?
        get() = biddableAd.showListener
        set(value) {
            biddableAd.showListener = value
        }

    override fun onDestroy() {
        biddableAd.destroy()
    }

    override fun onLoad() {
        // A cached bid can only be consumed once
        if (cache != null && cache.get(placementId) == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = "ALREADY_USED"))
            return
        }
        if (biddableAd.isReady) {
            loadListener?.onLoaded()
        } else {
            XMediatorLogger.error(Category.googleC2S) { "Interstitial ad is not ready" }
            loadListener?.onFailedToLoad(AdapterLoadError.Unexpected)
        }
        // Runs after either outcome, so a second load on this placement fails with ALREADY_USED
        // even when the first one failed.
        cache?.remove(placementId)
    }

    override fun onShowed(activity: Activity) = biddableAd.show(activity)
}
