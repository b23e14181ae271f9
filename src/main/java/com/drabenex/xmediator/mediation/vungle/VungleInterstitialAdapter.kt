/*
 * Connects the Vungle SDK's interstitial ad to the mediator's InterstitialAdapter contract. onLoad
 * creates a new InterstitialAd for the configured placement and ad markup, attaches the listener
 * object and starts the load. The SDK then reports through that listener, which forwards each
 * event to the load or show listener held by the base class. onShowed plays the stored ad.
 * onDestroy detaches the listener and drops the ad.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.entities.VungleLoadParams
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference

internal class VungleInterstitialAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val application: Application,
    private val loadParams: VungleLoadParams,
) : InterstitialAdapter() {
    /**
     * Set only by onLoad and cleared by onDestroy. While it is null, play, isReady and cleanup do
     * nothing.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Readiness comes from the SDK's canPlayAd, not from whether onAdLoaded has fired. With no ad
     * it is false.
     */
    override val isReady: Boolean
        get() = interstitialAd?.canPlayAd() ?: false

    /**
     * The same listener instance is attached to every ad this adapter creates. Each callback uses
     * a null-safe call, so an event that arrives while the base class has no listener is only
     * logged.
     */
    private val interstitialListener = object : InterstitialAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Interstitial.OnAdLoaded: ${baseAd.placementId}" }
            loadListener?.onLoaded(baseAd.creativeId)
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.info(Category.vungle) { "Interstitial.LoadOnError: Code ${adError.code}, ${adError.loggableReason?.name} - ${adError.errorMessage}" }
            // A missing reason gives a null reason name here rather than an error.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(adError.code, adError.loggableReason?.name, adError.errorMessage)
            )
        }

        override fun onAdStart(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnAdStart: ${baseAd.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.error(Category.vungle) { "Interstitial.ShowOnError: Code ${adError.code}, ${adError.loggableReason?.name} - ${adError.errorMessage}" }
            // Unlike a load failure, this error carries no message text.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(adError.code, adError.loggableReason?.name)
            )
        }

        override fun onAdImpression(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Interstitial.OnAdImpression: ${baseAd.placementId}" }
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnAdClicked: ${baseAd.placementId}" }
            showListener?.onClicked()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnAdEnd: ${baseAd.placementId}" }
            showListener?.onDismissed()
        }

        // This event is only logged and is not forwarded to any listener.
        override fun onAdLeftApplication(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnAdLeftApplication: ${baseAd.placementId}" }
        }
    }

    override fun onLoad() {
        interstitialAd = InterstitialAd(provideContext(), loadParams.placementId).apply {
            adListener = interstitialListener
            load(adMarkup = loadParams.adMarkup)
        }
    }

    override fun onShowed(activity: Activity) {
        // The activity argument is not used: playback runs in the context chosen in onLoad. A call
        // before onLoad does nothing.
        interstitialAd?.play()
    }

    override fun onDestroy() {
        // Clearing the listener before dropping the reference stops late SDK callbacks for this ad
        // from reaching the mediator's listeners.
        interstitialAd?.adListener = null
        interstitialAd = null
    }

    // Falls back to the application when the activity is gone.
    private fun provideContext(): Context {
        // When this flag is set, the application is used even if the activity is still alive.
        return if (loadParams.useApplicationContextForFullscreen) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial: using application context" }
            application
        } else {
            activityWeakReference.get() ?: application
        }
    }
}
