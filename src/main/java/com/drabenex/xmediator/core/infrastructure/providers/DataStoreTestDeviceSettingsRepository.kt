/*
 * Keeps, as a DataStore boolean, whether this device is marked as a test device.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import kotlinx.coroutines.flow.first

class DataStoreTestDeviceSettingsRepository(
    private val dataStore: DataStore<Preferences>,
) : TestDeviceSettingsRepository {

    /**
     * Reads one snapshot of the store and gives false when the flag was never set.
     */
    override suspend fun isTestDevice(): Boolean = dataStore.data.first()[TEST_DEVICE_KEY] ?: false

    override suspend fun setTestDevice(isTestDevice: Boolean) {
        // edit suspends until the value is written, so a later isTestDevice sees the new value.
        dataStore.edit { it[TEST_DEVICE_KEY] = isTestDevice }
    }

    private companion object {
        val TEST_DEVICE_KEY = booleanPreferencesKey("x3m_is_test_device")
    }
}
