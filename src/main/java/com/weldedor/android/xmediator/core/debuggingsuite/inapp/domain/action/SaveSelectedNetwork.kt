/*
 * Stores the chosen network's name by delegating to the repository's save, which replaces any
 * earlier selection.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository

class SaveSelectedNetwork(
    private val selectedNetworkRepository: DataStoreSelectedNetworkRepository,
) {
    suspend fun execute(networkName: String) = selectedNetworkRepository.save(networkName)
}
