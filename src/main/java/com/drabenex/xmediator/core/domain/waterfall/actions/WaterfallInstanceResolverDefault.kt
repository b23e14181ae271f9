/*
 * Runs a waterfall's instances in sequence through an AdapterLoader and collects one
 * InternalInstanceResult per instance in priority order. The first fill is returned with its
 * adapter and its index. A volatile flag is reset when each resolve starts and set by stop(), so
 * another caller can end the loop between loads. When live testing is on, only the selected
 * network's instances are tried.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Loads the instances one after another, each within its own timeout, and stops at the first
 * fill. Instances after the winner, or left when stop() is called, are reported as unused.
 */
internal class WaterfallInstanceResolverDefault(
    private val timeProvider: TimeProvider,
    private val adapterLoader: AdapterLoader,
    private val uuid: String,
) : WaterfallInstanceResolver {
    /**
     * Volatile so that a stop() from another thread is seen at the loop's next check. The flag is
     * read only between loads, so a load that is already running is not interrupted.
     */
    @Volatile
    private var stopped = false

    override suspend fun resolve(
        waterfall: Waterfall,
        instances: List<WaterfallAdapterConfiguration>,
        previousResults: WaterfallInstancesResult,
    ): WaterfallInstancesResult {
        // Reset first, so that a stop() from an earlier run does not end this one before it
        // starts.
        stopped = false
        val start = timeProvider.nowInMilliseconds()
        // Filtering happens before the loop, so instances left out for live testing appear in no
        // result, not even as Unused.
        val pending = filterLiveTestingInstances(instances).toMutableList()
        val results = mutableListOf<InternalInstanceResult>()
        // Counts the instances tried so far, so it is the winner's position in the filtered list.
        // For example, two failures followed by a fill give winnerPriorityIndex 2.
        var index = 0
        while (pending.isNotEmpty() && !stopped) {
            val config = pending.removeAt(0)
            when (val result = adapterLoader.load(config)) {
                is Either.Error -> results.add(result.error.toFailureReportV2())
                is Either.Success -> {
                    val success = result.value
                    val successReport = success.toSuccessReportV2()
                    results.add(successReport)
                    // Every instance still pending after the winner is reported as Unused, so
                    // results keep their order: failures, then the success, then the rest.
                    results.addAll(pending.map { InternalInstanceResult.Unused(it.toInstanceInformation()) })
                    XMediatorLogger.info(Category.waterfall) {
                        "(lid:${waterfall.lifecycleId}) ($uuid) ${config.name} filled after ${timeProvider.nowInMilliseconds() - start} ms"
                    }
                    return WaterfallInstancesResult(
                        results = results,
                        successfulResult = successReport,
                        winnerAdapter = config,
                        loadedAdapter = success.adapter,
                        winnerPriorityIndex = index,
                        success = success,
                    )
                }
            }
            index++
        }
        // Reached when every instance failed or stop() cut the loop short. Leftover instances
        // become Unused and no winner is set, so winnerPriorityIndex stays -1.
        results.addAll(pending.map { InternalInstanceResult.Unused(it.toInstanceInformation()) })
        return WaterfallInstancesResult(results)
    }

    override fun stop(): WaterfallInstancesResult {
        stopped = true
        // Returns an empty result. The running resolve() returns its own results once its current
        // load ends.
        return WaterfallInstancesResult(emptyList())
    }

    private suspend fun filterLiveTestingInstances(list: List<WaterfallAdapterConfiguration>): List<WaterfallAdapterConfiguration> {
        // The selected network is fetched only when live testing is on. A null or blank selection
        // leaves the list as it is. Otherwise only instances whose name equals the selection are
        // kept, and none are kept if no name matches.
        val selectedNetwork = if (XMediatorToggles.liveTestingEnabled) DIComponent.getSelectedNetwork.execute() else null
        return if (selectedNetwork.isNullOrBlank()) list else list.filter { it.name == selectedNetwork }
    }
}
