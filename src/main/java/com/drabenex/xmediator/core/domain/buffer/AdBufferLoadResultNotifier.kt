/*
 * Delays a load result until notifyIfNeeded is called, then forwards it to the NotifierService
 * together with the tracker's report. Whichever of onLoadResult and notifyIfNeeded comes second
 * triggers the notification.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.tracking.LoadResultNotifier
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

class AdBufferLoadResultNotifier internal constructor(private val notifierService: NotifierService) : LoadResultNotifier {

    /**
     * Set once notifyIfNeeded runs with no result stored. After that, each arriving result is sent
     * immediately.
     */
    private var shouldNotifyOnArrival: Boolean = false

    /**
     * Only the latest unsent result is kept, so a second onLoadResult before notifyIfNeeded
     * overwrites the first.
     */
    private var result: InternalLoadResult? = null

    private var tracker: AdOpportunityTracker? = null

    internal fun addAdOpportunityTracker(adOpportunityTracker: AdOpportunityTracker) {
        tracker = adOpportunityTracker
    }

    override fun onLoadResult(loadResult: InternalLoadResult) {
        if (shouldNotifyOnArrival) {
            notify(loadResult)
        } else {
            result = loadResult
        }
    }

    private fun notify(loadResult: InternalLoadResult) =
        notifierService.onLoadResult(loadResult, tracker?.generateReport())

    fun notifyIfNeeded() {
        result?.let { notify(it) } ?: run {
            shouldNotifyOnArrival = true
        }
    }
}
