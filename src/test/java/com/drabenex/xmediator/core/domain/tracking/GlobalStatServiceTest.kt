/*
 * Checks that GlobalStatService keeps app-open counts and first-activity time in the app data
 * store across instances. The test uses a settable clock that it shares with the SessionManager.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.di.xMediatorDataStore
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalStatServiceTest {

    private var now = 1_000L
    private val clock = object : TimeProvider {
        override fun nowInMilliseconds() = now
    }
    private val sessionManager = SessionManager(clock, CoroutineDispatchers())

    /**
     * Each call builds a new service, so counts carry over only through the data store.
     */
    private fun service() =
        GlobalStatService(clock, RuntimeEnvironment.getApplication().xMediatorDataStore, sessionManager, CoroutineDispatchers())

    @Test
    fun appOpensAndInstallTimeAreCountedAcrossStarts() = runBlocking {
        service().start()
        now = 5_000L
        val second = service().apply { start() }

        val report = second.generateReport().lifetimeStatsReport
        assertEquals(2, report.totalAppOpens)
        // The second start at 5,000, with the first at 1,000, gives 4,000 ms since first activity.
        assertEquals(4_000.milliseconds, report.firstActivityInElapsedTime)

        second.sessionChanged()
        // sessionChanged counts an open asynchronously; this polls for up to 10 s until the count
        // reaches 3.
        repeat(500) { if (second.generateReport().lifetimeStatsReport.totalAppOpens < 3) Thread.sleep(20) }
        now = 9_000L
        val third = service().apply { start() }.generateReport().lifetimeStatsReport
        // The third start adds one more open, for 4 in total, and 9,000 − 1,000 = 8,000 ms.
        assertEquals(4, third.totalAppOpens)
        assertEquals(8_000.milliseconds, third.firstActivityInElapsedTime)
    }
}
