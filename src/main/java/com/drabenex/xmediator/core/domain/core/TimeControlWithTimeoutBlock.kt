package com.drabenex.xmediator.core.domain.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A soft timeout: once [timeout] has passed since [run], the current callback is called, while
 * the timed work itself goes on. [setCallback] swaps the callback for a later phase of that work.
 */
class TimeControlWithTimeoutBlock(
    private val timeout: Duration,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) {
    @Volatile
    private var callback: (() -> Unit)? = null

    fun run(onTimeout: () -> Unit) {
        callback = onTimeout
        scope.launch {
            delay(timeout.inMilliseconds())
            callback?.invoke()
        }
    }

    fun setCallback(onTimeout: () -> Unit) {
        callback = onTimeout
    }
}
