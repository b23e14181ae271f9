package com.drabenex.xmediator.consent.domain

/**
 * The consent signals of the IAB frameworks (TCF, Google's Additional Consent, US privacy) as the
 * app's CMP stored them.
 */
interface ConsentResolver {
    val tcString: String?
    val acString: String?
    val usPrivacyString: String?
    val gdprApplies: Int

    fun hasTcConsent(vendorId: Int): Boolean?
    fun hasAcConsent(vendorId: Int): Boolean?
    fun init()
}
