package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * What the buffer's event loop handles, one at a time.
 */
internal sealed class BufferEvent {
    data class ReceiveJob(val placement: Placement) : BufferEvent()

    data class ReceiveResults(val adBuffer: AdBuffer) : BufferEvent()

    /**
     * A request for an ad. job ends when the request is answered: adBufferResult holds the ad, or
     * stays null when nothing is buffered or loading for the placement.
     */
    class GetAdBuffer(
        val placement: Placement,
        val adOpportunityTracker: AdOpportunityTracker? = null,
        val job: CompletableJob = Job(),
    ) : BufferEvent() {
        @Volatile
        var adBufferResult: AdBuffer? = null
    }
}
