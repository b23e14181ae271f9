package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * The network selected for in-app testing, while it is one of the testable networks; null when
 * none is selected or the selected one can't be tested in this session.
 */
class GetSelectedNetwork(
    debuggingSuiteRepository: DebuggingSuiteRepository,
    private val selectedNetworkRepository: DataStoreSelectedNetworkRepository,
    networkStatusService: NetworkStatusMapperService,
) {
    private val getTestableNetworks = GetTestableNetworks(debuggingSuiteRepository, networkStatusService)

    fun executeAsFlow(): Flow<String?> =
        combine(
            getTestableNetworks.execute(),
            selectedNetworkRepository.selectedNetwork(),
        ) { testableNetworks, selectedNetwork ->
            selectedNetwork?.takeIf { name -> testableNetworks.any { it.partnerName == name } }
        }.distinctUntilChanged()

    suspend fun execute(): String? = executeAsFlow().first()
}
