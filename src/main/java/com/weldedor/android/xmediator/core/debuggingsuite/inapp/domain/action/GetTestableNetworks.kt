/*
 * Turns the initialization status flow into a flow of networks that can be tested. On each status
 * emission it either maps the repository's partners to NetworkStatus values and keeps the
 * Successful ones, or emits an empty list. GetSelectedNetwork and the in-app testing view model
 * both build on this flow.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The networks that can be tested: partners of a successful initialization whose adapter is in
 * the app. Empty until initialization succeeds.
 */
class GetTestableNetworks(
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val networkStatusService: NetworkStatusMapperService,
) {
    /**
     * Partners are read and mapped again on every emission, so a repeated Success status
     * recomputes the list.
     */
    fun execute(): Flow<List<NetworkStatus.Successful>> =
        debuggingSuiteRepository.getInitializationStatus().map { status ->
            if (status == InitializationStatus.Success) {
                // filterIsInstance drops every NetworkStatus that is not Successful, so a partner
                // whose adapter is missing is never offered for testing.
                networkStatusService.toNetworksStatus(debuggingSuiteRepository.getPartners())
                    .filterIsInstance<NetworkStatus.Successful>()
            } else {
                // Any status other than Success yields an empty list, and the screen then shows
                // its empty message.
                emptyList()
            }
        }
}
