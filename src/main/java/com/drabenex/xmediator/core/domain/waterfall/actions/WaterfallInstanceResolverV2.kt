/*
 * Runs a waterfall of adapter instances one at a time until one loads, the list runs out or stop
 * is called, and hands the outcome to the suspended resolve caller. resolve filters the instances,
 * builds a WaterfallResolverHelper holding the queue, current instance, loader jobs and results,
 * then launches loadNext. Each adapter load reports back through the listener callbacks, which
 * either record a failure and start the next instance or record a success and finish. The finished
 * flag, checked under lock, stops later callbacks and stop from acting once there is an outcome;
 * returnResult then cancels leftover loader jobs and resumes the continuation.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class WaterfallInstanceResolverV2(
    private val timeProvider: TimeProvider,
    private val uuid: String,
    private val adapterLoaderFactory: AdapterLoaderFactory
) : WaterfallInstanceResolver, AdapterResultListener {
    private var lifecycleId: String = ""
    private val lock = Any()
    /**
     * A success in here lets loadNext reuse that winner instead of loading the same instance
     * again.
     */
    private var previousResults: WaterfallInstancesResult? = null
    private lateinit var waterfallData: WaterfallResolverHelper
    /**
     * Set once the waterfall has an outcome; stop and the listener callbacks check it under lock,
     * so results arriving afterwards are dropped.
     */
    private var finished = false
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Resumed only through returnResult, which hands the result to the suspended resolve call.
     */
    private lateinit var continuation: SafeContinuation<WaterfallInstancesResult>

    override suspend fun resolve(
        waterfall: Waterfall,
        instances: List<WaterfallAdapterConfiguration>,
        previousResults: WaterfallInstancesResult
    ): WaterfallInstancesResult {
        // Shares the caller's Job, so cancelling the resolve caller also cancels every load
        // launched from this scope.
        coroutineScope = CoroutineScope(coroutineContext)
        val filteredInstances = filterLiveTestingInstances(instances)
        lifecycleId = waterfall.lifecycleId
        createWaterfallData(waterfall, filteredInstances)
        this.previousResults = previousResults
        return wrapCallback(coroutineContext) {
            continuation = it
            // With nothing to load, for example when live testing filtered every instance out, the
            // result is returned at once and nothing is launched.
            if (waterfallData.instances.isEmpty()) {
                finished = true
                returnResult()
            } else {
                coroutineScope.launch {
                    loadNext()
                }
            }
        }
    }

    private fun terminateLoaders() {
        waterfallData.loaders.forEach {
            it.value.cancel()
        }
        waterfallData.loaders.clear()
    }

    /**
     * Callers reach this only while instances is non-empty; resolve, onFailure and onTimeout check
     * first, since removeFirst throws on an empty list.
     */
    private suspend fun loadNext() {
        waterfallData.currentInstance.set(
            CurrentInstance(
                configuration = waterfallData.instances.removeFirst(),
                startTime = timeProvider.nowInMilliseconds()
            )
        )

        waterfallData.currentInstance.get()?.let {
            // Example: instances [A, B, C] with a cached winner B; after A fails, B is popped here
            // and handed straight to onSuccess without a new load.
            previousResults?.success?.let { cachedWinner ->
                if (it.configuration.id == cachedWinner.config.id) {
                    onSuccess(cachedWinner)
                    return
                }
            }
            loadInstance(it.configuration)
        }
    }

    /**
     * Suspends until the load job ends; the outcome arrives through the listener callbacks, not
     * through a return value.
     */
    private suspend fun loadInstance(waterfallAdapterConfiguration: WaterfallAdapterConfiguration) {
        val adapterLoader = adapterLoaderFactory.createAdapterLoader()
        val job = coroutineScope.launch {
            adapterLoader.loadWithListener(waterfallAdapterConfiguration, this@WaterfallInstanceResolverV2)
        }
        // Destroy the adapter when its load job gets cancelled
        job.invokeOnCompletion {
            // Only a cancelled load destroys its adapter. A load that completes normally keeps its
            // adapter. The destroy also runs when the cancellation came from the shared scope.
            if (it is CancellationException) {
                // NonCancellable becomes the new coroutine's job, so the destroy still starts even
                // when the shared scope is already cancelled.
                coroutineScope.launch(NonCancellable) {
                    adapterLoader.destroy()
                }
            }
        }
        // Keyed by instance id so that terminateLoaders can cancel this job later.
        waterfallData.loaders[waterfallAdapterConfiguration.id] = job
        job.join()
    }

    private fun createWaterfallData(
        waterfall: Waterfall,
        instances: List<WaterfallAdapterConfiguration>
    ) {
        waterfallData = WaterfallResolverHelper(
            waterfall = waterfall,
            instances = instances.toMutableList()
        )
    }

    /**
     * The real result goes to the suspended resolve caller through returnResult; the caller of
     * stop always receives an empty result.
     */
    override fun stop(): WaterfallInstancesResult {
        if (::waterfallData.isInitialized.not()) {
            return WaterfallInstancesResult(emptyList())
        }
        synchronized(lock) {
            if (finished) return WaterfallInstancesResult(emptyList())
            finished = true
        }
        stopCurrentInstance()
        returnResult()
        return WaterfallInstancesResult(emptyList())
    }

    private fun stopCurrentInstance() {
        with(waterfallData) {
            currentInstance.get()?.let {
                // An instance still loading when stopped is recorded as Unused rather than as a
                // failure.
                results.add(InternalInstanceResult.Unused(it.configuration.toInstanceInformation()))
            }
            currentInstance.set(null)
        }
    }

    /**
     * Example: with live testing on and the selected network named X, instances named [X, Y, X]
     * shrink to the two named X; a null or blank selection keeps the list unchanged.
     */
    private suspend fun filterLiveTestingInstances(list: List<WaterfallAdapterConfiguration>): List<WaterfallAdapterConfiguration> {
        val selectedNetwork = if (XMediatorToggles.liveTestingEnabled) {
            DIComponent.getSelectedNetwork.execute()
        } else {
            null
        }
        return if (selectedNetwork.isNullOrBlank()) {
            list
        } else {
            list.filter { it.name == selectedNetwork }
        }
    }

    private fun returnResult() {
        // Cancelling before resuming makes each leftover load's invokeOnCompletion destroy its
        // adapter.
        terminateLoaders()
        continuation.resume(waterfallData.toWaterfallInstancesResult())
    }

    private fun loadNextOnFailure() {
        // Runs in a new coroutine so the callback, which holds lock, returns without waiting for
        // the next load to finish.
        coroutineScope.launch {
            loadNext()
        }
    }

    override fun onSuccess(success: AdapterLoadResult.Success) {
        XMediatorLogger.info(Category.waterfall) { "(lid:($lifecycleId) ($uuid) ${success.config.name} instance success after ${success.latency} ms. CPM: ${success.config.ecpm}" }
        XMediatorLogger.debug(Category.waterfall) { "(lid:($lifecycleId) ($uuid) ${success.config.name} creativeId: ${success.creativeId}" }
        // Only the flag is guarded; the work below runs outside the lock because just one caller
        // can get past this check.
        synchronized(lock) {
            if (finished) return
            finished = true
        }
        val endTime = timeProvider.nowInMilliseconds()
        waterfallData.addSuccessResult(
            success = success,
            nowInMillis = endTime
        )
        // Runs before returnResult, whose terminateLoaders cancels every job still in loaders.
        waterfallData.removeLoader(success.config)
        returnResult()
    }

    override fun onFailure(failure: AdapterLoadResult.Failure) {
        XMediatorLogger.debug(Category.waterfall) {
            "(lid:($lifecycleId) ($uuid) ${failure.config.name} instance failed after ${failure.latency} ms: ${failure.adapterLoadError}"
        }
        synchronized(lock) {
            if (finished) return
            val currentInstanceId = waterfallData.currentInstance.get()?.configuration?.id
            // A late failure from an earlier instance, for example A failing after a timeout moved
            // on to B, is ignored here.
            if (currentInstanceId != failure.config.id) return
            waterfallData.addFailureResult(failure)
            waterfallData.removeLoader(failure.config)
            if (waterfallData.instances.isEmpty()) {
                // last one
                finished = true
                returnResult()
            } else {
                loadNextOnFailure()
            }
        }
    }

    override fun onTimeout(failure: AdapterLoadResult.Failure) {
        // Unlike onFailure, there is no current-instance check and no removeLoader call, so the
        // timed-out job stays in loaders until returnResult cancels it.
        synchronized(lock) {
            if (finished) return
            waterfallData.addFailureResult(failure)
            if (waterfallData.instances.isEmpty()) {
                finished = true
                returnResult()
            } else {
                loadNextOnFailure()
            }
        }
    }
}
