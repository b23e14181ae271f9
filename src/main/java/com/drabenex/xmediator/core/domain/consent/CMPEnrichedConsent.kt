package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.cmp.CMPAutomationResult

/**
 * The consent the app set together with what the CMP left in the IAB keys. gdprApplies is -1
 * while unknown.
 */
data class CMPEnrichedConsent(
    val consentInformation: ConsentInformation,
    val tcString: String?,
    val acString: String?,
    val usPrivacyString: String?,
    val gdprApplies: Int,
    val cmpSdkId: Int?,
    val economicArea: String?,
    val cmpAutomationResult: CMPAutomationResult?,
) {
    val isChildDirected: Boolean get() = consentInformation.isChildDirected == true
}
