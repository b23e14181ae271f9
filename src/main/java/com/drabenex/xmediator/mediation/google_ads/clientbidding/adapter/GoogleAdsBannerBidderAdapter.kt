/*
 * Adapts an already-bid Google banner to the mediation BannerAdapter contract. The listener,
 * impression flag and view properties read and write straight through to the biddable ad, so both
 * objects always share one state. Loading makes no network request: it only confirms that the
 * bid's view exists. When a cache is given, it first takes the placement's entry out of the cache
 * so the same bid cannot be loaded twice.
 */
package com.drabenex.xmediator.mediation.google_ads.clientbidding.adapter

import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.google_ads.clientbidding.GoogleAdsBannerBiddableAd
import com.drabenex.xmediator.mediation.google_ads.clientbidding.cache.CachedBanner
import com.drabenex.xmediator.mediation.google_ads.clientbidding.cache.GoogleAdsCache
import com.drabenex.xmediator.mediation.google_ads.utils.googleC2S

internal class GoogleAdsBannerBidderAdapter(
    private val placementId: String,
    private val biddableAd: GoogleAdsBannerBiddableAd,
    private val cache: GoogleAdsCache<CachedBanner>?
) : BannerAdapter {
    override var loadListener: LoadableListener?
        get() = biddableAd.loadListener
        set(value) {
            biddableAd.loadListener = value
        }

    override var networkImpressionAware: Boolean
        get() = biddableAd.networkImpressionAware
        set(value) {
            biddableAd.networkImpressionAware = value
        }

    override var showListener: AdapterShowListener?
        get() = biddableAd.showListener
        set(value) {
            biddableAd.showListener = value
        }

    override var view: View?
        get() = biddableAd.view
        set(value) {
            biddableAd.view = value
        }

    override fun destroy() {
        biddableAd.destroy()
    }

    override fun load() {
        // A cached bid can only be consumed once
        if (cache != null && !cache.remove(placementId)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = "ALREADY_USED"))
            return
        }
        if (biddableAd.view != null) {
            // The parent check runs only for cached bids; without a cache, a view that is already
            // attached still reports loaded.
            if (cache != null && biddableAd.view?.parent != null) {
                XMediatorLogger.warning(Category.googleC2S) { "Banner view is already attached to a parent" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = "ALREADY_ATTACHED"))
                return
            }
            loadListener?.onLoaded()
        } else {
            XMediatorLogger.error(Category.googleC2S) { "Banner view is not loaded" }
            loadListener?.onFailedToLoad(AdapterLoadError.Unexpected)
        }
    }
}
