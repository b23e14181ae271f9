/*
 * Requests a client-side Pangle interstitial bid for one bid slot and suspends until the SDK
 * answers. The flow matches the banner bidder, but the request carries no size. A
 * PangleInterstitialC2SAdapterLoadListener resumes the continuation, and on success the loaded ad
 * is stored under ITT_REQUEST_KEY.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import kotlin.coroutines.coroutineContext

internal class PangleInterstitialC2SAdapter(
    internal val bidSlot: BidSlot,
) : BidderAdapter {

    internal val tag = "Interstitial"

    /**
     * wrapCallback supplies the SafeContinuation and keeps the caller suspended until the listener
     * resumes it.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> =
        wrapCallback(coroutineContext) { loadAd(it) }

    /**
     * A default PAGInterstitialRequest is used, with the slot's bid ID as the placement.
     */
    private fun loadAd(safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) =
        PAGInterstitialAd.loadAd(bidSlot.bidID, PAGInterstitialRequest(), loadListener(safeContinuation))

    private fun loadListener(safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) =
        PangleInterstitialC2SAdapterLoadListener(safeContinuation, this)

    companion object {
        // Key under which the loaded PAGInterstitialAd is stored in internalProducts.
        const val ITT_REQUEST_KEY = "interstitial_request"
    }
}
