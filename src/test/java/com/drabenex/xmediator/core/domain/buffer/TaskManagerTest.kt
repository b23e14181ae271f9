/*
 * Drives TaskManager through two channels. The events channel carries buffer events in. Each
 * JobWorking taken from the worker channel stands for one ad load, which the test marks as working
 * and answers with a ReceiveResults event. Load start times on the virtual clock show the retry
 * delays after failures, their reset after a fill, and how a GetAdBuffer request is answered.
 */
package com.drabenex.xmediator.core.domain.buffer

import androidx.lifecycle.Lifecycle
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.JobWorking
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.entities.Retry
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.actions.TestAdapter
import com.drabenex.xmediator.core.domain.waterfall.actions.TestLifecycleOwner
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskManagerTest {

    @Test
    fun failedLoadsAreRetriedWithCappedExponentialBackoffThatAFillResets() = runTest {
        val dispatcher = StandardTestDispatcher(testScheduler)
        // One StandardTestDispatcher behind every dispatcher keeps the manager and its retry waits
        // on the test scheduler, so delays cost only virtual time.
        val dispatchers = CoroutineDispatchers(main = dispatcher, IO = dispatcher, computation = dispatcher)
        val foreground = TestLifecycleOwner().apply { lifecycle.currentState = Lifecycle.State.RESUMED }
        val events = Channel<BufferEvent>(Channel.UNLIMITED)
        val worker = Channel<JobWorking>(Channel.UNLIMITED)
        TaskManager(RetryService(AppVisibilityState(foreground), dispatchers), events, dispatchers)
            .run(worker, Retry(initialDelayMillis = 1_000, base = 2, limit = 2))
        val placement = Placement("interstitial-main", AdType.INTERSTITIAL)
        val noFill = AdBuffer(placement, error(WaterfallFailure.RequestError(HttpError.SocketTimeout)))
        val fill = AdBuffer(placement, success(WaterfallLoaded(TestAdapter(emptyMap()), InternalLoadResult("wf-1", "lid-1", emptyList(), AdConfiguration(AutorefreshTime.Never), Duration.ZERO))))
        val loadTimes = mutableListOf<Long>()
        // Waits for the manager to ask for a load, marks it working, records the virtual time and
        // answers with the given result.
        suspend fun nextLoad(result: AdBuffer) {
            worker.receive().working = true
            loadTimes += testScheduler.currentTime
            events.send(BufferEvent.ReceiveResults(result))
        }

        events.send(BufferEvent.ReceiveJob(placement))
        repeat(4) { nextLoad(noFill) }
        nextLoad(fill)
        val request = BufferEvent.GetAdBuffer(placement)
        events.send(request)
        request.job.join()
        nextLoad(noFill)
        nextLoad(noFill)

        // Four failures at 0, 1,000, 3,000 and 7,000 lead to the fill at 11,000. Taking the
        // buffered fill starts a new load at once, still at 11,000. That load's failure is retried
        // after 1,000 ms, at 12,000, because the fill reset the backoff.
        assertEquals(listOf(0L, 1_000L, 3_000L, 7_000L, 11_000L, 11_000L, 12_000L), loadTimes)
        assertSame(fill, request.adBufferResult)

        // A request that waits on the load in progress is answered with its fill
        worker.receive().working = true
        // A load has started but is not answered yet, so this request has to wait for its result.
        val waiting = BufferEvent.GetAdBuffer(placement)
        events.send(waiting)
        events.send(BufferEvent.ReceiveResults(fill))
        waiting.job.join()
        assertSame(fill, waiting.adBufferResult)
        // The waiting request's job completes with the fill and is not cancelled.
        assertFalse(waiting.job.isCancelled)
    }
}
