/*
 * The banner refresh interval, either never or a fixed number of milliseconds.
 */
package com.drabenex.xmediator.core.domain.banner

sealed class AutorefreshTime {
    object Never : AutorefreshTime()

    data class Milliseconds(val value: Long) : AutorefreshTime()
}
