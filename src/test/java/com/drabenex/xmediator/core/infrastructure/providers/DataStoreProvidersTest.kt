/*
 * Checks that the generated xIfa and the test-device flag are kept in the shared DataStore, so new
 * provider instances over the same store return the same values.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.di.xMediatorDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreProvidersTest {

    private val dataStore = RuntimeEnvironment.getApplication().xMediatorDataStore

    @Test
    fun xIfaAndTestDeviceFlagOutliveTheirProviders() = runBlocking {
        val xIfa = DataStoreXIfaProvider(dataStore).provide()
        // The first call generates a 36-character value; a second instance must return that same
        // value, not a new one.
        assertEquals(36, xIfa.length)
        assertEquals(xIfa, DataStoreXIfaProvider(dataStore).provide())

        // Reads false before anything has been set; only the setter's write turns it true for
        // later instances.
        assertFalse(DataStoreTestDeviceSettingsRepository(dataStore).isTestDevice())
        DataStoreTestDeviceSettingsRepository(dataStore).setTestDevice(true)
        assertTrue(DataStoreTestDeviceSettingsRepository(dataStore).isTestDevice())
    }
}
