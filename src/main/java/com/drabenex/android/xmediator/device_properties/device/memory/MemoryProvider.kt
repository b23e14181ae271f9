/*
 * Reports the device's RAM figures from the ActivityManager, reading fresh values on every call.
 * initialize obtains the manager and close drops it, so getInfoMap only has data between the two.
 */
package com.drabenex.android.xmediator.device_properties.device.memory

import android.app.ActivityManager
import android.app.Application
import android.content.Context

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key

class MemoryProvider : PropertyProvider {

    private var activityManager: ActivityManager? = null

    override fun initialize(application: Application) {
        // A safe cast, so a service of another type leaves the manager null instead of throwing.
        activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    }

    /**
     * Memory is read on each call; the available amount is reported from MEDIUM on.
     */
    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        // Before initialize or after close no keys come back at all, not even at LOW or UNSET.
        val manager = activityManager ?: return emptyMap()
        val memoryInfo = ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
        return buildMap {
            // Total RAM and the low-memory flag are reported at every level, UNSET included.
            put(key(Key.MEMORY_TOTAL_RAM), memoryInfo.totalMem)
            put(key(Key.MEMORY_LOW_RAM), memoryInfo.lowMemory)
            if (infoLevel >= InfoLevel.MEDIUM) {
                put(key(Key.MEMORY_AVAILABLE_RAM), memoryInfo.availMem)
            }
        }
    }

    override fun close() {
        activityManager = null
    }
}
