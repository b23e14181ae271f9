/*
 * Wire form of the consent state, built from a CMPEnrichedConsent. Three flags come from its
 * consentInformation. The TC, AC and US privacy strings, CMP SDK id and economic area are copied
 * as they are. The four cmp_ fields come from the CMP automation result and are all null when
 * there is no result.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.google.gson.annotations.SerializedName

data class ConsentDTO(
    @SerializedName("has_user_consent") val hasUserConsent: Boolean?,
    @SerializedName("do_not_sell") val doNotSell: Boolean?,
    @SerializedName("is_child_directed") val isChildDirected: Boolean?,
    @SerializedName("tc_string") val tcString: String?,
    @SerializedName("ac_string") val acString: String?,
    @SerializedName("us_privacy") val usPrivacyString: String?,
    @SerializedName("gdpr_applies") val gdprApplies: Int?,
    @SerializedName("cmp_sdk_id") val cmpSdkId: Int?,
    @SerializedName("economic_area") val economicArea: String?,
    @SerializedName("cmp_automation_status") val cmpAutomationStatus: String?,
    @SerializedName("cmp_name") val cmpName: String?,
    @SerializedName("cmp_version") val cmpVersion: String?,
    @SerializedName("cmp_can_request_ads") val cmpCanRequestAds: Boolean?,
) {
    companion object {
        /**
         * gdprApplies is sent only when it is zero or more, so -1 becomes null while 0 and 1 pass
         * through. cmpAutomationStatus is the status code's enum name.
         */
        fun from(consent: CMPEnrichedConsent) = ConsentDTO(
            hasUserConsent = consent.consentInformation.hasUserConsent,
            doNotSell = consent.consentInformation.doNotSell,
            isChildDirected = consent.consentInformation.isChildDirected,
            tcString = consent.tcString,
            acString = consent.acString,
            usPrivacyString = consent.usPrivacyString,
            gdprApplies = consent.gdprApplies.takeIf { it >= 0 },
            cmpSdkId = consent.cmpSdkId,
            economicArea = consent.economicArea,
            cmpAutomationStatus = consent.cmpAutomationResult?.statusCode?.name,
            cmpName = consent.cmpAutomationResult?.cmpName,
            cmpVersion = consent.cmpAutomationResult?.cmpVersion,
            cmpCanRequestAds = consent.cmpAutomationResult?.canRequestAds,
        )
    }
}
