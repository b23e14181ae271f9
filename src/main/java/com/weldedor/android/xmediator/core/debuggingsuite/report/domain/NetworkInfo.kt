package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus

/**
 * The status of each network of the app, or none while the SDK is not initialized.
 */
sealed class NetworkInfo(networks: List<NetworkStatus>) : Iterable<NetworkStatus> by networks {
    object SdkNotInitialized : NetworkInfo(emptyList())
    class Available(networks: List<NetworkStatus>) : NetworkInfo(networks)
}
