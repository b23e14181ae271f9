/*
 * Wraps a Google Ad Manager banner view behind the mediation BannerAdapter contract. load creates
 * an AdManagerAdView sized from BannerSize and attaches the shared AdListener. It then builds a
 * request with targeting, request agent and consent, starts loading and publishes the view. From
 * then on, the SDK's listener callbacks drive the loaded, failed, impression, click, shown and
 * dismissed notifications.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.domain.entities.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

import java.lang.ref.WeakReference

internal class GoogleAdManagerBannerAdapter(
    private val bannerSize: BannerSize,
    internal val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>,
) : BannerAdapter {

    override var view: View? = null

    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null

    internal var adView: AdManagerAdView? = null
    /**
     * True because onAdImpression below forwards the SDK's own impression callback.
     */
    override var networkImpressionAware: Boolean = true

    /**
     * One listener instance is shared by every view this adapter creates; each override logs and
     * then forwards the event.
     */
    private val adListener = object : AdListener() {
        override fun onAdClosed() {
            logger.debug { "onAdClosed" }
            notifyOnDismissedOrLog(logger)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            logger.info { "onAdFailedToLoad: adUnitId=${loadParams.adunitId}, code=${adError.code}, message=${adError.message}" }
            notifyOnFailedToLoadOrLog(
                AdapterLoadError.RequestFailed(
                    errorCode = adError.code,
                    errorMessage = adError.message
                ), logger
            )
        }

        override fun onAdImpression() {
            logger.debug { "onAdImpression" }
            notifyOnNetworkImpressionOrLog(logger)
        }

        override fun onAdLoaded() {
            // Builds the log text from the current adView's responseInfo, which is passed as null
            // if adView is null.
            logger.info { buildOnAdLoadedMessage(adView?.responseInfo) }
            notifyOnLoadedOrLog(logger = logger)
        }

        override fun onAdOpened() {
            logger.debug { "onAdOpened" }
            // The SDK's overlay-open event is reported as a click, then as a show, in that order.
            notifyOnClickedOrLog(logger)
            notifyOnShowedOrLog(logger)
        }
    }

    /**
     * Maps each BannerSize case to a fixed SDK size: Phone gives the 320x50 BANNER, Tablet the
     * 728x90 LEADERBOARD and Mrec the 300x250 MEDIUM_RECTANGLE.
     */
    private fun getAdSize(): AdSize {
        return when (bannerSize) {
            BannerSize.Phone -> AdSize.BANNER
            BannerSize.Tablet -> AdSize.LEADERBOARD
            BannerSize.Mrec -> AdSize.MEDIUM_RECTANGLE
        }
    }

    /**
     * Does nothing when load never ran, since adView is still null.
     */
    override fun destroy() {
        logger.debug { "destroy" }
        adView?.destroy()
    }

    override fun load() {
        logger.debug { "load" }

        // Built with the application context, so the activity reference is only handed to the
        // consent helper.
        adView = AdManagerAdView(applicationContext).apply {
            setAdSizes(getAdSize())
            adUnitId = loadParams.adunitId
            adListener = adListener

            // With this flag set, child views of the banner cannot take focus.
            if (loadParams.blockDescendantsFocusability) {
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        }.also {
            it.adListener = adListener
        }

        val adRequest = AdManagerAdRequest.Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent(loadParams.mediationName)
            .addConsent(activityWeakReference, loadParams.consent)
            .build()

        adView?.loadAd(adRequest)
        // view is set right after the load starts, not when onAdLoaded fires, so the host may hold
        // it before any ad content has arrived.
        view = adView
    }
}
