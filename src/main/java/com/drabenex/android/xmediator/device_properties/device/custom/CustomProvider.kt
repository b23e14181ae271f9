/*
 * Stores custom key-value properties in three maps, one for each info level, and returns them
 * merged by the requested level. addProperty picks the target map from its level. getInfoMap
 * layers the low map with whichever medium and high maps that level admits.
 */
package com.drabenex.android.xmediator.device_properties.device.custom

import android.app.Application

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider

internal class CustomProvider(private val infoLevel: InfoLevel = InfoLevel.LOW) : PropertyProvider {

    private var lowMap = mutableMapOf<String, Any>()
    private var mediumMap = mutableMapOf<String, Any>()
    private var highMap = mutableMapOf<String, Any>()

    override fun initialize(application: Application) {
        lowMap = mutableMapOf()
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        val overriddenInfoLevel = when (infoLevel) {
            // UNSET falls back to the level given at construction, which is LOW by default, so a
            // call with no level gets only the low entries.
            InfoLevel.UNSET -> this.infoLevel
            else -> infoLevel
        }
        // On duplicate keys, medium or high entries override low ones. For example, MEDIUM yields
        // the low plus medium entries, and HIGH all three.
        return lowMap + getMediumMap(overriddenInfoLevel) + getHighMap(overriddenInfoLevel)
    }

    private fun getHighMap(infoLevel: InfoLevel) = if (infoLevel == InfoLevel.HIGH) highMap else emptyMap()

    private fun getMediumMap(infoLevel: InfoLevel) = if (infoLevel == InfoLevel.MEDIUM || infoLevel == InfoLevel.HIGH) mediumMap else emptyMap()

    override fun close() {
        lowMap.clear()
    }

    fun addProperty(property: Pair<String, Any>, infoLevel: InfoLevel = InfoLevel.LOW) {
        when (infoLevel) {
            // UNSET is stored with the LOW entries, so it shows up at every requested level.
            InfoLevel.LOW, InfoLevel.UNSET -> lowMap[property.first] = property.second
            InfoLevel.MEDIUM -> mediumMap[property.first] = property.second
            InfoLevel.HIGH -> highMap[property.first] = property.second
        }
    }
}
