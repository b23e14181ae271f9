package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Before the SDK is initialized there is nothing to test: no networks, no selection, and clicks do
 * nothing.
 */
class NotInitializedInAppNetworkTestingViewModel : InAppNetworkTestingContract {
    override val testableNetworks: Flow<List<NetworkStatus.Successful>> = flowOf(emptyList())
    override val selectedNetwork: Flow<String?> = flowOf(null)
    override fun onNetworkSelected(networkName: String) = Unit
    override fun onFinishTestClicked() = Unit
    override fun onCleared() = Unit
}
