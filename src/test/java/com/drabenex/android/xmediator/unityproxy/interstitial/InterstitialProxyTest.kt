/*
 * Drives interstitial ads through InterstitialProxy as Unity would: create returns an id, load and
 * show take that id, and callbacks reach a Recorder-made listener. The tests check callback order
 * and thread, waterfall fallback, a show during loading, and destroy silencing an ad. isReady is
 * always asked through fromUnityThread. Back-end notifications are matched to a load by lifecycle
 * id or by event name.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.InstanceDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.backend
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.fromUnityThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialProxyTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh activity and an initialized
     * SDK.
     */
    private val activity = UnityHost.activity().also { UnityHost.initialize(it) }

    private fun create(unity: UnityHost.Recorder, placement: String = "interstitial-main") =
        InterstitialProxy.create(activity, placement, false, false, unity.listener<UnityInterstitialListener>())

    /**
     * Waits for the named callback and takes its last argument; for onFailedToLoad the ErrorDto
     * comes first and the load result last.
     */
    private fun loadResult(unity: UnityHost.Recorder, name: String = "onLoaded") = await { unity.args(name) }.last() as LoadResultDto

    @Test
    fun loadsShowsAndNotifiesOnTheBackgroundThread() {
        val unity = UnityHost.Recorder()
        val id = create(unity)
        InterstitialProxy.load(id, CustomPropertiesDto(mapOf("level" to 7)))
        // The lifecycle id ties later back-end notifications to this load.
        val lifecycleId = loadResult(unity).lifecycleId
        // Asked from another thread, because isReady waits on the main looper that await keeps
        // running.
        assertTrue(fromUnityThread { InterstitialProxy.isReady(id) })
        InterstitialProxy.show(id, activity)
        await { unity.args("onDismissed") }
        // Callbacks arrive in exactly this order, a click included, between load and dismissal.
        assertEquals(listOf("onPrebiddingFinished", "onLoaded", "onShowed", "onImpression", "onClicked", "onDismissed"), unity.names())
        // Every callback ran on the one thread with this name.
        assertEquals(setOf("XMediator-Unity"), unity.threads)
        // An ad that has been shown is no longer ready.
        assertFalse(fromUnityThread { InterstitialProxy.isReady(id) })
        val expected = setOf("matched_request", "impression", "click", "closed")
        // Notifications from other loads are filtered out by lifecycle id. The wait ends once
        // exactly these four events have been sent for this load.
        await {
            backend.notifications().filter { it.getAsJsonObject("payload").getAsJsonObject("load_result").get("lifecycle_id").asString == lifecycleId }
                .map { it.get("event").asString }.toSet().takeIf { it == expected }
        }
    }

    @Test
    fun waterfallFallsThroughToTheNextInstanceOrFails() {
        val filled = UnityHost.Recorder()
        val unfilled = UnityHost.Recorder()
        InterstitialProxy.load(create(filled), null)
        // This placement's load is expected to end in NoFill with a single failed instance.
        InterstitialProxy.load(create(unfilled, "nofill-main"), null)
        val instances = loadResult(filled).instances
        // The first instance, int-nofill, fails and the waterfall moves on to the second, which
        // succeeds.
        assertEquals("int-nofill", instances[0].id)
        assertEquals(InstanceDto.RESULT_FAILURE, instances[0].result)
        assertEquals(InstanceDto.RESULT_SUCCESS, instances[1].result)
        assertEquals(ErrorDto("NoFill", "No fill"), await { unfilled.args("onFailedToLoad") }[0])
        // The failed load still reports a result holding its one failed instance.
        assertEquals(InstanceDto.RESULT_FAILURE, loadResult(unfilled, "onFailedToLoad").instances.single().result)
        // An unfilled load reaches the back end as unmatched_request.
        await { backend.notifications().firstOrNull { it.get("event").asString == "unmatched_request" } }
    }

    @Test
    fun showWhileLoadingFailsAndTheLoadGoesOn() {
        val unity = UnityHost.Recorder()
        val id = create(unity)
        InterstitialProxy.load(id, null)
        InterstitialProxy.show(id, activity)
        // Show during a load fails at once with error type Loading.
        assertEquals("Loading", (await { unity.args("onFailedToShow") }[0] as ErrorDto).type)
        // The load is not cancelled by the failed show: it completes and the ad becomes ready.
        loadResult(unity)
        assertTrue(fromUnityThread { InterstitialProxy.isReady(id) })
    }

    @Test
    fun destroyStopsCallbacks() {
        val destroyed = UnityHost.Recorder()
        val kept = UnityHost.Recorder()
        val id = create(destroyed)
        InterstitialProxy.load(id, null)
        // Destroyed while its load is still in flight.
        InterstitialProxy.destroy(id)
        // A second load of the same waterfall, started later, marks when the first would have ended.
        InterstitialProxy.load(create(kept), null)
        loadResult(kept)
        // A show after destroy must stay silent too.
        InterstitialProxy.show(id, activity)
        // Gives the destroyed ad one second to call back; runCatching absorbs the failure await
        // raises when nothing comes.
        runCatching { await(timeoutMs = 1_000) { destroyed.args("onLoaded") } }
        // Nothing at all reached the destroyed ad's listener.
        assertEquals(emptyList<String>(), destroyed.names())
        assertFalse(fromUnityThread { InterstitialProxy.isReady(id) })
    }
}
