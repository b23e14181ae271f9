package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult

/**
 * What a resolver reports for one waterfall: every instance's outcome in order and, on a fill, the
 * winner with its loaded adapter.
 */
data class WaterfallInstancesResult(
    val results: List<InternalInstanceResult>,
    val successfulResult: InternalInstanceResult.Success? = null,
    val winnerAdapter: WaterfallAdapterConfiguration? = null,
    val loadedAdapter: Loadable? = null,
    val winnerPriorityIndex: Int = -1,
    val success: AdapterLoadResult.Success? = null,
)
