package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider

/**
 * The device data sent with requests: the device properties gathered so far plus the xifa.
 */
internal class DeviceProviderDefault(
    private val xIfaProvider: XIfaProvider,
    private val childDirectedClearProcessor: ChildDirectedClearProcessorDefault,
) {
    suspend fun provide(): Map<String, Any?> = childDirectedClearProcessor.process(
        DeviceProperties.getInfoMap(InfoLevel.MEDIUM) + (XIFA_KEY to xIfaProvider.provide())
    )

    private companion object {
        const val XIFA_KEY = "xifa"
    }
}
