/*
 * Collects per-instance outcomes for one waterfall run and turns them into a
 * WaterfallInstancesResult. Callers record outcomes through addSuccessResult and addFailureResult,
 * which append to results, while loaders maps instance ids to their Jobs and removeLoader drops an
 * entry by id. The last recorded success is kept separately and supplies the winner fields of the
 * final result. toWaterfallInstancesResult belongs after recording, since it appends every
 * configuration still in instances as Unused before copying results.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import okhttp3.internal.toImmutableList

/**
 * Helper class that holds all the state of a single waterfall resolver.
 */
internal class WaterfallResolverHelper(
    val waterfall: Waterfall,
    val instances: MutableList<WaterfallAdapterConfiguration>,
) {
    /**
     * Null until addSuccessResult runs; while null, every winner field of the built result is
     * null.
     */
    private var instanceSuccess: AdapterLoadResult.Success? = null
    val results = mutableListOf<InternalInstanceResult>()
    val loaders = mutableMapOf<String, Job>()
    var currentInstance = AtomicReference<CurrentInstance?>(null)

    fun toWaterfallInstancesResult(): WaterfallInstancesResult {
        fillResultsWithUnusedInstances()
        return WaterfallInstancesResult(
            results = results.toImmutableList(),
            successfulResult = instanceSuccess?.toSuccessReportV2(),
            winnerAdapter = instanceSuccess?.config,
            loadedAdapter = instanceSuccess?.adapter,
            winnerPriorityIndex = -1,
            success = instanceSuccess,
        )
    }

    private fun fillResultsWithUnusedInstances() {
        results.addAll(instances.map { instance -> InternalInstanceResult.Unused(instance.toInstanceInformation()) })
    }

    fun addSuccessResult(success: AdapterLoadResult.Success, nowInMillis: Long) {
        this.instanceSuccess = success
        addSuccessInstance(success, nowInMillis)
    }

    private fun addSuccessInstance(success: AdapterLoadResult.Success, nowInMillis: Long) {
        for (i in 0 until results.size) {
            val result = results[i]
            // If the winner's id already has a Failure entry, that entry becomes a Success keeping
            // its latency, and any instance then in progress is recorded as Skipped.
            if (result.information.id == success.config.id && result is InternalInstanceResult.Failure) {
                results[i] =
                    InternalInstanceResult.Success(success.config.toInstanceInformation(), result.latency, success.creativeId)
                // The skipped latency is now minus start time, so a start of 1000 and now of 1450
                // give 450 ms.
                currentInstance.get()?.let {
                    results.add(
                        InternalInstanceResult.Failure(
                            it.configuration.toInstanceInformation(),
                            (nowInMillis - it.startTime).toDuration(DurationUnit.MILLISECONDS),
                            InstanceError.Skipped("previous_instance_loaded"),
                        ))
                    currentInstance.set(null)
                }
                return
            }
        }

        // With no earlier Failure for this id, the success is appended as its own entry.
        results.add(success.toSuccessReportV2())
    }

    fun addFailureResult(failure: AdapterLoadResult.Failure) {
        results.add(failure.toFailureReportV2())
    }

    fun removeLoader(config: WaterfallAdapterConfiguration) {
        loaders.remove(config.id)
    }
}
