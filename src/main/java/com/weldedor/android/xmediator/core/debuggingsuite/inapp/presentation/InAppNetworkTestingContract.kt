/*
 * Declares what the in-app testing screen needs: flows of testable networks and the current
 * selection to observe, two user actions, and onCleared, which the activity calls when it is
 * destroyed.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import kotlinx.coroutines.flow.Flow

interface InAppNetworkTestingContract {
    val testableNetworks: Flow<List<NetworkStatus.Successful>>
    val selectedNetwork: Flow<String?>
    fun onNetworkSelected(networkName: String)
    fun onFinishTestClicked()
    fun onCleared()
}
