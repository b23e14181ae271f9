package com.drabenex.xmediator.consent.domain

/**
 * Holds one consent string and answers, per vendor, whether it grants consent; null when no
 * usable string is held.
 */
interface ConsentDecoder {
    fun hasConsent(vendorId: Int): Boolean?
    fun setConsent(consent: String?)
}
