/*
 * Removes the stored in-app testing selection by delegating to the repository's clear, which
 * suspends until the change is written.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository

class ClearSelectedNetwork(
    private val selectedNetworkRepository: DataStoreSelectedNetworkRepository,
) {
    suspend fun execute() = selectedNetworkRepository.clear()
}
