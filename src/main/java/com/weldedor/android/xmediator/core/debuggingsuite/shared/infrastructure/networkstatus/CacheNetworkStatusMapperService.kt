/*
 * Caches the network statuses for the last partner list, so a repeated request with the same
 * partners skips remapping. On a miss it maps the partners through the wrapped mapper service and
 * appends whatever each extra provider returns for them. It then stores the result together with
 * the partner list, all on the IO dispatcher.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import kotlinx.coroutines.withContext

class CacheNetworkStatusMapperService(
    private val networkStatusMapperService: NetworkStatusMapperService,
    private val networkStatusProviders: List<NetworkStatusProvider>,
    private val coroutineDispatchers: CoroutineDispatchers
) : NetworkStatusMapperService {

    private var savedPartners: List<Partner> = emptyList()
    private var savedNetworkStatuses: List<NetworkStatus> = emptyList()

    override suspend fun toNetworksStatus(partners: List<Partner>): List<NetworkStatus> = withContext(coroutineDispatchers.IO) {
        // Both cache fields start empty, so an empty partner list on the first call returns the
        // empty cached result without asking the mapper or the providers.
        if (partners.areSaved()) {
            savedNetworkStatuses
        } else {
            val additionalNetworkStatuses = networkStatusProviders
                .map { it.provideFor(partners) }
                .flatten()

            savedNetworkStatuses = networkStatusMapperService.toNetworksStatus(partners) + additionalNetworkStatuses
            savedPartners = partners

            savedNetworkStatuses
        }
    }

    // Same partners as the cached ones, regardless of order
    private fun List<Partner>.areSaved(): Boolean =
        if (savedPartners.size != size) {
            false
        } else {
            val tempPartners = toMutableList()
            // Removing each saved partner from a copy compares the lists as multisets: saved [A,
            // A] against [A, B] fails on the second A even though the sizes match.
            savedPartners.all { tempPartners.remove(it) }
        }
}
