/*
 * Converts each network's initialization result in order and packs them into the array the DTO
 * expects.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.MediationResult

internal fun MediationResult.toMediationResultDto(): MediationResultDto = MediationResultDto(
    networks = networks.map { initResult -> initResult.toNetworkInitResultDto() }
        .toTypedArray()
)
