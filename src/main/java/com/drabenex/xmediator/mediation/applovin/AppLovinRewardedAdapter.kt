/*
 * Loads and shows AppLovin rewarded ads for one zone. The companion store is used only to claim
 * the zone, so two instances cannot load it at once; the ad itself lives in this instance's
 * incentivized interstitial object. onShowed gives the SDK a fresh RewardHandler and
 * PresentListener. When the ad is hidden, the handler's flags decide whether onEarnReward fires
 * before onDismissed.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.utils.AppLovin
import com.drabenex.xmediator.mediation.applovin.utils.PreloadedAds
import java.lang.ref.WeakReference

class AppLovinRewardedAdapter(
    private val appLovinSdk: AppLovinSdk,
    private val loadParams: AppLovinLoadParams
) : RewardedAdapter() {

    /**
     * True only when setInUse succeeded here, so onDestroy releases only a zone that this instance
     * claimed.
     */
    private var wasAdded: Boolean = false
    private var rewarded: AppLovinIncentivizedInterstitial? = null

    /**
     * Delegates to the SDK object and is false until performLoad has created it.
     */
    override val isReady: Boolean
        get() = rewarded?.isAdReadyToDisplay ?: false

    override fun onLoad() {
        // Fails when another adapter already holds this zone
        wasAdded = preloadedAds.setInUse(loadParams.zoneId)

        if (wasAdded) {
            performLoad()
        } else {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(null, "ALREADY_LOADED")
            )
        }
    }

    override fun onShowed(activity: Activity) {
        // Null means onLoad never reached performLoad, for example because the zone was already
        // claimed.
        if (rewarded == null) {
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(null, "NO_LONGER_AVAILABLE")
            )
        } else {
            // A new handler for each show starts both reward flags at false, so nothing carries
            // over from an earlier show.
            val rewardHandler = RewardHandler()
            val listener = PresentListener(this, rewardHandler)
            // The handler serves as both the reward and the playback listener, and the present
            // listener as both the display and the click listener.
            rewarded?.show(activity, rewardHandler, rewardHandler, listener, listener)
        }
    }

    private fun performLoad() {
        rewarded = if (loadParams.zoneId == "") {
            AppLovinIncentivizedInterstitial.create(appLovinSdk)
        } else {
            AppLovinIncentivizedInterstitial.create(loadParams.zoneId, appLovinSdk)
        }
        rewarded?.preload(LoadListener())
    }

    override fun onDestroy() {
        if (wasAdded) {
            preloadedAds.setNotInUse(loadParams.zoneId)
        }
    }

    inner class LoadListener : AppLovinAdLoadListener {

        override fun adReceived(appLovinAd: AppLovinAd) {
            loadListener?.onLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(errorCode)
            )
        }
    }

    class PresentListener(adapter: AppLovinRewardedAdapter, private val rewardHandler: RewardHandler) :
        AppLovinAdDisplayListener,
        AppLovinAdClickListener {

        /**
         * Weak so the SDK's hold on this listener does not keep the adapter alive; after
         * collection, events are dropped.
         */
        private val weakAdapter = WeakReference(adapter)

        private val adapter
            get() = weakAdapter.get()

        override fun adDisplayed(ad: AppLovinAd) {
            adapter?.showListener?.onShowed()
        }

        override fun adClicked(ad: AppLovinAd?) {
            adapter?.showListener?.onClicked()
        }

        override fun adHidden(ad: AppLovinAd) {
            adapter?.apply {
                // The flags are read when the ad is hidden, so only reward and playback callbacks
                // that arrived before this count. The reward is sent before onDismissed, so the
                // listener learns of it first.
                if (rewardHandler.shouldGrantReward) {
                    rewardListener?.onEarnReward()
                }
                showListener?.onDismissed()
            }
        }
    }

    class RewardHandler : AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
        private var fullyWatched = false
        private var verified = false

        // The reward is granted only when verified and the video was watched to the end
        val shouldGrantReward: Boolean
            get() = verified && fullyWatched

        /**
         * Over-quota and rejected responses leave verified false, so no reward is granted.
         */
        override fun userOverQuota(ad: AppLovinAd?, response: MutableMap<String, String>?) = Unit
        override fun userRewardRejected(ad: AppLovinAd?, response: MutableMap<String, String>?) = Unit

        override fun userRewardVerified(ad: AppLovinAd, response: MutableMap<String, String>) {
            verified = true
        }

        override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
            // The last report wins: a later playback end with fullyWatched false clears an earlier
            // true.
            this.fullyWatched = fullyWatched
        }

        override fun validationRequestFailed(ad: AppLovinAd?, errorCode: Int) {
            // This is only logged; verified stays false, so the reward is withheld.
            XMediatorLogger.error(Category.AppLovin) { "Reward validation request failed with error code $errorCode" }
        }

        override fun videoPlaybackBegan(ad: AppLovinAd?) = Unit
    }

    companion object {
        private val preloadedAds = PreloadedAds()
    }
}
