/*
 * Describes a minimum visible area as either a count of points or a percentage.
 */
package com.drabenex.xmediator.core.domain.banner

sealed class VisibleArea {
    data class Points(val value: Long) : VisibleArea()
    data class Percentage(val value: Float) : VisibleArea()

    companion object {
        fun from(points: Long?, percentage: Float?): VisibleArea =
            if (points != null) {
                Points(points)
            } else if (percentage != null) {
                Percentage(percentage)
            } else {
                ViewabilityConfiguration.default.minVisibleArea
            }
    }
}
