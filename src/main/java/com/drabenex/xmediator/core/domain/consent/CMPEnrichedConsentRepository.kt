/*
 * Source of the combined app and CMP consent, read by suspending.
 */
package com.drabenex.xmediator.core.domain.consent

interface CMPEnrichedConsentRepository {
    suspend fun get(): CMPEnrichedConsent
}
