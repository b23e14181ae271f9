/*
 * Converts a debug geography between a nullable integer and CMPDebugSettings in both directions,
 * keeping null as null so an unset geography stays unset.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CMPDebugGeography
import com.drabenex.xmediator.core.api.entities.CMPDebugSettings

class CMPDebugSettingDto(private val cmpDebugGeography: Int?) {
    internal fun toCMPDebugSettings() = CMPDebugSettings(
        cmpDebugGeography = cmpDebugGeography?.let { CMPDebugGeography.from(it) }
    )

    companion object {
        internal fun from(cmpDebugSettings: CMPDebugSettings) = CMPDebugSettingDto(
            cmpDebugGeography = cmpDebugSettings.cmpDebugGeography?.value
        )
    }
}
