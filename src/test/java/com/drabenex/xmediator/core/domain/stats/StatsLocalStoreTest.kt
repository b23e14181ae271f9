/*
 * Exercises StatsLocalStore on the app database, with session changes driven by a SessionManager
 * whose clock is the now field. Results added in one session are summed per placement and listed
 * as session CPMs. They move to the previous session when a new session begins, and a later
 * instance's start removes them once they fall outside its history.
 */
package com.drabenex.xmediator.core.domain.stats

import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatsLocalStoreTest {

    private var now = 0L
    private val sessionManager = SessionManager(object : TimeProvider {
        override fun nowInMilliseconds() = now
    }, CoroutineDispatchers())

    @Test
    fun resultsAreKeptInTheDatabaseAcrossSessionsAndPrunedWhenOutdated() = runBlocking {
        // createInstance returns a nullable store; with these toggles set the test expects one.
        XMediatorToggles.setInternalToggles(setOf("xmediator_x3m_stats_local_enabled", "xmediator_x3m_client_session_id_for_stats_enabled"))
        val store = StatsLocalStore.createInstance(RuntimeEnvironment.getApplication(), sessionManager)!!
        store.start()
        listOf("Pangle" to 2f, "Vungle" to 3f, "Pangle" to 1f).forEach { (network, ecpm) ->
            store.addWaterfallResult(StatsWaterfallResult("inter", "interstitial", network, ecpm, 10))
            Thread.sleep(2)
        }
        // A result for another placement, which must leave the "inter" figures unchanged.
        store.addWaterfallResult(StatsWaterfallResult("banner", "banner", "Pangle", 0.5f, 10))

        // eCPMs 2, 3 and 1 give count 3, last 1, average (2 + 3 + 1) / 3 = 2, minimum 1 and
        // maximum 3.
        assertEquals(
            mapOf("hist_impression_count" to 3, "hist_cpm_last" to 1f, "hist_cpm_avg" to 2f, "hist_cpm_min" to 1f, "hist_cpm_max" to 3f),
            store.getAdStats("inter"),
        )
        // maxRecords = 2 keeps the first two records, in the order they were added.
        assertEquals(listOf(cpm("Pangle", 2f), cpm("Vungle", 3f)), store.getSessionCpm("inter", maxRecords = 2))
        assertEquals(emptyList<Any>(), store.getPreviousSessionCpm("inter"))

        // Back from the background after the inactive session time: a new session begins.
        sessionManager.onStop(ProcessLifecycleOwner.get())
        // 31 minutes pass on the session clock between the stop and the start.
        now += 31 * 60 * 1000L
        sessionManager.onStart(ProcessLifecycleOwner.get())
        // Polls for up to 500 × 20 ms = 10 s until the store has moved to the new session.
        repeat(500) { if (store.getSessionCpm("inter").isNotEmpty()) Thread.sleep(20) }
        assertEquals(emptyList<Any>(), store.getSessionCpm("inter"))
        // The ended session is summed up by its first and last record: Pangle at 2, then Pangle at
        // 1.
        assertEquals(
            listOf(mapOf("first" to cpm("Pangle", 2f), "last" to cpm("Pangle", 1f))),
            store.getPreviousSessionCpm("inter"),
        )

        // At the next start, results older than the maximum history are removed.
        val next = StatsLocalStore.createInstance(RuntimeEnvironment.getApplication(), sessionManager, getEpochHoursFromNow = { System.currentTimeMillis() + 1 })!!
        // Before start, the new instance still sees the stored results. Here getEpochHoursFromNow
        // returns a value just past the current time in milliseconds, and after start the results
        // are gone.
        assertNotNull(next.getElapsedTime("inter"))
        next.start()
        assertNull(next.getElapsedTime("inter"))
    }

    private fun cpm(network: String, ecpm: Float) = mapOf("network" to network, "cpm" to ecpm)
}
