/*
 * Carries consent flags between Unity and the core ConsentInformation, converting in both
 * directions field by field.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ConsentInformation

/**
 * Consent as Unity passes it; a null flag means unknown.
 */
class ConsentInformationDto(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
    val isCMPAutomationEnabled: Boolean,
    val cmpDebugSettings: CMPDebugSettingDto?,
) {
    /**
     * A null cmpDebugSettings stays null, and the three consent flags keep their nulls, so an
     * unknown answer is never turned into false.
     */
    internal fun toConsentInformation() = ConsentInformation(
        hasUserConsent = hasUserConsent,
        doNotSell = doNotSell,
        isChildDirected = isChildDirected,
        isCMPAutomationEnabled = isCMPAutomationEnabled,
        cmpDebugSettings = cmpDebugSettings?.toCMPDebugSettings(),
    )

    companion object {
        // Reverse of toConsentInformation; a round trip gives back equal values for every field.
        internal fun from(consentInformation: ConsentInformation) = ConsentInformationDto(
            hasUserConsent = consentInformation.hasUserConsent,
            doNotSell = consentInformation.doNotSell,
            isChildDirected = consentInformation.isChildDirected,
            isCMPAutomationEnabled = consentInformation.isCMPAutomationEnabled,
            cmpDebugSettings = consentInformation.cmpDebugSettings?.let { CMPDebugSettingDto.from(it) },
        )
    }
}
