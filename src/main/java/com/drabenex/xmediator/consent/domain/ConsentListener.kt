package com.drabenex.xmediator.consent.domain

/**
 * A null string or a gdprApplies of -1 means the value is absent.
 */
interface ConsentListener {
    fun onUpdatedTcString(consent: String?)
    fun onUpdatedAcConsent(consent: String?)
    fun onUpdatedGdprApplies(applies: Int)
    fun onUpdatedUsPrivacy(consent: String?)
}
