/*
 * Backs the in-app testing screen with two state flows. In init it starts collecting the testable
 * networks and the validated selection into those flows, on its own scope. User actions launch
 * coroutines that save or clear the stored selection. The state flows are never set by the actions
 * themselves: the change comes back through GetSelectedNetwork's flow. onCleared cancels the
 * scope, which stops both the collectors and any pending action.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The scope defaults to one on the computation dispatcher. Passing a scope lets a caller control
 * where and how long the work runs.
 */
internal class InAppNetworkTestingViewModel(
    private val getTestableNetworks: GetTestableNetworks,
    private val getSelectedNetwork: GetSelectedNetwork,
    private val saveSelectedNetwork: SaveSelectedNetwork,
    private val clearSelectedNetwork: ClearSelectedNetwork,
    private val coroutineScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().computation),
) : InAppNetworkTestingContract {

    /**
     * Starts as an empty list, so observers see no networks until the first emission. As a
     * StateFlow it skips a new value equal to the current one.
     */
    private val _testableNetworks = MutableStateFlow<List<NetworkStatus.Successful>>(emptyList())
    override val testableNetworks: Flow<List<NetworkStatus.Successful>> = _testableNetworks

    /**
     * Null until GetSelectedNetwork emits, and null whenever the stored network is not testable.
     */
    private val _selectedNetwork = MutableStateFlow<String?>(null)
    override val selectedNetwork: Flow<String?> = _selectedNetwork

    /**
     * Each collect suspends for as long as its flow runs, so the two flows need separate launches
     * to be collected side by side.
     */
    init {
        coroutineScope.launch {
            getTestableNetworks.execute().collect { _testableNetworks.value = it }
        }
        coroutineScope.launch {
            getSelectedNetwork.executeAsFlow().collect { _selectedNetwork.value = it }
        }
    }

    /**
     * The saved name reaches selectedNetwork only through GetSelectedNetwork, which passes it on
     * only if it matches a testable partner name. The log line is written after the save
     * completes.
     */
    override fun onNetworkSelected(networkName: String) {
        coroutineScope.launch {
            saveSelectedNetwork.execute(networkName)
            XMediatorLogger.info(Category.debuggingSuite) { "In-app testing network selected: $networkName" }
        }
    }

    /**
     * Clearing the store makes the selection flow emit null, which hides the selection label and
     * the finish button.
     */
    override fun onFinishTestClicked() {
        coroutineScope.launch {
            clearSelectedNetwork.execute()
            XMediatorLogger.info(Category.debuggingSuite) { "Finish test clicked" }
        }
    }

    /**
     * After cancellation, calls to onNetworkSelected or onFinishTestClicked start no work, because
     * launch on a cancelled scope does not run its block.
     */
    override fun onCleared() {
        coroutineScope.cancel()
    }
}
