/*
 * Exposes the networks consent flow of NetworksConsentService unchanged, as a single action the
 * privacy view models can depend on.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworksConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworksConsentService
import kotlinx.coroutines.flow.Flow

class GetNetworksConsent(
    private val networksConsentService: NetworksConsentService,
) {
    fun execute(): Flow<NetworksConsent> = networksConsentService.getNetworksStatus()
}
