/*
 * What a report screen observes, as three flows, plus the two calls it makes back: a share tap and
 * onCleared.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.ShareInfo
import kotlinx.coroutines.flow.Flow

interface IntegrationReportContract {
    val appInfoUI: Flow<AppInfoUI>
    val networkInfo: Flow<NetworkInfo>
    val shareInfo: Flow<ShareInfo>
    fun onShareClicked()
    fun onCleared()
}
