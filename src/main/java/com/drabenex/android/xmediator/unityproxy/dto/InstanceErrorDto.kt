package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InstanceError

/**
 * [type] is the error's name, e.g. "Timeout" or "RequestFailed".
 */
data class InstanceErrorDto(
    val type: String,
    val message: String,
)

internal fun toInstanceErrorDto(error: InstanceError) = InstanceErrorDto(
    type = error.javaClass.simpleName,
    message = error.message,
)
