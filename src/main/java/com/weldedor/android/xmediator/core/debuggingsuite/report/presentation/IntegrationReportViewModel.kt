/*
 * Keeps the integration report screen's state in two state flows, which the app-info and
 * networks-info actions fill through collections started at construction. A share click becomes a
 * one-off ShareInfo event built from the latest values of both flows. All work runs on the
 * injected scope, and onCleared cancels it, ending the collections and any pending share.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.ShareInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetAppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetNetworksInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class IntegrationReportViewModel(
    private val getAppInfo: GetAppInfo,
    private val getNetworksInfo: GetNetworksInfo,
    private val coroutineScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().computation),
) : IntegrationReportContract {

    private val _appInfoUI = MutableStateFlow(AppInfoUI.noData())
    override val appInfoUI: Flow<AppInfoUI> = _appInfoUI

    private val _networkInfo = MutableStateFlow<NetworkInfo>(NetworkInfo.SdkNotInitialized)
    override val networkInfo: Flow<NetworkInfo> = _networkInfo

    /**
     * There is no replay or buffer, so a share emitted while nothing collects is dropped, and with
     * collectors the emit suspends until each one takes it.
     */
    private val _shareInfo = MutableSharedFlow<ShareInfo>()
    override val shareInfo: Flow<ShareInfo> = _shareInfo.asSharedFlow()

    init {
        coroutineScope.launch {
            getNetworksInfo.execute().collect { _networkInfo.value = it }
        }

        coroutineScope.launch {
            getAppInfo.execute().collect { _appInfoUI.value = it }
        }
    }

    override fun onShareClicked() {
        coroutineScope.launch {
            // Uses the current snapshots, so a share made before the actions deliver carries
            // AppInfoUI.noData() and SdkNotInitialized.
            _shareInfo.emit(
                ShareInfo.from(
                    _appInfoUI.value,
                    _networkInfo.value,
                )
            )
        }
    }

    override fun onCleared() {
        coroutineScope.cancel()
    }
}
