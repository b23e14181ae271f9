/*
 * Counts a given time down in interval steps and then runs the callback passed to schedule, while
 * pause and resume keep the remaining time and the saved callback. Unlike RefreshTimer, it has no
 * completed flag or visibility input, and cancel does not touch the coroutine context.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class Timer(
    private val coroutineContext: CoroutineContext,
    private val interval: Long = 200L,
    private val taskName: String,
    private val uuid: String
) {
    private var job: Job? = null
    private var savedCallback: (() -> Unit)? = null
    private var resumed: Boolean = true
    val remainingTime = AtomicLong(0)

    fun schedule(time: Long, callback: () -> Unit) {
        job?.cancel()
        remainingTime.set(time)
        savedCallback = callback
        if (resumed) {
            log { "Scheduling $taskName in $time ms" }
            // Each schedule launches in a fresh scope over the same context, and the previous job
            // was already cancelled above.
            job = CoroutineScope(coroutineContext).launch {
                while (remainingTime.get() > 0) {
                    delay(interval)
                    remainingTime.addAndGet(-interval)
                }
                log { "$taskName has been executed" }
                callback()
                // Clears the saved callback so that a later resume does not run it again.
                this@Timer.cancel()
            }
        }
    }

    fun pause() {
        log { "$taskName is now paused" }
        resumed = false
        job?.cancel()
    }

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)
        if (job?.isActive == true) {
            log { "$taskName has been stopped" }
            job?.cancel()
        }
    }

    fun resume() {
        log { "$taskName is now resumed" }
        resumed = true
        // A timer that was never scheduled or was cancelled has no saved callback, so resume does
        // nothing.
        if (job?.isActive != true) {
            savedCallback?.let {
                schedule(remainingTime.get(), it)
            }
        }
    }

    private fun log(logBuilder: () -> String) {
        XMediatorLogger.debug(Category.Banner) {
            "($uuid) ${logBuilder()}"
        }
    }
}
