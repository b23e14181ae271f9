/*
 * Keeps one fullscreen ad per placement continuously loaded and tracks its eCPM. load destroys any
 * current wrapper and creates a new one with this object as its listener. Load failures go through
 * the retry policy, while a dismissal or a failed show starts a new load at once. A successful
 * load resets the retry. After a fast-waterfall load, eCPM stays 0 until the shared service
 * delivers one value, and then the subscription is dropped.
 */
package com.weldedor.android.xmediator.core.fullscreen

import android.app.Activity

import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService

class AutoLoadingFullscreen<T>(
    private val fullscreenWrapperFactory: FullscreenWrapperFactory<T>,
    private val placementId: String,
    private val retry: RetryLoad,
    private val notifiedEcpmService: NotifiedEcpmService,
) : AutoLoadingFullscreenListener {

    private var ad: FullscreenWrapper<T>? = null
    /**
     * This is 0 while loading, after a fast-waterfall load until a value is notified, or when the
     * result carries no eCPM; FullscreenAds compares it to choose which ad to show.
     */
    var ecpm: Float = 0f
        private set

    fun isReady(): Boolean = ad?.isReady() ?: false

    fun load() {
        log("started loading")
        // Releases the replaced wrapper before a new one takes its place.
        ad?.destroy()
        ecpm = 0f
        // If the factory returns null, ad becomes null, isReady reports false and show does
        // nothing.
        this.ad = fullscreenWrapperFactory.create(placementId, this)?.apply { load() }
    }

    fun show(activity: Activity) {
        this.ad?.show(activity)
    }

    override fun onFailedToLoad() {
        log("failed to load")
        // The retry policy decides when the block runs; the block then starts a full new load.
        retry {
            logDebug("will retry")
            load()
        }
    }

    override fun onLoaded(loadResult: LoadResult) {
        log("loaded. lid: ${loadResult.lifecycleId}, wid: ${loadResult.waterfallId}")
        // Compares the extras entry with the enum's name; a missing key or any other value goes to
        // the else branch.
        val isOnFastState = (loadResult.extras["waterfall_type"] == WaterfallType.FAST.name)
        if (isOnFastState) {
            log("fast instance loaded")
            ecpm = 0f
            notifiedEcpmService.subscribe(placementId, ::updateEcpm)
        } else {
            ecpm = loadResult.successResultOrNull()
                ?.information
                ?.ecpm
                ?: 0f
        }
        // Any load success, fast or not, restarts the retry policy from its initial state.
        retry.reset()
    }

    private fun updateEcpm(value: Float) {
        ecpm = value
        logDebug("update ecpm")
        // Takes one value only: the callback is removed after the first update, so later updates
        // for this placement are ignored until another fast load subscribes.
        notifiedEcpmService.unsubscribe(placementId)
    }

    override fun onDismissed() {
        log("ad was dismissed")
        load()
    }

    override fun onFailedToShow() {
        log("failed to show")
        load()
    }

    private fun log(message: String) {
        XMediatorLogger.info(
            Category.autoloadingAd,
        ) { "$placementId $message" }
    }

    private fun logDebug(message: String) {
        XMediatorLogger.debug(
            Category.autoloadingAd,
        ) { "$placementId $message" }
    }
}
