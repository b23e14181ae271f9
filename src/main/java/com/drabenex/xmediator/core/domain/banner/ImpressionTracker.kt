/*
 * Watches a Viewable and reports ImpressionResult values through onResult until finishTracking
 * stops it.
 */
package com.drabenex.xmediator.core.domain.banner

interface ImpressionTracker {
    fun startTracking(
        viewable: Viewable,
        configuration: ViewabilityConfiguration,
        onResult: (ImpressionResult) -> Unit,
    )

    fun finishTracking()
}
