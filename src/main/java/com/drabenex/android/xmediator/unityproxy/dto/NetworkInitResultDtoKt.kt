/*
 * Maps a core NetworkInitResult to its Unity DTO.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.NetworkInitResult

/**
 * A success has a null message; a failure carries its InstanceError's message.
 */
internal fun NetworkInitResult.toNetworkInitResultDto() = when (this) {
    is NetworkInitResult.Success -> NetworkInitResultDto(NetworkInitResultDto.RESULT_SUCCESS, name, message = null)
    is NetworkInitResult.Failure -> NetworkInitResultDto(NetworkInitResultDto.RESULT_FAILURE, name, error.message)
}
