/*
 * Plugs Pangle into client-side bidding: the create…BidderAdapter methods build bid adapters from
 * a slot configuration, while the create…Adapter methods only wrap an ad object found in params
 * under the matching request key. initialize parses PangleInitParams, pushes consent into
 * ConsentPangle and then suspends until the SDK's init callback answers, so the whole start-up
 * ends as a single Either. isInitialized reads the SDK's own flag and ignores its arguments.
 */
package com.drabenex.xmediator.mediation.pangle

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.annotation.VisibleForTesting
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleBannerC2SAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleBannerC2SRender
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleInterstitialC2SAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleInterstitialC2SRender
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleRewardedC2SAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleRewardedC2SRender
import com.drabenex.xmediator.mediation.pangle.entities.PangleInitParams
import com.drabenex.xmediator.mediation.pangle.utils.ConsentPangle
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding
import com.drabenex.xmediator.mediation.pangle.utils.setChildDirectedInternal
import com.drabenex.xmediator.mediation.pangle.utils.setDoNotSellInternal
import com.drabenex.xmediator.mediation.pangle.utils.setHasUserConsentInternal

import java.lang.ref.WeakReference

import kotlin.coroutines.coroutineContext

/**
 * Serves as both ClientBidderNetwork and MediationNetwork, so one instance answers both bidding
 * and mediation calls.
 */
class XMediatorPangleC2SNetwork : ClientBidderNetwork, MediationNetwork {
    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter> {
        // The safe cast gives null when banner_request is missing or holds another type; both
        // cases end in RequestFailed with no_auction, and bannerSize, application and the activity
        // are not used.
        val bannerAd = params["banner_request"] as? PAGBannerAd
        return when {
            bannerAd == null -> AdapterLoadError.RequestFailed(errorMessage = "no_auction").error()
            else -> PangleBannerC2SRender(bannerAd).success()
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Same rule as the banner path, keyed on interstitial_request and PAGInterstitialAd.
        val interstitialAd = params["interstitial_request"] as? PAGInterstitialAd
        return when {
            interstitialAd == null -> AdapterLoadError.RequestFailed(errorMessage = "no_auction").error()
            else -> PangleInterstitialC2SRender(interstitialAd).success()
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter> {
        // rewarded_request must hold a PAGRewardedAd; anything else, null included, yields
        // no_auction.
        val rewardedAd = params["rewarded_request"] as? PAGRewardedAd
        return when {
            rewardedAd == null -> AdapterLoadError.RequestFailed(errorMessage = "no_auction").error()
            else -> PangleRewardedC2SRender(rewardedAd).success()
        }
    }

    /**
     * Reports only PAGSdk.isInitSuccess(), so an uninitialized SDK gives a success carrying false,
     * never an error.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> = PAGSdk.isInitSuccess().success()

    /**
     * A parse error is returned unchanged and PAGSdk.init is never reached; the activity reference
     * is unused.
     */
    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> =
        when (val pangleInitParams = PangleInitParams.createFrom(params)) {
            is Either.Error -> pangleInitParams.error.error()
            is Either.Success -> initializePangle(applicationContext, pangleInitParams.value)
        }

    /**
     * The banner bid adapter takes both the size and the bid slot from the configuration; creation
     * here cannot fail.
     */
    override suspend fun createBannerBidderAdapter(config: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        PangleBannerC2SAdapter(
            bannerSize = config.bannerSize,
            bidSlot = config.bidSlot
        ).success()

    override suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        PangleInterstitialC2SAdapter(bidSlot = config.bidSlot).success()

    /**
     * Video bidding maps to the rewarded Pangle adapter, using only the bid slot.
     */
    override suspend fun createVideoBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        PangleRewardedC2SAdapter(bidSlot = config.bidSlot).success()

    private suspend fun initializePangle(
        applicationContext: Context,
        pangleInitParams: PangleInitParams,
    ): Either<AdapterLoadError, Unit> {
        // Consent goes to ConsentPangle before init starts, and buildConfig also copies the same
        // consent flags into the SDK configuration.
        ConsentPangle.updateConsent(pangleInitParams.consent)
        // Suspends until success or fail resumes the continuation; the value passed to resume is
        // what initialize returns.
        return wrapCallback<Either<AdapterLoadError, Unit>>(coroutineContext) { safeContinuation ->
            PAGSdk.init(
                applicationContext,
                buildConfig(pangleInitParams),
                object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        XMediatorLogger.debug(Category.pangleBidding) { "Pangle bidding initialized" }
                        safeContinuation.resume(Unit.success())
                    }

                    // The numeric code and message are only logged; callers see the generic
                    // Initialization error, not the SDK's reason.
                    override fun fail(code: Int, msg: String) {
                        XMediatorLogger.error(Category.pangleBidding) { "Pangle bidding initialization failed: $code $msg" }
                        safeContinuation.resume(AdapterLoadError.Initialization.error())
                    }
                }
            )
        }
    }

    /**
     * Internal and visible for tests so the built PAGConfig can be checked without starting the
     * SDK.
     */
    @VisibleForTesting
    internal fun buildConfig(pangleInitParams: PangleInitParams) = PAGConfig.Builder().apply {
        appId(pangleInitParams.appId)
        debugLog(pangleInitParams.debug)
        // Multi-process support is always on, whatever the init params say.
        supportMultiProcess(true)
        // These three setters are extension helpers from the utils package, fed from the same
        // consent object applied at init.
        setHasUserConsentInternal(pangleInitParams.consent.hasUserConsent)
        setDoNotSellInternal(pangleInitParams.consent.doNotSell)
        setChildDirectedInternal(pangleInitParams.consent.isChildDirected)
    }.build()
}
