/*
 * Declares how a waterfall's instances become a WaterfallInstancesResult, given earlier results,
 * and how a run in progress is stopped.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall

interface WaterfallInstanceResolver {
    suspend fun resolve(
        waterfall: Waterfall,
        instances: List<WaterfallAdapterConfiguration>,
        previousResults: WaterfallInstancesResult,
    ): WaterfallInstancesResult

    fun stop(): WaterfallInstancesResult
}
