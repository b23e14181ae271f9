package com.drabenex.xmediator.core.domain.core

import android.os.SystemClock

/**
 * A monotonic clock for measuring latencies: it never jumps when the user changes the date.
 */
class UptimeClockTimeProvider : TimeProvider {
    override fun nowInMilliseconds(): Long = SystemClock.uptimeMillis()
}
