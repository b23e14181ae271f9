/*
 * Makes an impression tracker for each uuid; an implementation may return null.
 */
package com.drabenex.xmediator.core.domain.banner

interface ImpressionTrackerFactory {
    fun create(uuid: String): ImpressionTracker?
}
