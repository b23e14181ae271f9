/*
 * Supplies fixed flows for a report opened before the SDK is initialized, so the screen can render
 * without any repository.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.ShareInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Before the SDK is initialized: no app data, no networks, and sharing does nothing.
 */
class IntegrationReportNotInitialized : IntegrationReportContract {
    /**
     * flowOf emits once and completes. Collectors get a single noData snapshot and never an
     * update.
     */
    override val appInfoUI: Flow<AppInfoUI> = flowOf(AppInfoUI.noData())
    override val networkInfo: Flow<NetworkInfo> = flowOf(NetworkInfo.SdkNotInitialized)
    /**
     * emptyFlow completes without emitting, so no share is ever offered, and onShareClicked
     * ignores taps to match.
     */
    override val shareInfo: Flow<ShareInfo> = emptyFlow()
    override fun onShareClicked() = Unit
    override fun onCleared() = Unit
}
