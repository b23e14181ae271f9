/*
 * Each call schedules the block on the visibility-aware timer, which replaces any pending block,
 * and then grows the next delay.
 */
package com.drabenex.xmediator.core.domain.core

import kotlin.math.min

/**
 * Schedules retries with exponential backoff; [reset] starts the schedule over.
 */
class RetryLoad(
    private val configuration: RetryLoadConfiguration,
    private val timer: AppVisibilityAwareTimer,
) {
    @Volatile
    private var nextDelay: Int? = null

    operator fun invoke(block: () -> Unit) {
        val enabled = configuration as? RetryLoadConfiguration.Enabled ?: return
        val delay = nextDelay ?: enabled.initialDelay
        // With initial 1000, multiplier 2 and max 8000, the waits are 1000, 2000, 4000, 8000,
        // 8000.
        nextDelay = min((delay * enabled.multiplier).toInt(), enabled.maxDelay)
        timer.schedule(delay.toLong(), block)
    }

    fun reset() {
        nextDelay = null
        timer.cancel()
    }
}
