package com.drabenex.xmediator.core.api.entities

/**
 * Settings for initialization; [placementIds] names the placements the app will use.
 */
data class InitSettings @JvmOverloads constructor(
    val clientVersion: String? = null,
    val test: Boolean = false,
    val verbose: Boolean = false,
    val userProperties: UserProperties? = null,
    val consentInformation: ConsentInformation? = null,
    val placementIds: List<String> = emptyList(),
)
