package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.buffer.BufferEvent

/**
 * One requested load of a placement. A request that finds no buffered ad waits on a working job
 * through getAdBuffer.
 */
internal class JobWorking(val placement: Placement) {
    @Volatile
    var working: Boolean = false

    var getAdBuffer: BufferEvent.GetAdBuffer? = null
}
