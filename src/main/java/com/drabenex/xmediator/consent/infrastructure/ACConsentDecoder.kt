/*
 * Parses an additional consent string of the form version~ids into a list of vendor id strings and
 * answers membership queries against it.
 */
package com.drabenex.xmediator.consent.infrastructure

import com.drabenex.xmediator.consent.domain.ConsentDecoder
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.consent.consent

internal class ACConsentDecoder: ConsentDecoder {

    private var userConsentedList: List<String>? = null
    private var version: String? = null

    override fun hasConsent(vendorId: Int): Boolean? {
        // Null until a supported string with an id section is set. Ids compare as text, so a
        // stored "035" would not match 35.
        return userConsentedList?.contains(vendorId.toString())
    }

    override fun setConsent(consent: String?) {
        if (consent == null) {
            version = null
            userConsentedList = null
            return
        }

        // Example: "2~1.35.41" splits to ["2", "1.35.41"], giving version "2" and ids ["1", "35",
        // "41"], so hasConsent(35) is true.
        val list = consent.split("~")

        if (list.isNotEmpty()) {
            version = list[0]
            userConsentedList = null

            // Only versions 1 and 2 with an id section are parsed; any other string leaves no ids.
            if (isSupportedVersion() && list.size > 1) {
                extractAC(list)
            }
        } else {
            XMediatorLogger.error(Category.consent) { "Invalid additional consent string: $consent" }
        }
    }

    private fun isSupportedVersion(): Boolean = version == "1" || version == "2"

    private fun extractAC(acString: List<String>) {
        userConsentedList = acString[1].split(".")
    }
}
