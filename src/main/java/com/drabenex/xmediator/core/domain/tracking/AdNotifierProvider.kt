package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

/**
 * Gives each filled load its own notifier. Only a NotifierService can send show-side events, so
 * any other load result notifier yields none.
 */
internal class AdNotifierProvider(
    private val loadResultNotifier: LoadResultNotifier,
    private val timeProvider: TimeProvider,
) {
    fun get(waterfallLoaded: WaterfallLoaded, adOpportunityTracker: AdOpportunityTracker? = null): AdNotifier? =
        (loadResultNotifier as? NotifierService)?.let {
            AdNotifier(it, waterfallLoaded.loadResult, timeProvider, adOpportunityTracker)
        }
}
