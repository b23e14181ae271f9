/*
 * Checks under Robolectric that DeviceProperties merges every provider's keys with the custom
 * properties and filters the result by InfoLevel. The single test adds custom properties both
 * before and after initialize, then compares a LOW map with a HIGH map.
 */
package com.drabenex.android.xmediator.device_properties

import android.os.Build

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DevicePropertiesTest {

    @Test
    fun infoMapHoldsEveryProvidersKeysAndTheCustomPropertiesByLevel() {
        val application = RuntimeEnvironment.getApplication()
        // These are set before initialize and must survive it, each with its own level.
        DeviceProperties.addCustomProperty("campaign" to "spring", InfoLevel.HIGH)
        DeviceProperties.addCustomProperty("channel" to "store", InfoLevel.MEDIUM)
        runBlocking { DeviceProperties.initialize(application, DeviceProperties.allProviders) }
        // Added after initialize with no level. The LOW assertion below shows it is then visible
        // even at LOW.
        DeviceProperties.addCustomProperty(key(Key.TOTAL_CRASH) to 2)

        val low = DeviceProperties.getInfoMap(InfoLevel.LOW)
        val high = DeviceProperties.getInfoMap(InfoLevel.HIGH)

        listOf(
            Key.CONNECTION_TYPE, Key.MEMORY_TOTAL_RAM, Key.HARDWARE_MODEL, Key.SOFTWARE_OS_VERSION,
            Key.LIFECYCLE_STATUS, Key.WEB_VIEW_PACKAGE_NAME,
        ).forEach { assertTrue("$it", low.containsKey(key(it))) }
        // The OS version is stored as the API level turned into a String, not as an Int.
        assertEquals(Build.VERSION.SDK_INT.toString(), low[key(Key.SOFTWARE_OS_VERSION)])
        // The incremental build string is a HIGH-only key: absent from LOW, present in HIGH.
        assertFalse(low.containsKey(key(Key.SOFTWARE_OS_VERSION_INCREMENTAL)))
        assertTrue(high.containsKey(key(Key.SOFTWARE_OS_VERSION_INCREMENTAL)))
        assertTrue(high.containsKey(key(Key.HARDWARE_ABIS)))
        assertEquals(2, low[key(Key.TOTAL_CRASH)])
        // A HIGH custom property is filtered out of the LOW map.
        assertEquals(null, low["campaign"])
        assertEquals("spring", high["campaign"])
        // channel was added at MEDIUM and appears in HIGH, so a map at a higher level includes
        // lower-level entries.
        assertEquals("store", high["channel"])
        // getCustomProperty looks up by Key and returns the value with its Int type intact.
        assertEquals(2, DeviceProperties.getCustomProperty(Key.TOTAL_CRASH))
    }
}
