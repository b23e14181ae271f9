/*
 * Turns the outcome of a Pangle banner load into the bid result that the suspended getBids call is
 * waiting for. Each callback logs with the adapter's tag, then resumes the SafeContinuation handed
 * over by PangleBannerC2SAdapter. A failure becomes a RequestFailed error. A success becomes a
 * response holding the ad, its price and the slot's bid type.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleBannerC2SAdapterLoadListener(
    private val safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>,
    private val adapter: PangleBannerC2SAdapter,
) : PAGBannerAdLoadListener {

    /**
     * Pangle's numeric code and its possibly null message are passed on unchanged.
     */
    override fun onError(code: Int, message: String?) {
        XMediatorLogger.warning(Category.pangleBidding) { "${adapter.tag}: onError code: $code, message: $message" }
        safeContinuation.resume(
            error(
                AdapterLoadError.RequestFailed(
                    errorCode = code,
                    errorMessage = message,
                )
            )
        )
    }

    override fun onAdLoaded(ad: PAGBannerAd) {
        XMediatorLogger.info(Category.pangleBidding) { "${adapter.tag}: onAdLoaded" }
        // The price comes from the ad's extra info under "price". If it is missing or is not a
        // Double, the safe cast yields null and the bid carries no price. A Double such as 1.25
        // becomes 1.25f.
        val price = ad.mediaExtraInfo["price"] as? Double
        safeContinuation.resume(
            success(
                BidderAdapterResponse(
                    price = price?.toFloat(),
                    internalProducts = mapOf(PangleBannerC2SAdapter.BAN_REQUEST_KEY to ad),
                    bidType = adapter.bidSlot.bidType
                )
            )
        )
    }
}
