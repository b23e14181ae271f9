package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

/**
 * Notifies the show-side events of one loaded ad. Times to show are measured from onLoad to
 * onShow, and the time to close from onShow to the close; a missing mark counts as 0.
 */
internal class AdNotifier(
    private val notifierService: NotifierService,
    private val loadResult: InternalLoadResult,
    private val timeProvider: TimeProvider,
    private val adOpportunityTracker: AdOpportunityTracker?,
) {
    private var loadTime: Long? = null
    private var showTime: Long? = null

    fun onLoad() {
        loadTime = timeProvider.nowInMilliseconds()
    }

    fun onShow() {
        showTime = timeProvider.nowInMilliseconds()
    }

    private val timeToShow: Long
        get() = loadTime?.let { load -> showTime?.let { it - load } } ?: 0L

    fun notifyImpression() =
        notifierService.onImpression(loadResult, timeToShow, adOpportunityTracker?.generateReport())

    fun notifyImpressionError(showError: ShowError) =
        notifierService.onImpressionError(loadResult, timeToShow, showError, adOpportunityTracker?.generateReport())

    fun notifyClick() = notifierService.onClick(loadResult, timeToShow)

    fun notifyEarnedReward() = notifierService.onEarnedReward(loadResult, timeToShow)

    fun notifyClose() = notifierService.onClosed(
        loadResult,
        timeToShow,
        timeToClose = showTime?.let { timeProvider.nowInMilliseconds() - it } ?: 0L
    )
}
