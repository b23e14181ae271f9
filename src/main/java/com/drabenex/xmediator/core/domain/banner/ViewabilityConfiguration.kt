/*
 * Holds the viewability settings, and default gives the fallback values; its one-point minimum
 * visible area is what VisibleArea.from returns when no value is given.
 */
package com.drabenex.xmediator.core.domain.banner

data class ViewabilityConfiguration(
    val time: Long,
    val interval: Long,
    val minVisibleArea: VisibleArea,
    val useNetworkCallback: Boolean,
    val viewErrorThreshold: Long
) {
    companion object {
        val default = ViewabilityConfiguration(
            time = 1000L,
            interval = 100L,
            minVisibleArea = VisibleArea.Points(1L),
            useNetworkCallback = false,
            viewErrorThreshold = 1000L
        )
    }
}
