package com.drabenex.xmediator.consent.domain

/**
 * Reads the stored consent values and reports them, and every later change, to its listeners.
 */
interface ConsentReader {
    fun init()
    fun setConsentListener(consentListener: ConsentListener)
}
