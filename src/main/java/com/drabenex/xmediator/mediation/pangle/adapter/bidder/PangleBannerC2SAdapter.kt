/*
 * Requests a client-side Pangle banner bid for one bid slot and suspends until the SDK answers.
 * getBids uses wrapCallback to turn the callback-based PAGBannerAd.loadAd into a coroutine. It
 * hands the SafeContinuation to a PangleBannerC2SAdapterLoadListener, which resumes it with either
 * an error or a success. On success the loaded ad is placed under BAN_REQUEST_KEY in the
 * response's internal products.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding
import kotlin.coroutines.coroutineContext

internal class PangleBannerC2SAdapter(
    private val bannerSize: BannerSize,
    internal val bidSlot: BidSlot,
) : BidderAdapter {

    internal val tag = "Banner"

    /**
     * The caller stays suspended until the load listener resumes the continuation passed into
     * loadAd.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> =
        wrapCallback(coroutineContext) { loadAd(it) }

    private fun loadAd(safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) {
        XMediatorLogger.debug(Category.pangleBidding) { "$tag: onLoad" }
        // The slot's bid ID is sent as the placement for the request. The listener receives this
        // adapter so it can read tag and bidSlot.
        PAGBannerAd.loadAd(bidSlot.bidID, PAGBannerRequest(getBannerSize()), loadListener(safeContinuation))
    }

    /**
     * Copies the mediation size unchanged into Pangle's size type, so 320 by 50 is requested as
     * 320 by 50.
     */
    private fun getBannerSize() = bannerSize.run {
        PAGBannerSize(width, height)
    }

    private fun loadListener(safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) =
        PangleBannerC2SAdapterLoadListener(safeContinuation, this)

    companion object {
        // Key under which the loaded PAGBannerAd is stored in the bid response's internalProducts
        // map.
        const val BAN_REQUEST_KEY = "banner_request"
    }
}
