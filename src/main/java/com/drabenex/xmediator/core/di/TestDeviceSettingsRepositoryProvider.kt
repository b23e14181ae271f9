/*
 * Supplies a DataStore-backed test-device settings repository over the application's
 * xmediator_datastore file. The nullable function type is narrowed so that each call returns a new
 * instance.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.DataStoreTestDeviceSettingsRepository

internal object TestDeviceSettingsRepositoryProvider :
    () -> DataStoreTestDeviceSettingsRepository? {

    override fun invoke(): DataStoreTestDeviceSettingsRepository {
        return DataStoreTestDeviceSettingsRepository(DIComponent.application.xMediatorDataStore)
    }
}
