/*
 * Turns core load and show errors into a plain type and message pair for Unity.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * A load or show error for Unity; [type] is the error's name, e.g. "NoFill" or "ShowFailed".
 */
data class ErrorDto(
    val type: String,
    val message: String,
)

/**
 * type is the runtime class's simple name, so LoadError.NoFill gives type "NoFill" and message "No
 * fill".
 */
internal fun LoadError.toErrorDto() = ErrorDto(
    type = javaClass.simpleName,
    message = when (this) {
        LoadError.NoFill -> "No fill"
        is LoadError.RequestFailed -> "Request failed: ${httpError.message}"
        LoadError.AlreadyUsed -> "Already used"
    },
)

/**
 * Only ShowFailed builds its message from its fields; the other cases use fixed texts.
 */
internal fun ShowError.toErrorDto() = ErrorDto(
    type = javaClass.simpleName,
    message = when (this) {
        ShowError.NotRequested -> "Not requested"
        ShowError.Loading -> "Loading"
        ShowError.AlreadyUsed -> "Already used"
        ShowError.NoLongerAvailable -> "No longer available"
        is ShowError.ShowFailed -> listOfNotNull(
            "Show failed",
            adapterCode?.let { "adapter code $it" },
            errorName?.let { "error name $it" },
        ).joinToString(", ")
    },
)
