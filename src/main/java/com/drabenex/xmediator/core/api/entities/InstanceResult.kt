/*
 * The three possible outcomes of one waterfall instance in a load.
 */
package com.drabenex.xmediator.core.api.entities

import kotlin.time.Duration

sealed class InstanceResult {
    abstract val information: InstanceInformation

    /**
     * A filled instance, holding its latency and the creative id when the network provides one.
     */
    data class Success(
        override val information: InstanceInformation,
        val latencyInMillis: Duration,
        val creativeId: String?,
    ) : InstanceResult()

    data class Failure(
        override val information: InstanceInformation,
        val latencyInMillis: Duration,
        val error: InstanceError,
    ) : InstanceResult()

    /**
     * Never tried, because an earlier instance filled or the load was stopped.
     */
    data class Unused(override val information: InstanceInformation) : InstanceResult()
}
