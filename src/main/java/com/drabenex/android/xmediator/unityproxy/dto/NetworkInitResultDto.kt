/*
 * A network's initialization outcome for Unity, with a numeric result.
 */
package com.drabenex.android.xmediator.unityproxy.dto

data class NetworkInitResultDto(
    val result: Int,
    val name: String,
    val message: String?,
) {
    companion object {
        /**
         * Result codes: 0 for success, -1 for failure.
         */
        const val RESULT_SUCCESS = 0
        const val RESULT_FAILURE = -1
    }
}
