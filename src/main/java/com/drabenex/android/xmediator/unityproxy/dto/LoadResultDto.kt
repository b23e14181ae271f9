/*
 * A load result for Unity, with the instance results as an array of DTOs.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.LoadResult

class LoadResultDto(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: Array<InstanceDto>,
    val extras: Map<String, Any>,
) {
    companion object {
        internal fun from(loadResult: LoadResult) = LoadResultDto(
            waterfallId = loadResult.waterfallId,
            lifecycleId = loadResult.lifecycleId,
            instances = loadResult.toInstancesDtoArray(),
            extras = loadResult.extras,
        )
    }
}
