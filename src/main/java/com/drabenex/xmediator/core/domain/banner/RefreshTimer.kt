/*
 * Runs one subscribed callback after a countdown that follows a visibility flow: true resumes it,
 * false pauses it, and repeated values are dropped. schedule launches a coroutine that subtracts
 * interval after each delay until remainingTime is zero or below. Because pausing keeps the
 * remaining time, resume continues from that point. After firing, the timer cancels itself, which
 * clears the callback and cancels its context.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Timer class that is used for the refresh timer. This is a little bit different than the common one: it follows
 * a visibility flow and keeps a single subscribed callback.
 */
class RefreshTimer(
    private val coroutineContext: CoroutineContext,
    private val taskName: String,
    private val uuid: String,
    private val interval: Long = 200L,
    visibilityFlow: Flow<Boolean>,
) {
    private var job: Job? = null
    var completed: Boolean = false
        private set
    private var resumed: Boolean = true
    private var savedCallback: (() -> Unit)? = null
    private val coroutineScope =
        CoroutineScope(coroutineContext)
    val remainingTime = AtomicLong(0)

    init {
        visibilityFlow
            .distinctUntilChanged()
            .onEach {
                if (it)
                    resume()
                else
                    pause()

            }
            .launchIn(coroutineScope)
    }

    fun schedule(time: Long) {
        job?.cancel()
        remainingTime.set(time)
        completed = false
        // While paused, only remainingTime is stored, and resume starts the countdown later.
        if (resumed) {
            log { "Scheduling $taskName in $time ms" }
            job = coroutineScope.launch {
                // Time is counted in whole ticks, so it rounds up: 250 ms with a 200 ms interval
                // takes two ticks (400 ms) and leaves -150.
                while (remainingTime.get() > 0) {
                    delay(interval)
                    remainingTime.addAndGet(-interval)
                }
                log { "$taskName has been executed" }
                savedCallback?.invoke()
                completed = true
                this@RefreshTimer.cancel()
            }
        }
    }

    fun subscribe(callback: () -> Unit) {
        // A subscriber that arrives after completion is called at once and then stored.
        if (completed) {
            callback()
        }
        this.savedCallback = callback
    }

    fun pause() {
        log { "$taskName is now paused" }
        resumed = false
        // A tick interrupted by pause is not subtracted, so it is repeated after resume.
        job?.cancel()
    }

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)
        if (job?.isActive == true) {
            log { "$taskName has been stopped" }
            job?.cancel()
        }
        // Cancelling the Job in this context, if it has one, also ends the visibility collection
        // started in init.
        coroutineContext.cancel()
    }

    fun resume() {
        log { "$taskName is now resumed" }
        resumed = true
        // This restarts only when a callback is subscribed and no countdown is running.
        if (job?.isActive != true) {
            savedCallback?.let {
                schedule(remainingTime.get())
            }
        }
    }

    private fun log(logBuilder: () -> String) {
        XMediatorLogger.debug(Category.Banner) {
            "($uuid) ${logBuilder()}"
        }
    }

    /**
     * Fires the callback right away whatever remainingTime holds, then tears the timer down
     * through cancel.
     */
    fun forceCompletion() {
        completed = true
        savedCallback?.invoke()
        cancel()
    }
}
