/*
 * Gives static accessors, callable from Java, for consent values. Each one reads
 * DIComponent.consentResolver on every call rather than caching it.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.di.DIComponent

object ConsentUtils {
    @JvmStatic
    fun getTcString(): String? = DIComponent.consentResolver.tcString

    @JvmStatic
    fun getAcString(): String? = DIComponent.consentResolver.acString

    @JvmStatic
    fun getUsPrivacyString(): String? = DIComponent.consentResolver.usPrivacyString

    @JvmStatic
    fun getGdprApplies(): Int = DIComponent.consentResolver.gdprApplies
    @JvmStatic
    fun hasTcConsent(vendorId: Int): Boolean? = DIComponent.consentResolver.hasTcConsent(vendorId)
    @JvmStatic
    fun hasAcConsent(vendorId: Int): Boolean? = DIComponent.consentResolver.hasAcConsent(vendorId)
}
