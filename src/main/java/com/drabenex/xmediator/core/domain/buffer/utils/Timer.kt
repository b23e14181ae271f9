/*
 * schedule sets the callback and time left, pause cancels the countdown, and resume starts it
 * again from what is left. The callback runs once and is then cleared.
 */
package com.drabenex.xmediator.core.domain.buffer.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A one-shot countdown that can be paused and resumed with the time it had left.
 */
internal class Timer(
    coroutineContext: CoroutineContext,
    private val interval: Long = 100L,
) {
    private val scope = CoroutineScope(coroutineContext)
    private var job: Job? = null
    private var callback: (suspend () -> Unit)? = null
    /**
     * A pause in the middle of a tick keeps that whole tick in remainingTime, so each pause can
     * add up to one interval to the total wait.
     */
    private var remainingTime = 0L
    private var paused = false

    fun schedule(time: Long, callback: suspend () -> Unit) {
        job?.cancel()
        this.callback = callback
        remainingTime = time
        // A paused timer keeps the new callback and starts it only on resume.
        if (!paused) start()
    }

    fun pause() {
        paused = true
        job?.cancel()
    }

    fun resume() {
        paused = false
        if (callback != null && job?.isActive != true) start()
    }

    private fun start() {
        job = scope.launch {
            // With time 250 and interval 100, the ticks wait 100, 100 and 50; remainingTime ends
            // at -50, which also ends the loop.
            while (remainingTime > 0) {
                delay(minOf(interval, remainingTime))
                remainingTime -= interval
            }
            val action = callback
            callback = null
            action?.invoke()
        }
    }
}
