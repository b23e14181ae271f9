/*
 * Connects the mediation framework to the Amazon APS SDK. Bidder adapters are built only once
 * AdRegistration is initialized. Render adapters are built from a DTBAdResponse already placed in
 * the params. Child-directed requests are refused before initializing and before any banner,
 * rewarded or interstitial adapter is created. Interstitials reuse the rewarded path, so both get
 * an ApsFullscreenAdapter.
 */
package com.drabenex.xmediator.mediation.aps

import android.app.Activity
import android.app.Application
import android.content.Context
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.MRAIDPolicy
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.aps.adapter.bidder.ApsBidderBannerAdapter
import com.drabenex.xmediator.mediation.aps.adapter.bidder.ApsBidderInterstitialAdapter
import com.drabenex.xmediator.mediation.aps.adapter.bidder.ApsBidderVideoAdapter
import com.drabenex.xmediator.mediation.aps.adapter.mediation.ApsBannerAdapter
import com.drabenex.xmediator.mediation.aps.adapter.mediation.ApsFullscreenAdapter
import com.drabenex.xmediator.mediation.aps.entities.ApsInitParams
import java.lang.ref.WeakReference

internal class XMediatorApsMediationNetwork : ClientBidderNetwork, MediationNetwork {
    override suspend fun createBannerBidderAdapter(config: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter> {
		// Bidder adapters need the SDK registration that initialize performs. Before that, an
		// Initialization error is returned instead.
		return if (AdRegistration.isInitialized()) {
			ApsBidderBannerAdapter(config.bidSlot, config.bannerSize, config.consent).success()
		} else {
			AdapterLoadError.Initialization.error()
		}
    }

    override suspend fun createBannerAdapter(bannerSize: BannerSize, params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>): Either<AdapterLoadError, BannerAdapter> {
		// The check runs before the ad response is read, so a child-directed request fails even
		// when it carries a valid response.
		if(isChildDirected(params)) {
			return requestFailed()
		}
        // The safe cast makes a missing key and a value of another type give the same
        // InvalidConfiguration error.
        val ad = params["dtb_ad_response"] as? DTBAdResponse
        return if (ad == null) {
            AdapterLoadError.InvalidConfiguration.error()
        } else {
            ApsBannerAdapter(application, ad).success()
        }
    }

    override suspend fun createRewardedAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>): Either<AdapterLoadError, RewardedAdapter> {
		if(isChildDirected(params)) {
			return requestFailed()
		}
        val ad = params["dtb_ad_response"] as? DTBAdResponse
        return if (ad == null) {
            AdapterLoadError.InvalidConfiguration.error()
        } else {
            ApsFullscreenAdapter(activityWeakReference, ad).success()
        }
    }

    override suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> {
		return if (AdRegistration.isInitialized()) {
			// The bid type picks the adapter: VAST gets the video bidder adapter, and any other
			// type gets the interstitial bidder adapter.
			if (config.bidSlot.bidType == BidType.VAST) {
				ApsBidderVideoAdapter(config.bidSlot, config.consent)
			} else {
				ApsBidderInterstitialAdapter(config.bidSlot, config.consent)
			}.success()
		} else {
			AdapterLoadError.Initialization.error()
		}
    }

	override suspend fun createVideoBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> {
		return if (AdRegistration.isInitialized()) {
			ApsBidderVideoAdapter(config.bidSlot, config.consent).success()
		} else {
			AdapterLoadError.Initialization.error()
		}
	}

    override suspend fun createInterstitialAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>): Either<AdapterLoadError, InterstitialAdapter> {
        return if(isChildDirected(params)) {
			requestFailed()
		} else {
			// Delegating means the child-directed check runs again inside createRewardedAdapter.
			// The interstitial is then built from the same "dtb_ad_response" entry.
			createRewardedAdapter(params, application, activityWeakReference)
		}
    }

    override suspend fun isInitialized(params: Map<String, Any?>, applicationContext: Context): Either<AdapterLoadError, Boolean> {
        // Reports only the SDK's registration state; params and context are not used.
        return AdRegistration.isInitialized().success()
    }

    override suspend fun initialize(params: Map<String, Any?>, applicationContext: Context, activity: WeakReference<Activity>): Either<AdapterLoadError, Unit> {
		if(isChildDirected(params)) {
			return requestFailed()
		}

		// A parse error is returned as it is, and the SDK is left unconfigured.
		return when (val result = ApsInitParams.create(params)) {
            is Either.Error -> result.error.error()
            is Either.Success -> {
                val apsInitParams = result.value
                // Registration with the app id comes first. The logging and testing flags then
                // come from the parsed params, while the MRAID policy is always auto-detect.
                AdRegistration.getInstance(apsInitParams.appId, applicationContext)
                AdRegistration.enableLogging(apsInitParams.verbose)
                AdRegistration.enableTesting(apsInitParams.test)
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.AUTO_DETECT)
                Unit.success()
            }
        }
    }

	/**
	 * Every child-directed refusal returns this same error: code 100200 with reason
	 * "coppa_not_supported".
	 */
	private fun requestFailed() = AdapterLoadError.RequestFailed(
		100200,
		"coppa_not_supported",
		"Is child directed set to true but not supported by the network"
	).error()

	/**
	 * Only a Boolean true matches. A String "true", false or a missing key all count as not
	 * child-directed.
	 */
	private fun isChildDirected(params: Map<String, Any?>): Boolean =
		params["com_weldedor_xmediator_is_child_directed"] == true
}
