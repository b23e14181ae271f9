/*
 * Records each waterfall instance's outcome as success, failure or unused, all sharing the
 * instance information. Each outcome maps one to one onto the public InstanceResult types.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.api.entities.InstanceResult
import kotlin.time.Duration

sealed class InternalInstanceResult {
    abstract val information: InstanceInformation

    data class Success(
        override val information: InstanceInformation,
        val latency: Duration,
        val creativeId: String?,
    ) : InternalInstanceResult()

    data class Failure(
        override val information: InstanceInformation,
        val latency: Duration,
        val error: InstanceError,
    ) : InternalInstanceResult()

    /**
     * Has no latency. In the resolver it marks instances that were left untried after a fill or a
     * stop.
     */
    data class Unused(
        override val information: InstanceInformation,
    ) : InternalInstanceResult()

    fun toPublic(): InstanceResult = when (this) {
        is Success -> InstanceResult.Success(information, latency, creativeId)
        is Failure -> InstanceResult.Failure(information, latency, error)
        is Unused -> InstanceResult.Unused(information)
    }
}
