/*
 * Converts Pangle interstitial load callbacks into the bid result expected by
 * PangleInterstitialC2SAdapter.getBids. An error resumes the shared continuation with
 * RequestFailed, carrying Pangle's code and message unchanged. A loaded ad resumes it with a
 * success holding the ad, its price and the slot's bid type.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleInterstitialC2SAdapterLoadListener(
    private val safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>,
    private val adapter: PangleInterstitialC2SAdapter,
) : PAGInterstitialAdLoadListener {

    /**
     * The continuation is resumed before the warning is logged. This warning omits the adapter tag
     * that onAdLoaded includes.
     */
    override fun onError(code: Int, message: String?) {
        safeContinuation.resume(
            error(
                AdapterLoadError.RequestFailed(
                    errorCode = code,
                    errorMessage = message,
                )
            )
        )
        XMediatorLogger.warning(Category.pangleBidding) { "onError code: $code, message: $message" }
    }

    override fun onAdLoaded(ad: PAGInterstitialAd) {
        XMediatorLogger.info(Category.pangleBidding) { "${adapter.tag}: onAdLoaded" }
        // The price is read from "price" in the extra info. A missing or non-Double value becomes
        // null, so the response has no price. Otherwise the Double is narrowed to Float, e.g. 0.8
        // becomes 0.8f.
        val price = ad.mediaExtraInfo["price"] as? Double
        safeContinuation.resume(
            success(
                BidderAdapterResponse(
                    price = price?.toFloat(),
                    internalProducts = mapOf(PangleInterstitialC2SAdapter.ITT_REQUEST_KEY to ad),
                    bidType = adapter.bidSlot.bidType
                )
            )
        )
    }
}
