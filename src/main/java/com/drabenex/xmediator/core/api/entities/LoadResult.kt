package com.drabenex.xmediator.core.api.entities

/**
 * What a load did: the waterfall it ran and the outcome of each instance, in order.
 */
data class LoadResult(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: List<InstanceResult>,
    val extras: Map<String, Any> = emptyMap(),
) {
    fun successResultOrNull(): InstanceResult.Success? =
        instances.firstOrNull { it is InstanceResult.Success } as InstanceResult.Success?
}
