/*
 * Wraps a loaded waterfall result so a caller can check whether it is ready, show it and release
 * it. Listeners set on this object are copied onto the adapter only when show runs, so they must
 * be assigned before show. Show works on the adapter returned by consume, while readiness,
 * listener clearing and destroy act on the loadable.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class ShowableAd(val waterfallLoaded: WaterfallLoaded) {
    var showListener: AdapterShowListener? = null
    var rewardListener: RewardListener? = null

    val loadResult: InternalLoadResult get() = waterfallLoaded.loadResult

    /**
     * Only an InterstitialAdapter can report ready; any other loadable counts as not ready.
     */
    fun isReady() =
        log { "isReady" }.let {
            (waterfallLoaded.loadable as? InterstitialAdapter)?.isReady() ?: false
        }

    fun show(activity: Activity) {
        log { "show" }
        // The reward listener is set before show so the adapter has it when showing starts; an
        // adapter that is not Showable is never shown.
        with(waterfallLoaded.consume()) {
            (this as? RewardedAdapter)?.let {
                it.rewardListener = this@ShowableAd.rewardListener
            }
            (this as? Showable)?.let {
                it.showListener = this@ShowableAd.showListener
                it.show(activity)
            }
        }
    }

    private fun log(message: () -> String) {
        XMediatorLogger.info(Category("AdShowable")) { message.invoke() }
    }

    fun clearLoadListener() {
        waterfallLoaded.loadable.loadListener = null
    }

    fun clearShowListener() {
        (waterfallLoaded.loadable as? Showable)?.showListener = null
    }

    fun destroy() {
        with(waterfallLoaded.loadable) {
            (this as? RewardedAdapter)?.rewardListener = null
            (this as? Showable)?.showListener = null
            loadListener = null
            destroy()
        }
    }
}
