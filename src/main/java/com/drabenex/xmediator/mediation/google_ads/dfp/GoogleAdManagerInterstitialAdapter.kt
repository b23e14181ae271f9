/*
 * Loads and shows a Google Ad Manager interstitial for the mediation InterstitialAdapter. onLoad
 * builds the same targeting, request agent and consent request as the banner adapter and hands a
 * new load callback to InterstitialAd.load. A successful load stores the ad, which is what makes
 * isReady true. onShowed attaches a new full-screen callback and shows the stored ad, and
 * show-time events flow through the notify...OrLog helpers. Calls are expected in the order
 * onLoad, a loaded notification, then onShowed; onDestroy only forgets the ad.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.domain.entities.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.buildOnAdLoadedMessage
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.lang.ref.WeakReference

internal class GoogleAdManagerInterstitialAdapter(
    internal val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>,
) : InterstitialAdapter() {

    /**
     * Null until a load succeeds and again after onDestroy; isReady is derived solely from it.
     */
    private var interstitialAd: InterstitialAd? = null

    private fun createLoadCallback(): InterstitialAdLoadCallback {
        return object : InterstitialAdLoadCallback() {
            /**
             * A failure leaves interstitialAd untouched, so an ad stored by an earlier load stays
             * ready.
             */
            override fun onAdFailedToLoad(error: LoadAdError) {
                logger.info { "onAdFailedToLoad: adUnitId=${loadParams.adunitId}, code=${error.code}, message=${error.message}" }
                notifyOnFailedToLoadOrLog(
                    AdapterLoadError.RequestFailed(
                        errorCode = error.code,
                        errorMessage = error.message,
                    ),
                    logger
                )
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                // Stored before notifying, so a listener that checks isReady on the loaded event
                // already sees true.
                interstitialAd = ad
                logger.info { buildOnAdLoadedMessage(ad.responseInfo) }
                notifyOnLoadedOrLog(logger = logger)
            }
        }
    }

    /**
     * Created fresh on each show and attached to whichever ad is stored at that moment.
     */
    private fun createPresentCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdClicked() {
                logger.debug { "onAdClicked" }
                notifyOnClickedOrLog(logger)
            }

            override fun onAdDismissedFullScreenContent() {
                logger.debug { "onAdDismissedFullScreenContent" }
                notifyOnDismissedOrLog(logger)
            }

            /**
             * Only the code goes into ShowFailed; the message reaches the error log alone.
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                logger.error { "onAdFailedToShowFullScreenContent: code=${adError.code}, message=${adError.message}" }
                notifyOnFailedToShowOrLog(
                    AdapterShowError.ShowFailed(
                        errorCode = adError.code,
                    ),
                    logger
                )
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
    }

    /**
     * Logs on every query, for example "isReady: false" before any load completes.
     */
    override val isReady: Boolean
        get() {
            val isReady = interstitialAd != null
            logger.debug { "isReady: $isReady" }
            return isReady
        }

    override fun onDestroy() {
        logger.debug { "onDestroy" }
        // Only drops the reference; no SDK call is made on the ad.
        interstitialAd = null
    }

    override fun onLoad() {
        logger.debug { "onLoad" }

        val request = AdManagerAdRequest.Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent(loadParams.mediationName)
            .addConsent(activityWeakReference, loadParams.consent)
            .build()

        // Uses the application context; an activity is needed only later, by show.
        InterstitialAd.load(applicationContext, loadParams.adunitId, request, createLoadCallback())
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "onShowed" }

        // The callback is attached before show, so no show-time event is emitted without it.
        interstitialAd?.fullScreenContentCallback = createPresentCallback()
        // If no ad is stored, both safe calls do nothing and no failed-to-show event is sent.
        interstitialAd?.show(activity)
    }
}
