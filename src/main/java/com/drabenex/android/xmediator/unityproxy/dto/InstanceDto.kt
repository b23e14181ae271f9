/*
 * Plain record of one instance's outcome; result holds one of the codes below, while latency,
 * creativeId and error may be null.
 */
package com.drabenex.android.xmediator.unityproxy.dto

data class InstanceDto(
    val result: Int,
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val latency: Long?,
    val creativeId: String?,
    val error: InstanceErrorDto?
) {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_UNUSED = 1
        const val RESULT_FAILURE = -1
    }
}
