/*
 * Decodes a TC string with the IAB TCF decoder library and answers whether a vendor id is in its
 * vendor consent set.
 */
package com.drabenex.xmediator.consent.infrastructure

import com.drabenex.xmediator.consent.domain.ConsentDecoder
import com.drabenex.xmediator.consent.consent
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.iabtcf.decoder.TCString
import com.iabtcf.exceptions.TCStringDecodeException

internal class TCConsentDecoder : ConsentDecoder {

    private var tcString: TCString? = null

    override fun hasConsent(vendorId: Int): Boolean? {
        return try {
            // Returns null when no string is decoded. A TCStringDecodeException while reading
            // vendor consent is logged and also yields null.
            tcString?.vendorConsent?.contains(vendorId)
        } catch (e: TCStringDecodeException) {
            XMediatorLogger.error(Category.consent) { "Error reading vendor consent: ${e.message}" }
            null
        }
    }

    override fun setConsent(consent: String?) {
        if (consent == null) {
            tcString = null
            return
        }
        try {
            tcString = TCString.decode(consent)
        } catch (e: Throwable) {
            XMediatorLogger.error(Category.consent) { "Error decoding TC string $consent: ${e.message}" }
        }
    }
}
