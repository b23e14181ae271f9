/*
 * Runs one load of a placement from end to end, and is where request stats, load-result
 * notification and success stats meet. invoke builds the request from the bids, fetches the
 * waterfall and resolves instances in up to two phases. It then notifies the load result before
 * choosing between NoFill and WaterfallLoaded. The injected resolver is reused across calls unless
 * a resolver factory is given.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.tracking.LoadResultNotifier
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallType
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One load of a placement: asks the back end for a waterfall with the bids, loads its instances
 * and reports the load result. Fast impression instances, when the waterfall has them, are tried
 * before the regular ones; a fast fill carries no usable price, so the winner's price is handed to
 * the NotifiedEcpmService once the fill has been delivered.
 */
internal class ResolveWaterfall(
    private val placementId: String,
    private val waterfallRequestFactory: WaterfallRequestFactory,
    private val waterfallRepository: WaterfallRepository,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    private val instanceId: String,
    private val loadResultNotifier: LoadResultNotifier,
    private val populateExtras: Boolean,
    private val adType: AdType,
    private val waterfallInstanceResolver: WaterfallInstanceResolver,
    private val notifiedEcpmService: NotifiedEcpmService,
    private val instanceResolverFactory: WaterfallInstanceResolverFactory? = null,
) : ResolveWaterfallInterface {

    /**
     * Returns RequestError when the waterfall cannot be fetched, NoFill when no instance loaded,
     * and WaterfallLoaded with the loaded adapter otherwise.
     */
    override suspend fun invoke(bids: BidResults, customProperties: CustomProperties?): Either<WaterfallFailure, WaterfallLoaded> {
        // One start mark serves both the round-trip latency and the total load latency, so both
        // include building the request.
        val start = timeProvider.nowInMilliseconds()
        // The request is counted before it is made, so failed requests are counted too.
        statsRepository.incrementRequestCount(placementId)
        val request = waterfallRequestFactory.create(bids, customProperties)
        // On a request error the method returns at once: no round-trip latency is recorded and no
        // load result is notified.
        val waterfall = when (val result = waterfallRepository.find(request)) {
            is Either.Error -> {
                log { "Waterfall request failed: ${result.error.message}" }
                return error(WaterfallFailure.RequestError(result.error))
            }
            is Either.Success -> result.value
        }
        statsRepository.addRequestRoundTripLatency(timeProvider.nowInMilliseconds() - start)
        log { "(lid:${waterfall.lifecycleId}) Waterfall ${waterfall.waterfallId} with ${waterfall.instances.size} instances" }

        // With a factory, each load gets a fresh resolver; without one, the injected resolver is
        // shared by every load.
        val resolver = instanceResolverFactory?.createInstanceResolver() ?: waterfallInstanceResolver
        // A null fast list counts as empty, which skips the fast phase.
        val fastInstances = waterfall.fastImpressionInstances.orEmpty()
        val fastResult = if (fastInstances.isNotEmpty()) resolve(resolver, waterfall, fastInstances) else null
        val type = if (fastResult?.success != null) WaterfallType.FAST else WaterfallType.DEFAULT
        // A fast success is used as it is and no regular instance is tried. Otherwise the regular
        // results follow the fast ones: two fast failures and three regular attempts give five
        // results, fast ones first.
        val result = fastResult?.takeIf { it.success != null }
            ?: resolve(resolver, waterfall, waterfall.instances).let { regular ->
                regular.copy(results = fastResult?.results.orEmpty() + regular.results)
            }

        // The latency covers the whole load, both phases included; extras carry the waterfall type
        // only when populateExtras is set.
        val loadResult = InternalLoadResult(
            waterfallId = waterfall.waterfallId,
            lifecycleId = waterfall.lifecycleId,
            instances = result.results,
            adConfiguration = AdConfiguration(autoRefresh = waterfall.autorefreshTime),
            latency = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - start),
            notifyParams = waterfall.notifyParams,
            viewabilityConfiguration = waterfall.viewabilityConfiguration,
            extras = if (populateExtras) mapOf(WATERFALL_TYPE to type.name) else emptyMap(),
        )
        // The result is notified before the fill check, so no-fill loads are reported as well.
        loadResultNotifier.onLoadResult(loadResult)

        val winner = result.winnerAdapter
        val loadable = result.loadedAdapter
        // A missing winner configuration and a missing loaded adapter both count as no fill;
        // NoFill carries the result that was already notified.
        if (winner == null || loadable == null) {
            log { "(lid:${waterfall.lifecycleId}) No fill" }
            return error(WaterfallFailure.NoFill(loadResult))
        }
        addStats(winner, loadResult)
        if (type == WaterfallType.FAST) {
            // The update is launched on its own scope on the main dispatcher, so invoke returns
            // without waiting, and cancelling the caller does not cancel the update.
            CoroutineScope(coroutineDispatchers.main).launch {
                notifiedEcpmService.notifiedUpdate(placementId, winner.ecpm)
            }
        }
        return success(WaterfallLoaded(loadable, loadResult))
    }

    /**
     * Cancellation is rethrown after the resolver is stopped, so the caller still sees it; other
     * exceptions pass through without a stop.
     */
    private suspend fun resolve(
        resolver: WaterfallInstanceResolver,
        waterfall: Waterfall,
        instances: List<WaterfallAdapterConfiguration>,
    ): WaterfallInstancesResult = try {
        // Each phase starts from an empty result, which is why invoke merges the fast results
        // itself.
        resolver.resolve(waterfall, instances, WaterfallInstancesResult(emptyList()))
    } catch (e: CancellationException) {
        resolver.stop()
        throw e
    }

    /**
     * The ecpm goes to session stats; the waterfall result, with its latency in milliseconds, goes
     * to the local store only if one exists.
     */
    private suspend fun addStats(winner: WaterfallAdapterConfiguration, loadResult: InternalLoadResult) {
        statsRepository.addSuccessEcpm(placementId, winner.ecpm)
        statsRepository.addWaterfallResult(
            StatsWaterfallResult(
                placementId = placementId,
                adType = adType.name,
                network = winner.name,
                ecpm = winner.ecpm,
                latency = loadResult.latency.inMilliseconds(),
            )
        )
    }

    /**
     * Every line is prefixed with the instance id, the ad type's long name and the placement id.
     */
    private fun log(message: () -> String) {
        XMediatorLogger.info(Category.waterfall) { "($instanceId) ${adType.longName} $placementId ${message()}" }
    }

    private companion object {
        /**
         * Extras key whose value is FAST or DEFAULT.
         */
        const val WATERFALL_TYPE = "waterfall_type"
    }
}
