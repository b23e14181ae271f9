/*
 * Creates a DataStoreSelectedNetworkRepository over the application's xMediatorDataStore, which is
 * the same property passed by the stats, native crash and remote config factories.
 */
package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository

internal class LiveTestingRepositoryFactory : (() -> DataStoreSelectedNetworkRepository) {
    override fun invoke(): DataStoreSelectedNetworkRepository {
        return DataStoreSelectedNetworkRepository(
            dataStore = DIComponent.application.xMediatorDataStore
        )
    }
}
