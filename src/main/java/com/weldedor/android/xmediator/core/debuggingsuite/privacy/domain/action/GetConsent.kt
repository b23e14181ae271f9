/*
 * Builds a flow that emits a Consent snapshot for each successful initialization status and
 * nothing otherwise. Each snapshot combines the values stored in the consent repository with the
 * current CMP strings and GDPR flag read through ConsentUtils. PrivacySettingsViewModel collects
 * it into its consent state.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action

import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.weldedor.android.xmediator.core.api.ConsentUtils
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.Consent
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Emits the consent once initialization has succeeded, when the consent store and resolver are
 * set up; nothing before.
 */
class GetConsent(
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val consentRepository: ConsentInformationRepository,
) {
    /**
     * If the status never becomes Success, the flow emits nothing, and collectors keep whatever
     * default they started with.
     */
    fun execute(): Flow<Consent> =
        debuggingSuiteRepository.getInitializationStatus()
            .filter { it == InitializationStatus.Success }
            .map {
                // Read inside map, so each Success emission takes a fresh snapshot rather than one
                // cached when the flow was built.
                val consentInformation = consentRepository.get()
                Consent(
                    hasUserConsent = consentInformation.hasUserConsent,
                    doNotSell = consentInformation.doNotSell,
                    isChildDirected = consentInformation.isChildDirected,
                    gdprApplies = ConsentUtils.getGdprApplies(),
                    tcString = ConsentUtils.getTcString(),
                    acString = ConsentUtils.getAcString(),
                    usPrivacyString = ConsentUtils.getUsPrivacyString(),
                )
            }
}
