/*
 * Connects the selected-network actions to the main menu. On construction it starts collecting
 * GetSelectedNetwork's flow into a state flow that the screen observes. Finishing a test clears
 * the selection on the same scope and logs once clearing returns. onCleared cancels that scope, so
 * later launches never run.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.main.presentation

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class MainMenuViewModel(
    private val getSelectedNetwork: GetSelectedNetwork,
    private val clearSelectedNetwork: ClearSelectedNetwork,
    private val coroutineScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().computation),
) : MainMenuContract {
    /**
     * Starts at null, so observers see no network until the first value is collected. A state flow
     * also skips values equal to the current one.
     */
    private val _selectedNetwork = MutableStateFlow<String?>(null)
    override val selectedNetwork: Flow<String?> = _selectedNetwork

    /**
     * Runs for the scope's whole lifetime and stops only when onCleared cancels it.
     */
    init {
        coroutineScope.launch {
            getSelectedNetwork.executeAsFlow()
                .collect(_selectedNetwork::emit)
        }
    }

    override fun onFinishTestClicked() {
        coroutineScope.launch {
            clearSelectedNetwork.execute()
            XMediatorLogger.info(Category.debuggingSuite) { "Finish test clicked" }
        }
    }

    /**
     * Cancels the collector from init and any pending finish-test work; the scope cannot be reused
     * afterwards.
     */
    override fun onCleared() {
        coroutineScope.cancel()
    }
}
