/*
 * Drives the waterfall resolution in AdFlowFixture against a back end that answers a fixed list of
 * instances, each built by `instance` with a second string ("fail", "fill", "silent", "throw")
 * that, as the assertions show, decides how its TestNetwork adapter answers. The first two tests
 * call `resolveWaterfall` with empty bid results and check the WaterfallLoaded, the adapters
 * recorded in `TestNetwork.adapters` and what the fixture was notified of. The last test drives
 * the adapter loader directly to check that a timed load reports one outcome. Everything runs on
 * the `runTest` scheduler, so timeouts pass in virtual time.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeControlWithTimeoutBlock
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdFlowFixture.Companion.instance
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolveWaterfallTest {

    /**
     * Ignores the request and always succeeds with waterfall "wf-1", lifecycle "lid-1" and the
     * instances in the order given, which is the order they are tried.
     */
    private fun backEndAnswering(vararg instances: WaterfallAdapterConfiguration) = object : WaterfallRepository {
        override suspend fun find(waterfallRequest: WaterfallRequest) = success(Waterfall("wf-1", "lid-1", instances.toList()))
    }

    @Test
    fun firstInstanceFailsAndSecondFills() = runTest {
        val fixture = AdFlowFixture(testScheduler)

        // Empty BidResults means no bid instances join the waterfall, so only the two listed
        // instances are tried.
        val result = fixture.resolveWaterfall(backEndAnswering(instance("a", "fail"), instance("b", "fill")))(BidResults(), null)

        val loaded = (result as Either.Success<WaterfallLoaded>).value
        // Destructuring relies on TestNetwork.adapters holding one adapter per instance tried, in
        // creation order: "a" first, then "b".
        val (failed, filled) = TestNetwork.adapters
        assertSame(filled, loaded.loadable)
        assertTrue(failed.destroyed)
        assertFalse(filled.destroyed)
        // Exactly one notification is expected, and it is the same load result the success
        // carries.
        assertEquals(listOf(loaded.loadResult), fixture.notified)
        val (first, second) = loaded.loadResult.instances
        assertEquals(InstanceError.RequestFailed("204", "no fill"), (first as InternalInstanceResult.Failure).error)
        assertEquals("b", second.information.id)
        assertEquals("creative-b", (second as InternalInstanceResult.Success).creativeId)
    }

    @Test
    fun instanceThatNeverAnswersTimesOutAndTheNextOneLoads() = runTest {
        val fixture = AdFlowFixture(testScheduler)

        // The silent instance never answers, so only its 2 000 ms timeout ends its turn and lets
        // "b" start.
        val result = fixture.resolveWaterfall(
            backEndAnswering(instance("a", "silent", timeoutMillis = 2_000), instance("b", "fill")),
        )(BidResults(), null)

        val loaded = (result as Either.Success<WaterfallLoaded>).value
        val timedOut = loaded.loadResult.instances.first() as InternalInstanceResult.Failure
        assertEquals(InstanceError.Timeout, timedOut.error)
        // Latency equals the timeout exactly because virtual time moves straight to the timeout's
        // deadline.
        assertEquals(2_000.milliseconds, timedOut.latency)
        assertTrue(TestNetwork.adapters[0].destroyed)
        assertSame(TestNetwork.adapters[1], loaded.loadable)
        // A virtual clock of 2 000 ms shows that the fill of "b" took no virtual time and nothing
        // waited after it.
        assertEquals(2_000L, testScheduler.currentTime)
    }

    @Test
    fun aLoadWithATimeoutHasOneOutcomeWhenItFailsEarlyOrThrowsAndAnswersLate() = runTest {
        val fixture = AdFlowFixture(testScheduler)
        // Collects every failure and timeout reported, so a second report for the same load would
        // show up as an extra entry.
        val outcomes = mutableListOf<AdapterLoadError>()
        val listener = object : AdapterResultListener {
            override fun onSuccess(success: AdapterLoadResult.Success) { fail("no fill expected") }
            override fun onFailure(failure: AdapterLoadResult.Failure) { outcomes += failure.adapterLoadError }
            override fun onTimeout(failure: AdapterLoadResult.Failure) { outcomes += failure.adapterLoadError }
        }

        // Each load gets its own timeout block tied to the test scope, so its timer runs on the
        // virtual scheduler that advanceUntilIdle drains.
        for (config in listOf(instance("a", "fail"), instance("b", "throw"))) {
            fixture.adapterLoader().loadWithListener(config, listener, TimeControlWithTimeoutBlock(config.timeout, this))
        }
        // The last adapter belongs to the "throw" instance; its late fill must not reach
        // onSuccess, which would call fail.
        TestNetwork.adapters.last().fillLate()
        // Runs every pending timer, so a timeout firing after a load had already failed would add
        // a third outcome.
        advanceUntilIdle()

        // One outcome per load, in load order: the 204 no-fill failure, then Unexpected for the
        // throwing adapter.
        assertEquals(listOf(AdapterLoadError.RequestFailed(204, "no fill"), AdapterLoadError.Unexpected), outcomes)
        assertTrue(TestNetwork.adapters.all { it.destroyed })
    }
}
