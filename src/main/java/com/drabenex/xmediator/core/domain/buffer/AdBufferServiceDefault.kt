/*
 * Events travel on one unlimited channel, bufferEvents, which is handed to the TaskManager; load
 * jobs come back on a worker channel, and each load's result is sent back as ReceiveResults. A
 * request for a buffered placement is sent as a GetAdBuffer event and waits on that event's job.
 * Every load, buffered or direct, builds its own notifier, bids and waterfall through DIComponent
 * under a fresh short UUID.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.JobWorking
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.utils.logInfo
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.short
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the configured placements loaded ahead of time through a TaskManager. A request for such
 * a placement takes a buffered ad, or waits for a load in progress; any other request, or one
 * that finds nothing buffered or loading, gets its own load.
 */
internal class AdBufferServiceDefault(
    private val dispatchers: CoroutineDispatchers,
    private val context: Context,
) : AdBufferService {
    /**
     * Unlimited capacity means send never suspends; this channel is passed to the TaskManager at
     * start.
     */
    private val bufferEvents = Channel<BufferEvent>(Channel.UNLIMITED)
    /**
     * SupervisorJob keeps a failure in the worker or the seeding coroutine from cancelling the
     * other; both run on the IO dispatcher.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.IO)

    /**
     * Null until start runs; it acts both as the started flag and as the set of placements a
     * request may take from the buffer.
     */
    @Volatile
    private var bufferedPlacements: Set<Placement>? = null

    override fun start(
        isTestEnabled: Boolean,
        isVerboseEnabled: Boolean,
        activityWeakReference: WeakReference<Activity>,
        config: BufferConfiguration,
    ) {
        // Later calls return here and keep the first configuration.
        if (bufferedPlacements != null) return
        // Duplicate placement entries collapse in this set, while each entry's size still adds its
        // own jobs below.
        bufferedPlacements = config.placementsConfigurations.map { it.placement }.toSet()
        val taskManager = TaskManager(RetryService(AppVisibilityState(), dispatchers), bufferEvents, dispatchers)
        val worker = Channel<JobWorking>(Channel.UNLIMITED)
        val (lazy, eager) = config.placementsConfigurations.partition { it.lazy }
        // Each placement is repeated size times, so a lazy entry with size 3 registers three jobs.
        taskManager.setLazyJobs(lazy.flatMap { placement -> List(placement.size) { placement.placement } })
        taskManager.run(worker, config.retry)
        // Loads jobs one at a time in the order the worker channel delivers them, until the
        // channel is closed or the scope is cancelled.
        coroutineScope.launch {
            for (job in worker) {
                // Set before the load begins, so the job is already marked as in progress while it
                // runs.
                job.working = true
                // Buffered loads carry no custom properties, load listener or opportunity tracker,
                // and they use the flags given to start.
                val adBuffer = load(job.placement, activityWeakReference, null, null, null, isTestEnabled, isVerboseEnabled)
                bufferEvents.send(BufferEvent.ReceiveResults(adBuffer))
            }
        }
        // send is a suspend call, so eager jobs go out from a coroutine; a placement with size 2
        // is sent as two ReceiveJob events.
        coroutineScope.launch {
            eager.forEach { placement ->
                repeat(placement.size) { bufferEvents.send(BufferEvent.ReceiveJob(placement.placement)) }
            }
        }
        logInfo { "Buffer started for ${bufferedPlacements?.size} placements" }
    }

    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties?,
        loadListener: LoadListener?,
        adOpportunityTracker: AdOpportunityTracker?,
        test: Boolean,
        verbose: Boolean,
    ): Either<WaterfallFailure, WaterfallLoaded> {
        // Placement equality covers both id and ad type, so the same id with another ad type is
        // not treated as buffered.
        val placement = Placement(placementId, adType)
        // Null before start, so requests made then always take the direct load below.
        if (bufferedPlacements?.contains(placement) == true) {
            val request = BufferEvent.GetAdBuffer(placement, adOpportunityTracker)
            bufferEvents.send(request)
            request.job.join()
            // A null result means nothing was buffered or loading, and the request falls through
            // to a load of its own.
            request.adBufferResult?.let { return it.result }
        }
        val adBuffer = load(placement, activityWeakReference, customProperties, loadListener, adOpportunityTracker, test, verbose)
        // Only the direct path calls the notifier here; the buffered path returns without calling
        // it.
        adBuffer.loadResultNotifier?.notifyIfNeeded()
        return adBuffer.result
    }

    private suspend fun load(
        placement: Placement,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties?,
        loadListener: LoadListener?,
        adOpportunityTracker: AdOpportunityTracker?,
        test: Boolean,
        verbose: Boolean,
    ): AdBuffer {
        // A fresh short id per load ties its notifier, bids and waterfall together in logs and
        // events.
        val uuid = UUID.randomUUID().short()
        val (placementId, adType) = placement
        val notifier = AdBufferLoadResultNotifier(DIComponent.createNotifierService(placementId, adType, uuid))
        adOpportunityTracker?.let { notifier.addAdOpportunityTracker(it) }
        // The cast throws ClassCastException if applicationContext is not an Application.
        val getBids = DIComponent.createFullscreenBids(
            placementId = placementId,
            adType = adType,
            application = context.applicationContext as Application,
            activityWeakReference = activityWeakReference,
            uuid = uuid,
        )
        // Bidding runs on the IO dispatcher, and its result reaches the listener before the
        // waterfall starts.
        val bids = withContext(dispatchers.IO) { getBids() }
        loadListener?.onPrebiddingFinished(bids.toPrebiddingResult())
        val resolveWaterfall = DIComponent.createResolveWaterfall(
            placementId = placementId,
            adType = adType,
            uuid = uuid,
            test = test,
            verbose = verbose,
            activityWeakReference = activityWeakReference,
            loadResultNotifier = notifier,
        )
        // The waterfall receives the bids and the notifier, and the returned AdBuffer keeps that
        // notifier alongside the result.
        return AdBuffer(placement, resolveWaterfall(bids, customProperties), notifier)
    }
}
