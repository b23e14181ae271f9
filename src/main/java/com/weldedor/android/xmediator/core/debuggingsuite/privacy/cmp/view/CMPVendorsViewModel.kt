/*
 * Exposes the networks' consent state to a view. On construction it launches a coroutine in its
 * scope that collects the GetNetworksConsent flow into a state flow, and onCleared cancels that
 * scope.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.cmp.view

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworksConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetNetworksConsent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CMPVendorsViewModel(
    private val getNetworksConsent: GetNetworksConsent,
    private val viewModelScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().computation)
) {

    /**
     * Cancellation is ignored here. Any other uncaught failure from the collecting coroutine is
     * printed, and the state keeps its last value.
     */
    private val exceptionHandler =
        CoroutineExceptionHandler { _, exception ->
            if (exception is CancellationException) {
                return@CoroutineExceptionHandler
            }
            exception.printStackTrace()
        }

    /**
     * NotAvailable is what observers see until the first result arrives.
     */
    private val _networksConsent = MutableStateFlow<NetworksConsent>(NetworksConsent.NotAvailable)
    val networksConsent: Flow<NetworksConsent> = _networksConsent

    init {
        viewModelScope.launch(
            exceptionHandler
        ) {
            getNetworksConsent.execute().collect { result ->
                _networksConsent.value = result
            }
        }
    }

    /**
     * This cancels the whole scope, even one passed in by the caller, so any later launch in it is
     * cancelled at once and the object should not be reused.
     */
    fun onCleared() {
        viewModelScope.cancel()
    }
}
