package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

/**
 * A filled waterfall: the loaded adapter of the winning instance and the load result.
 */
data class WaterfallLoaded(
    val loadable: Loadable,
    val loadResult: InternalLoadResult,
) {
    /**
     * Hands the adapter over for showing.
     */
    fun consume(): Loadable = loadable
}
