/*
 * Initialization outcome handed to Unity, with a numeric result code.
 */
package com.drabenex.android.xmediator.unityproxy.dto

data class InitResultDto(
    val result: Int,
    val sessionId: String?,
    val message: String?,
)
