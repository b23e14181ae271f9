/*
 * Adapts Google Ad Manager rewarded ads to the mediation RewardedAdapter contract. onLoad builds
 * an Ad Manager request with custom targeting, request agent and consent, then starts
 * RewardedAd.load, whose callback stores the loaded ad; that stored ad is the only state, and
 * isReady reads it. onShowed attaches the full-screen callback and the reward listener to the
 * stored ad and shows it, and each Google callback is passed on through a matching notify helper.
 * onDestroy drops the stored ad, so isReady then reports false.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.domain.entities.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnEarnRewardOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.lang.ref.WeakReference

internal class GoogleAdManagerRewardedAdapter(
    private val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>
) : RewardedAdapter() {

    /**
     * Set only by the load callback and cleared by onDestroy; while it is null, onShowed does
     * nothing because both calls on it are safe calls.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * A getter, so every read builds a new listener object; onShowed reads it once per show.
     */
    private val rewardListener
        get() = OnUserEarnedRewardListener {
            logger.debug { "onUserEarnedReward" }
            notifyOnEarnRewardOrLog(logger)
        }

    /**
     * Readiness depends only on whether an ad object is held, and every check is logged with its
     * result.
     */
    override val isReady: Boolean get() = (rewardedAd != null).also { ready -> logger.debug { "isReady: $ready" } }

    override fun onLoad() {
        logger.debug { "onLoad" }
        val builder: AdRequest.Builder = AdManagerAdRequest.Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent(loadParams.mediationName)
        // Consent is applied to the same builder after targeting and the request agent, using the
        // activity weak reference and the consent from the load parameters.
        val request: AdRequest = builder
            .addConsent(activityWeakReference, loadParams.consent)
            .build()

        // Loads with the application context, not the activity; the outcome arrives asynchronously
        // through loadListener.
        RewardedAd.load(applicationContext, loadParams.adunitId, request, loadListener)
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "onShowed" }
        // The callback is attached before show so that impression, click, show and dismiss events
        // from this show reach it.
        rewardedAd?.fullScreenContentCallback = presentListener
        rewardedAd?.show(activity, rewardListener)
    }

    override fun onDestroy() {
        logger.debug { "onDestroy" }
        rewardedAd = null
    }

    /**
     * A getter, so each read creates a fresh callback object; onLoad reads it once per request.
     */
    private val loadListener: RewardedAdLoadCallback
        get() = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                // The qualified this is needed because the parameter has the same name as the
                // field.
                this@GoogleAdManagerRewardedAdapter.rewardedAd = rewardedAd
                logger.info { "onAdLoaded: ${rewardedAd.adUnitId}" }
                notifyOnLoadedOrLog(logger = logger)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                logger.info { "onAdFailedToLoad: ${loadParams.adunitId}, code: ${adError.code}, message: ${adError.message}" }
                // The Google error code and message are carried into RequestFailed; the stored ad
                // is left as it was.
                notifyOnFailedToLoadOrLog(AdapterLoadError.RequestFailed(adError.code, errorMessage = adError.message), logger)
            }
        }

    private val presentListener: FullScreenContentCallback
        get() = object : FullScreenContentCallback() {
            override fun onAdImpression() {
                logger.debug { "onAdImpression" }
                notifyOnNetworkImpressionOrLog(logger)
            }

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
                // Only the error code is forwarded to ShowFailed, while the whole error is written
                // to the error log.
                notifyOnFailedToShowOrLog(AdapterShowError.ShowFailed(adError.code), logger)
            }

            override fun onAdShowedFullScreenContent() {
                logger.debug { "onAdShowedFullScreenContent" }
                notifyOnShowedOrLog(logger)
            }
        }
}
