package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.utils.XMediatorToggles

private const val CONSENT_PREFIX = "com_weldedor_xmediator_"

/**
 * Adds the consent under the keys the adapters read, e.g. com_weldedor_xmediator_is_child_directed;
 * unknown values are left out.
 */
fun Map<String, Any?>.putConsent(consent: CMPEnrichedConsent): Map<String, Any?> = this + listOf(
    "has_user_consent" to consent.consentInformation.hasUserConsent,
    "do_not_sell" to consent.consentInformation.doNotSell,
    "is_child_directed" to consent.consentInformation.isChildDirected,
    "tc_string" to consent.tcString,
    "ac_string" to consent.acString,
    "us_privacy" to consent.usPrivacyString,
    "gdpr_applies" to consent.gdprApplies.takeIf { it >= 0 },
).filter { it.second != null }.associate { (key, value) -> CONSENT_PREFIX + key to value }

fun InitPartner.addConsentInformation(consent: CMPEnrichedConsent) = copy(params = params.putConsent(consent))

/**
 * Passes the toggles that change adapter behaviour, e.g. adapter_consent_resolver.
 */
fun Map<String, Any?>.putAdapterToggles(): Map<String, Any?> =
    this + ("adapter_consent_resolver" to XMediatorToggles.isConsentResolverEnabled)
