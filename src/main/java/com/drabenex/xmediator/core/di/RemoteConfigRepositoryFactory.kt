/*
 * Creates a DataStoreRemoteConfigRepository over the application's xMediatorDataStore, and returns
 * a new repository object on every invoke.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreRemoteConfigRepository

internal class RemoteConfigRepositoryFactory : (() -> DataStoreRemoteConfigRepository) {
    override fun invoke(): DataStoreRemoteConfigRepository {
        return DataStoreRemoteConfigRepository(
            dataStore = DIComponent.application.xMediatorDataStore
        )
    }
}
