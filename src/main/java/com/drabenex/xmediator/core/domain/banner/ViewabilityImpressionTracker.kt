/*
 * Runs one coroutine per tracking session that polls a Viewable and reports through onResult.
 * startTracking replaces any session still running, and finishTracking cancels it. onResult runs
 * in the coroutine context given at construction.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Samples the banner's visibility every interval. The impression fires once the banner has been
 * visible for configuration.time without a break; a banner obstructed for longer than
 * viewErrorThreshold reports one error and keeps being tracked.
 */
internal class ViewabilityImpressionTracker(
    private val coroutineContext: CoroutineContext,
    private val uuid: String,
) : ImpressionTracker {
    /**
     * The running sampling session; null before the first start and after finishTracking.
     */
    private var job: Job? = null

    override fun startTracking(
        viewable: Viewable,
        configuration: ViewabilityConfiguration,
        onResult: (ImpressionResult) -> Unit,
    ) {
        // Cancelling first stops an earlier loop from running alongside this one and reporting
        // success a second time.
        job?.cancel()
        job = CoroutineScope(coroutineContext).launch {
            var visibleTime = 0L
            var obstructedTime = 0L
            var errorReported = false
            // With time 1000 and interval 250, four Visible samples in a row end the loop; one
            // Hidden or Obstructed sample starts the count over.
            while (visibleTime < configuration.time) {
                // The first sample is taken only after one interval, so no result can arrive
                // sooner.
                delay(configuration.interval)
                when (viewable.visibilityFor(configuration.minVisibleArea)) {
                    BannerVisibility.Visible -> visibleTime += configuration.interval
                    BannerVisibility.Hidden -> visibleTime = 0
                    BannerVisibility.Obstructed -> {
                        visibleTime = 0
                        obstructedTime += configuration.interval
                        // obstructedTime is not reset by Visible or Hidden samples, so it adds up
                        // over the whole session; errorReported allows one error per session.
                        if (!errorReported && obstructedTime >= configuration.viewErrorThreshold) {
                            errorReported = true
                            val obstructing = (viewable as? BannerView)?.obstructingViewInfo?.className
                            onResult(ImpressionResult.Error(OBSTRUCTED, obstructing))
                        }
                    }
                }
            }
            XMediatorLogger.debug(Category.Banner) { "($uuid) Banner viewable for ${configuration.time} ms" }
            onResult(ImpressionResult.Success)
        }
    }

    override fun finishTracking() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val OBSTRUCTED = 1
    }
}
