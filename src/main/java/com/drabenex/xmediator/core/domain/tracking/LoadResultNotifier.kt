/*
 * Receives each waterfall load result, filled or not.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

fun interface LoadResultNotifier {
    fun onLoadResult(loadResult: InternalLoadResult)
}
