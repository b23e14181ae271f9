/*
 * Checks that a timer from DefaultRefreshTimerFactory stops counting while the app lifecycle is
 * below RESUMED and goes on once it is resumed. It runs on the runTest scheduler, so every wait is
 * virtual time.
 */
package com.drabenex.xmediator.core.domain.banner

import androidx.lifecycle.Lifecycle
import com.drabenex.xmediator.core.api.DefaultRefreshTimerFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.TestLifecycleOwner
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshTimerTest {

    @Test
    fun refreshTimerPausesWhileTheAppIsInBackground() = runTest {
        val app = TestLifecycleOwner().apply { lifecycle.currentState = Lifecycle.State.RESUMED }
        // A StandardTestDispatcher on the shared scheduler moves the timer's delays only through
        // advanceTimeBy and advanceUntilIdle.
        val timer = DefaultRefreshTimerFactory(AppVisibilityState(app)).create(
            coroutineContext = SupervisorJob() + StandardTestDispatcher(testScheduler),
            taskName = "Autorefresh",
            uuid = "uuid",
            viewVisibilityStateFlow = MutableStateFlow(ViewVisibility.Shown),
        )
        var firedAt: Long? = null
        timer.subscribe { firedAt = testScheduler.currentTime }

        timer.schedule(1_000)
        advanceTimeBy(500)
        // STARTED is below RESUMED, so the app leaves the foreground 500 ms into the 1,000 ms
        // wait.
        app.lifecycle.currentState = Lifecycle.State.STARTED
        advanceTimeBy(10_000)
        assertNull(firedAt)
        app.lifecycle.currentState = Lifecycle.State.RESUMED
        advanceUntilIdle()

        // Resumed at 10,500, the timer fires at 11,100, 600 ms later; the 10,000 ms in the
        // background did not end the wait.
        assertEquals(11_100L, firedAt)
    }
}
