package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.core.Duration

/**
 * What one load did: the waterfall it ran, the outcome of every instance in order and how long it
 * all took.
 */
data class InternalLoadResult(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: List<InternalInstanceResult>,
    val adConfiguration: AdConfiguration,
    val latency: Duration,
    val notifyParams: Map<String, Any>? = null,
    val viewabilityConfiguration: ViewabilityConfiguration? = null,
    val extras: Map<String, Any> = emptyMap(),
) {
    val isSuccessful: Boolean get() = successResultOrNull() != null

    fun successResultOrNull(): InternalInstanceResult.Success? =
        instances.firstOrNull { it is InternalInstanceResult.Success } as InternalInstanceResult.Success?
}
