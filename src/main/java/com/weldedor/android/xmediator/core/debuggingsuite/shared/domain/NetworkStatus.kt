package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

/**
 * Whether a partner's adapter is in the app and, when it is, the versions it carries.
 */
sealed class NetworkStatus {
    abstract val partnerId: String
    abstract val partnerName: String

    data class Successful(
        override val partnerId: String,
        override val partnerName: String,
        val sdkVersion: String,
        val adapterVersion: String,
    ) : NetworkStatus()

    data class MissingAdapter(
        override val partnerId: String,
        override val partnerName: String,
        val error: String? = null,
    ) : NetworkStatus()
}
