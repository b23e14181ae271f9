/*
 * Requests a Pangle rewarded ad for one bid slot and turns the outcome into a client-side bid
 * result. getBids suspends on a callback that loadAd hands to the Pangle load call. The listener
 * made by loadListener then resumes that callback exactly once per outcome. An error becomes a
 * RequestFailed error, and a loaded ad becomes a response carrying its price and the ad object
 * itself.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding
import kotlin.coroutines.coroutineContext

internal class PangleRewardedC2SAdapter(
    private val bidSlot: BidSlot
) : BidderAdapter {

    private val tag = "Rewarded"

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        // The result is whatever the listener passes to the callback, so getBids does not return
        // until Pangle reports an error or a loaded ad.
        return wrapCallback(coroutineContext) {
            loadAd(it)
        }
    }

    private fun loadAd(callback: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) {
        // The bid slot's bidID is used as the Pangle placement, and the request carries no extra
        // settings.
        PAGRewardedAd.loadAd(bidSlot.bidID, PAGRewardedRequest(), loadListener(callback))
    }

    private fun loadListener(callback: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) =
        object : PAGRewardedAdLoadListener {
            override fun onError(code: Int, message: String?) {
                // The continuation is resumed before logging, so the caller gets the Pangle code
                // and message unchanged inside RequestFailed.
                callback.resume(error(AdapterLoadError.RequestFailed(code, message = message)))
                XMediatorLogger.warning(Category.pangleBidding) {
                    "Bidding onError: code $code, message $message"
                }
            }

            override fun onAdLoaded(ad: PAGRewardedAd) {
                XMediatorLogger.info(Category.pangleBidding) {
                    "$tag: onAdLoaded"
                }
                // The price is read from the ad's extra info and narrowed to Float, so a Double
                // 1.25 becomes 1.25f. An absent value, or one that is not a Double (for example an
                // Integer 2), gives a null price rather than failing.
                val price = (ad.mediaExtraInfo["price"] as? Double)?.toFloat()
                callback.resume(
                    success(
                        BidderAdapterResponse(
                            price = price,
                            queryInfo = mapOf(REW_REQUEST_KEY to ad),
                            bidType = bidSlot.bidType
                        )
                    )
                )
            }
        }

    internal companion object {
        /**
         * Map key under which the loaded PAGRewardedAd travels in the bid response's queryInfo.
         */
        const val REW_REQUEST_KEY = "rewarded_request"
    }
}
