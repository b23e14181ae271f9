/*
 * Extends InitializableNetwork with factories for banner, interstitial and rewarded adapters. Each
 * factory suspends and returns either an AdapterLoadError or the built adapter. Each takes the
 * placement's params, the Application, and the Activity held through a WeakReference, whose
 * referent may already be null.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * A network that, once initialized, builds the adapters that load and show its ads.
 */
interface MediationNetwork : InitializableNetwork {
    /**
     * Only the banner factory also needs a BannerSize.
     */
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, BannerAdapter>

    /**
     * Returns an InterstitialAdapter, whose load, show and destroy delegate to its own hooks.
     */
    suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, InterstitialAdapter>

    suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, RewardedAdapter>
}
