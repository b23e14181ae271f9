/*
 * Reads and stores whether this device is marked as a test device.
 */
package com.drabenex.xmediator.core.domain.tracking

interface TestDeviceSettingsRepository {
    suspend fun isTestDevice(): Boolean

    suspend fun setTestDevice(isTestDevice: Boolean)
}
