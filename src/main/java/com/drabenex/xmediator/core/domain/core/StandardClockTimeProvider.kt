package com.drabenex.xmediator.core.domain.core

/**
 * Wall-clock time, for timestamps that leave the device.
 */
class StandardClockTimeProvider : TimeProvider {
    override fun nowInMilliseconds(): Long = System.currentTimeMillis()
}
