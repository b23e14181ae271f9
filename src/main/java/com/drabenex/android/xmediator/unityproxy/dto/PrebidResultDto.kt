/*
 * Holds one bidder's prebid outcome: a result code from the companion constants, bid identifiers,
 * latency, extras, optional eCPM and error.
 */
package com.drabenex.android.xmediator.unityproxy.dto

data class PrebidResultDto(
    val result: Int,
    val bidderName: String,
    val bidId: String,
    val latency: Long,
    val extras: Map<String, Any>,
    val bidEcpm: Float?,
    val error: InstanceErrorDto?,
) {
    companion object {
        const val RESULT_FAILURE = -1
        const val RESULT_SUCCESS = 0
    }
}
