/*
 * Runs delayed retry callbacks on timers that pause while the app is in the background. At
 * construction, a collector on the main dispatcher watches app visibility and pauses or resumes
 * every tracked timer. doOnRetry creates a timer in that same scope and tracks it. It then
 * schedules the callback, and the timer removes itself from the list when it fires.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.buffer.utils.Timer
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class RetryService(
    appVisibility: AppVisibilityState,
    dispatchers: CoroutineDispatchers,
    private val timers: MutableList<Timer> = CopyOnWriteArrayList(),
) {

    /**
     * SupervisorJob keeps one failing child from cancelling the visibility collector and the other
     * timers.
     */
    private val coroutineScope =
        CoroutineScope(SupervisorJob() + dispatchers.main)

    init {
        appVisibility.appVisibilityFlow
            .onEach { visibility ->
                if (visibility == AppVisibility.Background) pauseTimers() else resumeTimers()
            }
            .launchIn(coroutineScope)
    }

    suspend fun doOnRetry(timeout: Long, callback: suspend () -> Unit) {
        val timer = Timer(coroutineScope.coroutineContext)
        // Added before it is scheduled, so a timer that fires at once still removes itself.
        timers.add(timer)
        timer.schedule(timeout) {
            // Removed before the callback runs, so later pause or resume calls skip a timer that
            // has already fired.
            timers.remove(timer)
            callback()
        }
    }

    private fun resumeTimers() {
        timers.forEach { timer -> timer.resume() }
    }

    private fun pauseTimers() {
        timers.forEach { timer -> timer.pause() }
    }
}
