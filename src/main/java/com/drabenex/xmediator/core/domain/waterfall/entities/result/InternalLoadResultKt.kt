/*
 * Maps an internal load result to the public LoadResult and drops ad configuration, latency,
 * notify params and viewability.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.LoadResult

fun InternalLoadResult.toPublic() = LoadResult(
    waterfallId = waterfallId,
    lifecycleId = lifecycleId,
    instances = instances.map { it.toPublic() },
    extras = extras,
)
