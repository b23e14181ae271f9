/*
 * Loads a Pangle banner for a placement at the requested size and exposes its view to the core
 * banner machinery. load sends the request with a listener built by makeAdLoadListener. On success
 * that listener wires up interaction events, stores the view and ad, and then notifies
 * loadListener. On failure it reports a RequestFailed error. The interaction listener forwards
 * show, click and dismiss events to showListener. view stays null until a load succeeds and is
 * cleared again by destroy.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

internal class PangleBannerAdapter(
    private val pangleLoadParams: PangleLoadParams,
    private val bannerSize: BannerSize,
) : BannerAdapter {

    private val tag = "Banner"
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    /**
     * Set to true because onAdShowed reports onNetworkImpression itself, right after onShowed.
     */
    override var networkImpressionAware: Boolean = true

    private var bannerAd: PAGBannerAd? = null

    override fun load() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onLoad" }
        PAGBannerAd.loadAd(
            pangleLoadParams.placementId,
            PAGBannerRequest(getBannerSize()),
            makeAdLoadListener()
        )
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onDestroy" }
        // If no ad has loaded yet, bannerAd is null and nothing is destroyed on the Pangle side.
        bannerAd?.destroy()
        view = null
    }

    /**
     * Core width and height are copied directly with no scaling, so 320x50 becomes
     * PAGBannerSize(320, 50).
     */
    private fun getBannerSize() = PAGBannerSize(bannerSize.width, bannerSize.height)

    private fun makeAdLoadListener() = object : PAGBannerAdLoadListener {
        override fun onError(code: Int, message: String?) {
            XMediatorLogger.warning(Category.pangle) {
                "$tag: onError code $code, message $message"
            }
            // Only the load listener hears about failures, and view and bannerAd keep whatever
            // values they had before.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, message = message))
        }

        override fun onAdLoaded(ad: PAGBannerAd) {
            XMediatorLogger.info(Category.pangle) {
                "$tag: onAdLoaded"
            }
            // Each loaded ad gets its own new interaction listener, which reads showListener at
            // event time. A listener assigned after loading still receives events.
            ad.setAdInteractionListener(interactionListener())
            view = ad.bannerView
            bannerAd = ad
            // The load listener is notified once the interaction listener, view and bannerAd are
            // set on the lines above.
            loadListener?.onLoaded()
        }
    }


    private fun interactionListener() = object : PAGBannerAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdShowed" }
            // onShowed is sent before onNetworkImpression, so listeners see the show first.
            showListener?.onShowed()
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
    }
}
