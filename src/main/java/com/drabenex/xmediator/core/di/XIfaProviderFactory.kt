/*
 * Creates the XIfa provider over the same xmediator_datastore file the test-device settings
 * repository uses.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DataStoreXIfaProvider

internal object XIfaProviderFactory : () -> DataStoreXIfaProvider? {

    override fun invoke(): DataStoreXIfaProvider {
        return DataStoreXIfaProvider(DIComponent.application.xMediatorDataStore)
    }

}
