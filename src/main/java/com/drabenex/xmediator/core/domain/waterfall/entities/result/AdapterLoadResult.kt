/*
 * Represents the outcome of loading one waterfall instance: a success with its adapter and
 * creative id, or a failure with its load error. Each outcome converts itself into the
 * InternalInstanceResult report form.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import kotlin.time.Duration.Companion.milliseconds

sealed class AdapterLoadResult {
    abstract val latency: Duration
    abstract val config: WaterfallAdapterConfiguration

    data class Success(
        override val latency: Duration,
        val adapter: Loadable,
        val creativeId: String,
        override val config: WaterfallAdapterConfiguration,
    ) : AdapterLoadResult() {
        /**
         * Converts the domain latency to kotlin.time through its millisecond count, and reports an
         * empty creative id as null.
         */
        fun toSuccessReportV2() = InternalInstanceResult.Success(
            config.toInstanceInformation(),
            latency.inMilliseconds().milliseconds,
            creativeId.takeIf { it.isNotEmpty() },
        )
    }

    data class Failure(
        override val latency: Duration,
        val adapterLoadError: AdapterLoadError,
        override val config: WaterfallAdapterConfiguration,
    ) : AdapterLoadResult() {
        /**
         * Maps the load error to the InstanceError that the report carries, keeping the same
         * instance information and latency conversion as a success.
         */
        fun toFailureReportV2() = InternalInstanceResult.Failure(
            config.toInstanceInformation(),
            latency.inMilliseconds().milliseconds,
            adapterLoadError.toInstanceError(),
        )
    }
}
