/*
 * Pushes a per-vendor user consent value into the AppLovin SDK. updateConsentResolver reads a
 * numeric vendor id from the params, asks ConsentUtils for that vendor's consent and passes it on
 * only when both are present. It always writes a debug log, whether or not a value was set.
 */
package com.drabenex.xmediator.mediation.applovin.utils

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.ConsentUtils

object Consent {

    internal fun Map<String, Any?>.isConsentResolverEnabled(): Boolean {
        val key = "adapter_consent_resolver"
        // A missing key or a non-Boolean value counts as disabled.
        return get(key) as? Boolean ?: false
    }

    @Suppress("NewApi")
    internal fun updateConsentResolver(params: Map<String, Any?>, context: Context) {
        val log = StringBuilder("Setting setHasUserConsent of vendorId:")

        val vendorId = params.getVendorId()
        // With no usable vendor id nothing is set, and the log holds only its prefix.
        vendorId?.let {
            log.append(" $it")
            // A null consent leaves AppLovin's current setting untouched.
            ConsentUtils.hasAcConsent(it)?.let { consent ->
                log.append(" with value: $consent")
                AppLovinPrivacySettings.setHasUserConsent(consent, context)
            }
        }

        XMediatorLogger.debug(Category.AppLovin) {
            log.toString()
        }
    }

    /**
     * Reads the AC vendor id from the params, if it is present as a numeric string
     */
    private fun Map<String, Any?>.getVendorId(): Int? {
        val key = "ac_vendor_id"
        // Only a String parses, e.g. "123" gives 123, while an Int 123 or "12a" gives null.
        return (get(key) as? String)?.toIntOrNull()
    }
}
