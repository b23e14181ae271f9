package com.drabenex.xmediator.core.domain.consent

import android.content.Context
import com.drabenex.xmediator.consent.ConsentResolverInternal

/**
 * Reads the stored consent and the CMP values held on this device at each call.
 */
internal class LocalCMPEnrichedConsentRepository(
    private val context: Context,
    private val consentRepository: ConsentInformationRepository,
    private val consentResolver: ConsentResolverInternal,
) : CMPEnrichedConsentRepository {

    override suspend fun get() = CMPEnrichedConsent(
        consentInformation = consentRepository.get(),
        tcString = consentResolver.tcString,
        acString = consentResolver.acString,
        usPrivacyString = consentResolver.usPrivacyString,
        gdprApplies = consentResolver.gdprApplies,
        cmpSdkId = readCmpSdkId(),
        economicArea = consentRepository.getEconomicArea(),
        cmpAutomationResult = consentRepository.getCMPAutomationResult(),
    )

    // The IAB key the CMP writes into the app's default shared preferences.
    private fun readCmpSdkId(): Int? = runCatching {
        context.applicationContext
            .getSharedPreferences(context.applicationContext.packageName + "_preferences", Context.MODE_PRIVATE)
            .takeIf { it.contains(CMP_SDK_ID_KEY) }
            ?.getInt(CMP_SDK_ID_KEY, -1)
    }.getOrNull()

    private companion object {
        const val CMP_SDK_ID_KEY = "IABTCF_CmpSdkID"
    }
}
