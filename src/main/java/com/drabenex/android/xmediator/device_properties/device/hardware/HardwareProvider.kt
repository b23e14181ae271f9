/*
 * Reports the device's build identifiers, screen metrics and CPU ABIs as a map keyed by the
 * lowercase Key names, adding entries as the requested InfoLevel rises. The screen entries need
 * the Application set by initialize, and close clears it again.
 */
package com.drabenex.android.xmediator.device_properties.device.hardware

import android.app.Application
import android.os.Build

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key

class HardwareProvider : PropertyProvider {

    private var application: Application? = null

    override fun initialize(application: Application) {
        this.application = application
    }

    /**
     * Maker and model always; the screen from MEDIUM on; the CPU ABIs at HIGH.
     */
    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> = buildMap {
        put(key(Key.HARDWARE_MANUFACTURER), Build.MANUFACTURER.orEmpty())
        put(key(Key.HARDWARE_MODEL), Build.MODEL.orEmpty())
        put(key(Key.HARDWARE_DEVICE), Build.DEVICE.orEmpty())
        // Null before initialize or after close; then the screen keys are left out even at MEDIUM
        // or HIGH.
        val metrics = application?.resources?.displayMetrics
        if (infoLevel >= InfoLevel.MEDIUM && metrics != null) {
            put(key(Key.HARDWARE_SCREEN_WIDTH), metrics.widthPixels)
            put(key(Key.HARDWARE_SCREEN_HEIGHT), metrics.heightPixels)
            put(key(Key.HARDWARE_SCREEN_DENSITY), metrics.density)
        }
        if (infoLevel >= InfoLevel.HIGH) {
            // The ABI names become one string, each separated by a single comma with no space.
            put(key(Key.HARDWARE_ABIS), Build.SUPPORTED_ABIS.joinToString(","))
        }
    }

    override fun close() {
        application = null
    }
}
