/*
 * Flattens an InitResult into a DTO with a numeric code: 0 for success with its session id, 1 for
 * a failed request and 2 for re-initialization, the latter two carrying a message and no session
 * id.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitResult

internal fun InitResult.toInitResultDto(): InitResultDto {
    return when (this) {
        is InitResult.Success ->
            InitResultDto(
                result = 0,
                sessionId = sessionId,
                message = null
            )
        InitResult.Error.RequestFailed ->
            InitResultDto(
                result = 1,
                sessionId = null,
                message = InitResult.Error.RequestFailed.message
            )
        InitResult.Error.ReInit ->
            InitResultDto(
                result = 2,
                sessionId = null,
                message = InitResult.Error.ReInit.message
            )
    }
}
