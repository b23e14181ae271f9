package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository

/**
 * Removes the advertising identifiers from device data while the user is marked as child directed.
 */
internal class ChildDirectedClearProcessorDefault(
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
) {
    suspend fun process(device: Map<String, Any?>): Map<String, Any?> =
        if (cmpEnrichedConsentRepository.get().isChildDirected) device - key(CustomKey.ADS_IFA) else device
}
