package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain

/**
 * The consent the app gave the SDK together with what the consent resolver reads from the CMP.
 */
data class Consent(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
    val gdprApplies: Int,
    val tcString: String?,
    val acString: String?,
    val usPrivacyString: String?,
)
