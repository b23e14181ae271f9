/*
 * Declares the buffer's entry points: start configures it from a BufferConfiguration, then
 * getAdBuffered is called for each fullscreen request.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import java.lang.ref.WeakReference

/**
 * Hands out fullscreen ads: from the buffer for the placements it keeps loaded, otherwise from a
 * load made for the request.
 */
internal interface AdBufferService {
    /**
     * Sets up buffering with the test and verbose flags and the activity reference that buffered
     * loads use.
     */
    fun start(
        isTestEnabled: Boolean,
        isVerboseEnabled: Boolean,
        activityWeakReference: WeakReference<Activity>,
        config: BufferConfiguration,
    )

    /**
     * Suspends until a loaded waterfall or a failure is ready for this placement id and ad type;
     * the listener and tracker belong to this request.
     */
    suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties?,
        loadListener: LoadListener?,
        adOpportunityTracker: AdOpportunityTracker?,
        test: Boolean,
        verbose: Boolean,
    ): Either<WaterfallFailure, WaterfallLoaded>
}
