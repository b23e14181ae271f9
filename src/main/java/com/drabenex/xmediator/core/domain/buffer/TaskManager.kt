/*
 * Runs one coroutine that takes buffer events one at a time and keeps, per placement, a queue of
 * loaded ad buffers and a queue of in-flight load jobs. A ReceiveJob event records a JobWorking
 * and passes it to the worker channel. A ReceiveResults event pairs the result with the oldest job
 * for that placement, then stores it, retries it or hands it to a waiting caller. A GetAdBuffer
 * event takes a stored buffer and queues a refill, or waits on a running job, or starts any lazy
 * loads and cancels.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.JobWorking
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.entities.Retry
import com.drabenex.xmediator.core.domain.buffer.utils.logDebug
import com.drabenex.xmediator.core.domain.buffer.utils.logInfo
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlin.math.pow

internal class TaskManager(
    private val retryService: RetryService,
    private val bufferEvents: Channel<BufferEvent>,
    dispatchers: CoroutineDispatchers
) {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the whole scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.IO)
    internal val adsBuffers: MutableMap<Placement, MutableList<AdBuffer>> = mutableMapOf()
    private val retriesByPlacement: MutableMap<Placement, Int> = mutableMapOf()
    internal val requested: MutableMap<Placement, MutableList<JobWorking>> = mutableMapOf()
    /**
     * These placements are loaded only when a GetAdBuffer finds neither a buffer nor a running job
     * for them.
     */
    private var lazyLoadsPlacements = mutableListOf<Placement>()

    /**
     * Appends without removing duplicates, and each copy later produces its own ReceiveJob.
     */
    internal fun setLazyJobs(lazyLoadsPlacements: List<Placement>) {
        this.lazyLoadsPlacements.addAll(lazyLoadsPlacements)
    }

    internal fun run(
        worker: SendChannel<JobWorking>,
        retry: Retry
    ) {
        // Events are handled one after another in this loop, so the handlers never run at the same
        // time. The loop ends only when the event channel is closed.
        coroutineScope.launch {
            for (event in this@TaskManager.bufferEvents) {
                when (event) {
                    is BufferEvent.ReceiveJob -> resolveReceiveJobEvent(event, worker)
                    is BufferEvent.ReceiveResults -> resolveReceiveResultsEvent(
                        event,
                        this@TaskManager.bufferEvents,
                        retry
                    )

                    is BufferEvent.GetAdBuffer -> resolveGetAdBufferEvent(
                        event,
                        this@TaskManager.bufferEvents
                    )
                }
            }
        }
    }

    private suspend fun resolveGetAdBufferEvent(
        event: BufferEvent.GetAdBuffer,
        bufferEvents: Channel<BufferEvent>
    ) {
        logDebug { "Resolving GetAdBuffer event for placement ${event.placement}" }
        // Buffers are taken oldest first.
        val adBufferResult = adsBuffers[event.placement]?.removeFirstOrNull()

        if (adBufferResult != null) {
            logInfo { "Ad buffer found for placement ${event.placement}, remaining buffers: ${adsBuffers[event.placement]?.size ?: 0}" }
            event.adBufferResult = adBufferResult
            event.job.complete()
            // Each consumed buffer queues one new load, so the stored count for the placement is
            // refilled.
            bufferEvents.send(BufferEvent.ReceiveJob(adBufferResult.placement))
        } else {
            // A job already claimed by another request is skipped, so each running job serves at
            // most one waiting request.
            val matchingCriteria: (JobWorking) -> Boolean =
                { it.working && it.getAdBuffer == null }
            val working = requested[event.placement]?.firstOrNull(matchingCriteria)
            if (working != null) {
                logInfo { "No ad buffer available for placement ${event.placement}, waiting for job in progress" }
                working.getAdBuffer = event
            } else {
                logInfo { "No ad buffer or job in progress for placement ${event.placement}" }
                sendLazyJobsIfExist(bufferEvents, event.placement)
                // Cancelling the job tells the caller that no ad is available.
                event.job.cancel()
            }
        }
    }

    private suspend fun resolveReceiveResultsEvent(
        event: BufferEvent.ReceiveResults,
        bufferEvents: Channel<BufferEvent>,
        retry: Retry
    ) {
        val adBuffer = event.adBuffer

        // The result is matched to the oldest pending job for its placement, not to the job that
        // produced it. If no job is pending, the result is dropped, but its notifier still runs.
        requested[adBuffer.placement]?.removeFirstOrNull()?.let { worker ->
            when (worker.getAdBuffer == null) {
                true -> {
                    if (adBuffer.isFill) {
                        add(adsBuffers, adBuffer)
                        // Resetting the count makes the next failure start again at the initial
                        // delay.
                        retriesByPlacement[adBuffer.placement] = 0
                        logDebug { "Ad buffer stored for placement ${adBuffer.placement}, buffers: ${adsBuffers[adBuffer.placement]?.size ?: 0}" }
                    } else {
                        sendRetry(
                            retriesByPlacement,
                            adBuffer,
                            bufferEvents,
                            retry
                        )
                    }
                }

                else -> {
                    logDebug { "Result delivered to pending request for placement ${adBuffer.placement}" }
                    // When a caller is waiting, even an unfilled buffer goes to it, and no retry
                    // is scheduled. The caller's tracker is attached to the notifier before the
                    // job completes.
                    worker.getAdBuffer?.adOpportunityTracker?.let {
                        adBuffer.loadResultNotifier?.addAdOpportunityTracker(it)
                    }
                    worker.getAdBuffer?.adBufferResult = adBuffer
                    worker.getAdBuffer?.job?.complete()
                }
            }
        }

        // Runs for every result, whatever branch was taken above.
        adBuffer.loadResultNotifier?.notifyIfNeeded()
    }

    private suspend fun resolveReceiveJobEvent(
        event: BufferEvent.ReceiveJob,
        worker: SendChannel<JobWorking>
    ) {
        val workerInfo = JobWorking(event.placement)
        // Creates the list on the first request for a placement.
        requested[event.placement]?.add(workerInfo)
            ?: run { requested[event.placement] = mutableListOf(workerInfo) }
        logDebug { "Job requested for placement ${event.placement}, in progress: ${requested[event.placement]?.size ?: 0}" }
        // If the worker channel is full, this send suspends the whole event loop.
        worker.send(workerInfo)
    }

    private suspend fun sendLazyJobsIfExist(
        bufferEvents: Channel<BufferEvent>,
        placement: Placement
    ) {
        lazyLoadsPlacements.filter { it == placement }.forEach {
            bufferEvents.send(BufferEvent.ReceiveJob(it))
        }
        // Entries are removed after sending, so a lazy placement fires only once.
        lazyLoadsPlacements.removeAll { it == placement }
    }

    private suspend fun sendRetry(
        retriesMap: MutableMap<Placement, Int>,
        adBuffer: AdBuffer,
        bufferEvents: Channel<BufferEvent>,
        retry: Retry
    ) {
        val currentRetry = retriesMap[adBuffer.placement] ?: 0
        retriesMap[adBuffer.placement] = currentRetry + 1
        // The exponent is the count before the increment and is capped at retry.limit. For
        // example, with 1000 ms, base 2 and limit 3, the retries wait 1000, 2000, 4000, 8000, 8000
        // ms.
        val delay = calculateDelay(retry, currentRetry)
        logDebug { "Retry ${retriesMap[adBuffer.placement]} for placement ${adBuffer.placement} in $delay ms" }
        // When the delay has passed, the callback puts a new ReceiveJob back into the event loop.
        retryService.doOnRetry(delay) {
            bufferEvents.send(
                BufferEvent.ReceiveJob(adBuffer.placement)
            )
        }
    }

    private fun add(
        map: MutableMap<Placement, MutableList<AdBuffer>>,
        adBuffer: AdBuffer
    ) {
        if (map.containsKey(adBuffer.placement)) {
            map[adBuffer.placement]?.add(adBuffer)
        } else {
            map[adBuffer.placement] = mutableListOf(adBuffer)
        }
    }

    // exponential backoff
    private fun calculateDelay(
        retry: Retry,
        retryNumber: Int
    ): Long =
        retry.initialDelayMillis *
                (retry.base.toDouble().pow(retryNumber.coerceAtMost(retry.limit)).toLong())
}
