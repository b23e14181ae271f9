/*
 * Connects the Vungle SDK's rewarded ad to the mediator's RewardedAdapter contract. onLoad creates
 * a new RewardedAd for the configured placement and ad markup, attaches the listener and starts
 * the load. SDK callbacks then reach the base class's load, show and reward listeners through that
 * listener, and onAdRewarded is the only path to a reward. onShowed plays the stored ad. onDestroy
 * detaches the listener and releases the ad so later events are dropped.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.entities.VungleLoadParams
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference

internal class VungleRewardedAdapter internal constructor(
    private val activityWeakReference: WeakReference<Activity>,
    private val application: Application,
    private val loadParams: VungleLoadParams,
) : RewardedAdapter() {
    /**
     * Holds the ad most recently created by onLoad, or null before loading and after onDestroy.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * This asks the SDK directly, so it can turn false after a successful load if the SDK decides
     * the ad can no longer play.
     */
    override val isReady: Boolean
        get() = rewardedAd?.canPlayAd() ?: false

    private val rewardedListener = object : RewardedAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnAdLoaded: ${baseAd.placementId}" }
            // The creative id from the SDK is passed on as the load result.
            loadListener?.onLoaded(baseAd.creativeId)
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.LoadOnError: Code ${adError.code}, ${adError.loggableReason?.name} - ${adError.errorMessage}" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(adError.code, adError.loggableReason?.name, adError.errorMessage)
            )
        }

        override fun onAdStart(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnAdStart: ${baseAd.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            // A playback failure is logged at warning level. The code and reason name are mapped
            // into ShowFailed, and the SDK's message is left out.
            XMediatorLogger.warning(Category.vungle) { "Rewarded.ShowOnError: Code ${adError.code}, ${adError.loggableReason?.name} - ${adError.errorMessage}" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(adError.code, adError.loggableReason?.name)
            )
        }

        override fun onAdImpression(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnAdImpression: ${baseAd.placementId}" }
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnAdClicked: ${baseAd.placementId}" }
            showListener?.onClicked()
        }

        // The end of the ad is reported as a dismissal, separately from whether a reward was
        // earned.
        override fun onAdEnd(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnAdEnd: ${baseAd.placementId}" }
            showListener?.onDismissed()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnAdLeftApplication: ${baseAd.placementId}" }
        }

        // The reward is granted only when the SDK fires this callback. If no reward listener is
        // set, the event is only logged.
        override fun onAdRewarded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnAdRewarded: ${baseAd.placementId}" }
            rewardListener?.onEarnReward()
        }
    }

    override fun onLoad() {
        // The context is fixed when the ad is built, so a later change of activity does not affect
        // this ad.
        rewardedAd = RewardedAd(provideContext(), loadParams.placementId).apply {
            adListener = rewardedListener
            load(adMarkup = loadParams.adMarkup)
        }
    }

    override fun onShowed(activity: Activity) {
        // Playback ignores the passed activity. It does nothing if onLoad has not run or onDestroy
        // has cleared the ad.
        rewardedAd?.play()
    }

    override fun onDestroy() {
        // The listener is detached first so that no further reward, show or load events reach the
        // mediator after destruction.
        rewardedAd?.adListener = null
        rewardedAd = null
    }

    // Falls back to the application when the activity is gone.
    private fun provideContext(): Context {
        // With this flag set, the activity reference is never read.
        return if (loadParams.useApplicationContextForFullscreen) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded: using application context" }
            application
        } else {
            activityWeakReference.get() ?: application
        }
    }
}
