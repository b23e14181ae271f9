/*
 * Loads and shows AppLovin interstitials for one zone. Received ads go into a store that every
 * instance of this class shares through the companion object. onLoad first claims the zone in that
 * store, then either reports an ad already queued or asks the SDK for one, and LoadListener
 * enqueues whatever arrives. onShowed dequeues that ad and renders it, while PresentListener
 * relays display, click and hide events to the show listener. onDestroy releases the zone only if
 * this instance claimed it.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.applovin.utils.PreloadedAds
import java.lang.ref.WeakReference

class AppLovinInterstitialAdapter(
    private val applicationContext: Context,
    private val appLovinSdk: AppLovinSdk,
    private val loadParams: AppLovinLoadParams
) : InterstitialAdapter() {

    /**
     * True only when setInUse succeeded for this instance, so onDestroy never releases a zone that
     * another adapter holds.
     */
    private var wasAdded: Boolean = false

    override val isReady: Boolean
        get() = preloadedAds.hasAd(loadParams.zoneId)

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
        // Dequeuing removes the ad, so a second show after one load finds nothing and reports
        // NO_LONGER_AVAILABLE.
        preloadedAds.dequeueAd(loadParams.zoneId)?.let {
            showAndRender(it)
        } ?: showListener?.onFailedToShow(
            AdapterShowError.ShowFailed(null, "NO_LONGER_AVAILABLE")
        )
    }

    private fun performLoad() {
        // An ad left in the shared queue by an earlier load is reported at once, without a new SDK
        // request.
        if (preloadedAds.hasAd(loadParams.zoneId)) {
            loadListener?.onLoaded()
        } else {
            // A missing zone_id param becomes an empty zoneId, which takes the request made by
            // interstitial size with no zone.
            if (loadParams.zoneId == "") {
                appLovinSdk.adService.loadNextAd(
                    AppLovinAdSize.INTERSTITIAL,
                    LoadListener()
                )
            } else {
                appLovinSdk.adService.loadNextAdForZoneId(
                    loadParams.zoneId,
                    LoadListener()
                )
            }
        }
    }

    override fun onDestroy() {
        if (wasAdded) {
            preloadedAds.setNotInUse(loadParams.zoneId)
        }
    }

    private fun showAndRender(appLovinAd: AppLovinAd) {
        val listener = PresentListener(this)
        AppLovinInterstitialAd.create(appLovinSdk, applicationContext).apply {
            setAdDisplayListener(listener)
            setAdClickListener(listener)
            showAndRender(appLovinAd)
        }
    }

    inner class LoadListener : AppLovinAdLoadListener {

        override fun adReceived(appLovinAd: AppLovinAd) {
            // The ad is enqueued before onLoaded, so isReady is already true when the load
            // listener is told.
            preloadedAds.enqueueAd(loadParams.zoneId, appLovinAd)
            loadListener?.onLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(errorCode)
            )
        }
    }

    class PresentListener(adapter: AppLovinInterstitialAdapter) :
        AppLovinAdDisplayListener,
        AppLovinAdClickListener {

        /**
         * Held weakly so the SDK's reference to this listener does not keep the adapter alive;
         * once the adapter is collected, events are dropped.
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
            adapter?.showListener?.onDismissed()
        }
    }

    companion object {
        private val preloadedAds = PreloadedAds()
    }
}
