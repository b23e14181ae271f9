/*
 * Watches an object that should soon become unreachable; LeakDetectorDefault warns when it does
 * not.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

interface LeakDetector {
    fun watch(watchedObject: Any, description: String)
}
