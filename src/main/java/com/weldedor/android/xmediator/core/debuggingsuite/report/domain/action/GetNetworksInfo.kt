/*
 * Maps each initialization status from the repository to the network section of the report. On
 * Success, the partners stored for that initialization go through the mapper service and come back
 * as network statuses. NotInitialized and Failed both give SdkNotInitialized.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GetNetworksInfo(
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val networkStatusService: NetworkStatusMapperService,
) {
    fun execute(): Flow<NetworkInfo> =
        debuggingSuiteRepository.getInitializationStatus().map { status ->
            if (status == InitializationStatus.Success) {
                // toNetworksStatus suspends, which map's lambda allows. The partners are read when
                // Success arrives, not when execute builds the flow.
                NetworkInfo.Available(networkStatusService.toNetworksStatus(debuggingSuiteRepository.getPartners()))
            } else {
                NetworkInfo.SdkNotInitialized
            }
        }
}
