/*
 * schedule and cancel post their work to scope, and the process lifecycle calls onResume and
 * onPause, so every state change happens on one thread. Scheduling again replaces the pending
 * block and restarts the countdown with the new delay.
 */
package com.drabenex.xmediator.core.domain.core

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A one-shot timer that only counts down while the app is in the foreground: it pauses when the
 * app goes to the background and goes on with the remaining time when it comes back. All state is
 * touched on [scope], which must run on the main thread.
 */
class AppVisibilityAwareTimer(
    private val scope: CoroutineScope,
    private val name: String,
    private val requestId: String,
    private val processLifecycle: () -> LifecycleOwner = { ProcessLifecycleOwner.get() },
) : DefaultLifecycleObserver {

    // Set the first time the timer registers itself; nothing here removes the observer afterwards.
    private var observing = false
    private var inForeground = false
    private var block: (() -> Unit)? = null
    private var job: Job? = null
    // Milliseconds still to wait; only onPause lowers it, by the time elapsed since startedAt.
    private var remaining = 0L
    // Uptime at the last start; uptime does not move when the wall clock is changed.
    private var startedAt = 0L

    fun schedule(delayMillis: Long, block: () -> Unit) {
        scope.launch {
            // Registers the observer on the first schedule and reads whether the app is already
            // resumed.
            observeAppVisibility()
            job?.cancel()
            this@AppVisibilityAwareTimer.block = block
            remaining = delayMillis
            log { "Scheduled in $delayMillis ms" }
            // In the background the block waits until onResume starts it.
            if (inForeground) start()
        }
    }

    fun cancel() {
        scope.launch {
            job?.cancel()
            block = null
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        inForeground = true
        if (block != null && job?.isActive != true) {
            log { "Resumed with $remaining ms left" }
            start()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        inForeground = false
        if (job?.isActive == true) {
            job?.cancel()
            // With 5000 remaining and a pause 1200 ms after start, 3800 is left; coerceAtLeast
            // keeps an overdue timer at 0, so it fires on resume.
            remaining = (remaining - (SystemClock.uptimeMillis() - startedAt)).coerceAtLeast(0)
            log { "Paused with $remaining ms left" }
        }
    }

    private fun observeAppVisibility() {
        if (observing) return
        observing = true
        val lifecycle = processLifecycle().lifecycle
        inForeground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        lifecycle.addObserver(this)
    }

    private fun start() {
        startedAt = SystemClock.uptimeMillis()
        job = scope.launch {
            delay(remaining)
            val action = block
            // Cleared before invoking, so a block that calls schedule again keeps its new block.
            block = null
            log { "Fired" }
            action?.invoke()
        }
    }

    private fun log(message: () -> String) {
        XMediatorLogger.debug(Category.default) { "[$name:$requestId] ${message()}" }
    }
}
