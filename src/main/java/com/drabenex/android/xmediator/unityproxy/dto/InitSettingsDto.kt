/*
 * Init settings as Unity passes them, converted to the core InitSettings.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitSettings

class InitSettingsDto(
    val clientVersion: String?,
    val test: Boolean,
    val verbose: Boolean,
    val placementIds: Array<String>?,
    val userProperties: UserPropertiesDto?,
    val consentInformation: ConsentInformationDto?,
) {
    /**
     * Nested DTOs convert only when present, so absent user properties or consent stay null.
     */
    internal fun toInitSettings() = InitSettings(
        clientVersion = clientVersion,
        test = test,
        verbose = verbose,
        userProperties = userProperties?.toUserProperties(),
        consentInformation = consentInformation?.toConsentInformation(),
        placementIds = placementIds?.toList() ?: emptyList(),
    )
}
