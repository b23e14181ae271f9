/*
 * Maps one core prebid result to its Unity DTO.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.PrebiddingResults.PrebidResult

/**
 * The sealed type picks the result code; ecpm is set only on success and error only on failure, so
 * the other stays null.
 */
internal fun PrebidResult.toPrebidResultDto() = PrebidResultDto(
    result = if (this is PrebidResult.Success) PrebidResultDto.RESULT_SUCCESS else PrebidResultDto.RESULT_FAILURE,
    bidderName = bidderName,
    bidId = bidId,
    latency = latency,
    extras = extras,
    bidEcpm = (this as? PrebidResult.Success)?.ecpm,
    error = (this as? PrebidResult.Failure)?.error?.let { toInstanceErrorDto(it) },
)
