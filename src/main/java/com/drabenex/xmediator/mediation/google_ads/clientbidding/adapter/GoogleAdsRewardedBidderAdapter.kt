/*
 * Presents a Google rewarded ad obtained through client-side bidding as a RewardedAdapter.
 * Readiness means the biddable ad still holds a rewarded ad object, and destroy detaches its
 * callback before clearing it. Load reports success without checking that object, only guarding a
 * cached bid against reuse. Show attaches fresh callbacks that turn the SDK's full-screen and
 * reward events into this adapter's notifications, logging each event first.
 */
package com.drabenex.xmediator.mediation.google_ads.clientbidding.adapter

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.clientbidding.GoogleAdsRewardedBiddableAd
import com.drabenex.xmediator.mediation.google_ads.clientbidding.cache.GoogleAdsCache
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnEarnRewardOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

internal class GoogleAdsRewardedBidderAdapter(
    private val placementId: String,
    private val biddableAd: GoogleAdsRewardedBiddableAd,
    private val logger: GoogleLogger,
    private val cache: GoogleAdsCache<BidderAdapterResponse>?,
) : RewardedAdapter() {

    override fun isReady(): Boolean = biddableAd.rewardedAd != null

    override fun onDestroy() = with(biddableAd) {
        // The callback is detached before the reference is dropped, so later SDK events no longer
        // reach this adapter's listeners; isReady returns false afterwards.
        rewardedAd?.fullScreenContentCallback = null
        rewardedAd = null
    }

    override fun onLoad() {
        // A cached bid can only be consumed once
        if (cache != null && cache.get(placementId) == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = "ALREADY_USED"))
            return
        }
        // Success is reported whatever rewardedAd holds, and the cache entry is removed only on
        // this path, after the listener runs.
        loadListener?.onLoaded()
        cache?.remove(placementId)
    }

    override fun onShowed(activity: Activity) = with(biddableAd) {
        // The callback is set before show so that events fired during show are caught. Each call
        // builds a new callback and reward listener, and if rewardedAd is null neither step runs.
        rewardedAd?.fullScreenContentCallback = createShowCallback()
        rewardedAd?.show(activity, createUserEarnedRewardListener())
    }

    private fun createShowCallback() = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            logger.debug { "onAdClicked" }
            notifyOnClickedOrLog(logger)
        }

        override fun onAdDismissedFullScreenContent() {
            logger.debug { "onAdDismissedFullScreenContent" }
            notifyOnDismissedOrLog(logger)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logger.error { "onAdFailedToShowFullScreenContent: $adError" }
            // The SDK error code is carried into ShowFailed so the show failure keeps the
            // network's reason.
            notifyOnFailedToShowOrLog(AdapterShowError.ShowFailed(adError.code), logger)
        }

        override fun onAdImpression() {
            logger.debug { "onAdImpression" }
            notifyOnNetworkImpressionOrLog(logger)
        }

        override fun onAdShowedFullScreenContent() {
            logger.debug { "onAdShowedFullScreenContent" }
            notifyOnShowedOrLog(logger)
        }
    }

    private fun createUserEarnedRewardListener() = OnUserEarnedRewardListener {
        logger.debug { "onUserEarnedReward" }
        notifyOnEarnRewardOrLog(logger)
    }
}
