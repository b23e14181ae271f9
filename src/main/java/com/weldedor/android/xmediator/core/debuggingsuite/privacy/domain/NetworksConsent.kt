/*
 * Result of checking network consent against the CMP. Either it is not available, or the networks
 * are sorted into five lists by consent outcome.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain

sealed class NetworksConsent {
    object NotAvailable : NetworksConsent()

    data class Success(
        val withTcConsentPurpose: List<NetworkConsent>,
        val withAcConsentPurpose: List<NetworkConsent>,
        val withoutTcfConsentPurpose: List<NetworkConsent>,
        val withoutAcConsentPurpose: List<NetworkConsent>,
        val withoutConsentStatus: List<NetworkConsent>,
    ) : NetworksConsent()
}
