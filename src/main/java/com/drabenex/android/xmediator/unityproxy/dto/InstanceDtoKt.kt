/*
 * Maps each instance result of a LoadResult, in order, to an InstanceDto, picking the result code
 * from the outcome type and copying shared fields from its InstanceInformation through one
 * builder.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadResult

internal fun LoadResult.toInstancesDtoArray(): Array<InstanceDto> = instances
    .map { instanceResult -> instanceResult.toInstanceDto() }
    .toTypedArray()

/**
 * Failures carry latency and an error, successes carry latency and a creative id, and unused
 * instances carry neither, so their latency stays null.
 */
private fun InstanceResult.toInstanceDto() = when (this) {
    is InstanceResult.Failure -> buildInstanceDto(
        result = InstanceDto.RESULT_FAILURE,
        information = information,
        latency = latencyInMillis.inWholeMilliseconds,
        error = toInstanceErrorDto(error)
    )
    is InstanceResult.Success -> buildInstanceDto(
        result = InstanceDto.RESULT_SUCCESS,
        information = information,
        latency = latencyInMillis.inWholeMilliseconds,
        creativeId = creativeId
    )
    is InstanceResult.Unused -> buildInstanceDto(
        result = InstanceDto.RESULT_UNUSED,
        information = information
    )
}

/**
 * Null defaults let each branch pass only the fields its outcome has.
 */
private fun buildInstanceDto(
    result: Int,
    information: InstanceInformation,
    latency: Long? = null,
    creativeId: String? = null,
    error: InstanceErrorDto? = null
) = InstanceDto(
    result = result,
    id = information.id,
    name = information.name,
    classname = information.classname,
    ecpm = information.ecpm,
    latency = latency,
    creativeId = creativeId,
    error = error
)
