package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain

/**
 * A partner with the TCF or Additional Consent vendor id its consent is read under, if any.
 */
data class NetworkConsent(
    val id: String,
    val vendorId: Int?,
    val name: String,
)
