/*
 * Presents a Pangle banner that was already loaded during bidding. load reports the ad's price to
 * Pangle as the winning one, wires Pangle's interaction callbacks to showListener, exposes the
 * banner through view and then signals onLoaded. view stays null until load runs, and it is
 * assigned before onLoaded fires. destroy hands cleanup back to the Pangle ad.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleBannerC2SRender(
    private var bannerAd: PAGBannerAd,
) : BannerAdapter {
    private val tag = "Banner"
    /**
     * Declared true for this adapter.
     */
    override var networkImpressionAware: Boolean = true

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null

    override fun load() {
        // Same lookup as the load listener: a missing or non-Double price gives null, and win is
        // then called with null.
        val price = bannerAd.mediaExtraInfo["price"] as? Double

        // Report the bid price to Pangle as the winning one
        bannerAd.win(price)

        // The listener and view are set before onLoaded, so the loaded callback can read view and
        // no interaction event is lost.
        bannerAd.setAdInteractionListener(
            bannerInteractionListener()
        )

        view = bannerAd.bannerView

        loadListener?.onLoaded()
    }

    /**
     * Only the Pangle ad is destroyed. view keeps whatever value load assigned.
     */
    override fun destroy() {
        bannerAd.destroy()
    }

    /**
     * Each Pangle event is logged and forwarded to showListener. If no show listener is set, the
     * event is only logged.
     */
    private fun bannerInteractionListener() = object : PAGBannerAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdShowed" }
            showListener?.onShowed()
            showListener?.onNetworkImpression()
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
