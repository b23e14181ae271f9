/*
 * Asks the AdBufferService for a buffered ad for one placement and ad type, passing the fixed
 * placement settings held by the class along with the custom properties, listeners and tracker
 * given on each call. The buffer's waterfall outcome is mapped into a ShowableAd that a caller can
 * show, and failures are returned as they are.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure

import java.lang.ref.WeakReference

/**
 * The Activity is held only weakly, so this object does not keep it alive; test and verbose
 * default to false and are sent with every request.
 */
internal class ResolveShowableAd(
    private val placementId: String,
    private val adType: AdType,
    private val activityWeakReference: WeakReference<Activity>,
    private val test: Boolean = false,
    private val verbose: Boolean = false,
    private val adBufferService: AdBufferService,
) {

    /**
     * Errors pass through unchanged; the loaded waterfall of a success is wrapped to be shown.
     */
    internal suspend operator fun invoke(
        customProperties: CustomProperties?,
        loadListener: LoadListener?,
        adOpportunityTracker: AdOpportunityTracker?
    ): Either<WaterfallFailure, ShowableAd> =
        when (val result = adBufferService.getAdBuffered(
            placementId = placementId,
            adType = adType,
            activityWeakReference = activityWeakReference,
            customProperties = customProperties,
            loadListener = loadListener,
            adOpportunityTracker = adOpportunityTracker,
            test = test,
            verbose = verbose
        )) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(ShowableAd(result.value))
        }
}
