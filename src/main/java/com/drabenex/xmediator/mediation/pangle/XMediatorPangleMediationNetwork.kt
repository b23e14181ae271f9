/*
 * Integrates Pangle as a classic mediation network with no bidding step: each create…Adapter call
 * parses PangleLoadParams from params, returns any parse error as is, and on success pushes the
 * load params' consent to ConsentPangle before building the format's adapter. Initialization
 * follows the same path as the bidding network, parsing PangleInitParams, updating consent and
 * suspending until the SDK init callback resumes with success or an Initialization error.
 * isInitialized depends only on the SDK's init flag.
 */
package com.drabenex.xmediator.mediation.pangle

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.annotation.VisibleForTesting
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleBannerAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleInterstitialAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleRewardedAdapter
import com.drabenex.xmediator.mediation.pangle.entities.PangleInitParams
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.ConsentPangle
import com.drabenex.xmediator.mediation.pangle.utils.pangle
import com.drabenex.xmediator.mediation.pangle.utils.setChildDirectedInternal
import com.drabenex.xmediator.mediation.pangle.utils.setDoNotSellInternal
import com.drabenex.xmediator.mediation.pangle.utils.setHasUserConsentInternal

import java.lang.ref.WeakReference

import kotlin.coroutines.coroutineContext

/**
 * Implements only MediationNetwork, so it supplies no bidder adapters.
 */
class XMediatorPangleMediationNetwork : MediationNetwork {
    /**
     * Params and context are ignored; the result is always a success wrapping
     * PAGSdk.isInitSuccess().
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> = PAGSdk.isInitSuccess().success()

    /**
     * Only a successfully parsed PangleInitParams reaches initializePangle; the activity reference
     * is not used.
     */
    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> = when (val pangleInitParams = PangleInitParams.createFrom(params)) {
        is Either.Success -> initializePangle(applicationContext, pangleInitParams.value)
        is Either.Error -> pangleInitParams.error.error()
    }

    /**
     * Application and activity are not passed on; the adapter receives only the parsed load
     * params.
     */
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter> = when (
        val result = PangleLoadParams.createFrom(params)) {
        is Either.Error -> result.error.error()
        is Either.Success -> {
            // also applies the consent as a side step and hands the same params on, so consent is
            // updated before the adapter exists.
            result.value.also {
                ConsentPangle.updateConsent(it.consent)
            }.let { pangleLoadParams ->
                PangleInterstitialAdapter(pangleLoadParams).success()
            }
        }
    }

    /**
     * Unlike the other formats, the banner adapter also receives the requested bannerSize.
     */
    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter> = when (
        val result = PangleLoadParams.createFrom(params)) {
        is Either.Error -> result.error.error()
        is Either.Success -> {
            result.value.also {
                ConsentPangle.updateConsent(it.consent)
            }.let { pangleLoadParams ->
                PangleBannerAdapter(pangleLoadParams, bannerSize).success()
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter> = when (
        val result = PangleLoadParams.createFrom(params)) {
        is Either.Error -> result.error.error()
        is Either.Success -> {
            // Consent is refreshed on every adapter creation, not only at init, so ConsentPangle
            // receives the consent carried by each load's params.
            result.value.also {
                ConsentPangle.updateConsent(it.consent)
            }.let { PangleRewardedAdapter(it).success() }
        }
    }

    private suspend fun initializePangle(
        applicationContext: Context,
        pangleInitParams: PangleInitParams,
    ): Either<AdapterLoadError, Unit> {
        // Consent reaches ConsentPangle before PAGSdk.init is called, and buildConfig copies the
        // same flags into the configuration.
        ConsentPangle.updateConsent(pangleInitParams.consent)
        // Suspends until one of the two callbacks resumes with a result; that Either is what
        // initialize returns.
        return wrapCallback<Either<AdapterLoadError, Unit>>(coroutineContext) { safeContinuation ->
            PAGSdk.init(
                applicationContext,
                buildConfig(pangleInitParams),
                object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        XMediatorLogger.debug(Category.pangle) { "Pangle initialized" }
                        safeContinuation.resume(Unit.success())
                    }

                    // The code and message go only to the log under Category.pangle; callers
                    // receive the generic Initialization error.
                    override fun fail(code: Int, msg: String) {
                        XMediatorLogger.error(Category.pangle) { "Pangle initialization failed: $code $msg" }
                        safeContinuation.resume(AdapterLoadError.Initialization.error())
                    }
                }
            )
        }
    }

    /**
     * Kept internal and visible for tests; it applies the same settings as the bidding network's
     * buildConfig.
     */
    @VisibleForTesting
    internal fun buildConfig(pangleInitParams: PangleInitParams) = PAGConfig.Builder().apply {
        appId(pangleInitParams.appId)
        debugLog(pangleInitParams.debug)
        // Multi-process support is switched on for every configuration regardless of params.
        supportMultiProcess(true)
        setHasUserConsentInternal(pangleInitParams.consent.hasUserConsent)
        setDoNotSellInternal(pangleInitParams.consent.doNotSell)
        setChildDirectedInternal(pangleInitParams.consent.isChildDirected)
    }.build()
}
