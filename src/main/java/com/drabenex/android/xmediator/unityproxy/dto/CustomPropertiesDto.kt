/*
 * Collects loosely typed key/value pairs, filled through the static put helpers, and turns them
 * into CustomProperties by dispatching on each value's runtime type. Callers fill a mutable map,
 * wrap it in the DTO, then call toCustomProperties.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.buildCustomProperties

class CustomPropertiesDto(
    val properties: Map<String, Any>
) {
    fun toCustomProperties(): CustomProperties {
        return buildCustomProperties {
            // Values of any other type, such as a Short or a Map, match no branch and are silently
            // dropped.
            properties.forEach { (key, value) ->
                when (value) {
                    is Boolean -> addBoolean(key, value)
                    is Int -> addInt(key, value)
                    is Long -> addLong(key, value)
                    is Float -> addFloat(key, value)
                    is Double -> addDouble(key, value)
                    is String -> addString(key, value)
                    is Collection<*> -> addStringSet(key, value.map { it.toString() }.toSet())
                    is Array<*> -> addStringSet(key, value.map { it.toString() }.toSet())
                }
            }
        }
    }

    companion object {
        /**
         * Each helper overwrites any existing entry under the same key.
         */
        @JvmStatic
        fun putInt(map: MutableMap<String, Any>, key: String, value: Int) {
            map.put(key, value)
        }

        @JvmStatic
        fun putFloat(map: MutableMap<String, Any>, key: String, value: Float) {
            map.put(key, value)
        }

        @JvmStatic
        fun putDouble(map: MutableMap<String, Any>, key: String, value: Double) {
            map.put(key, value)
        }

        @JvmStatic
        fun putString(map: MutableMap<String, Any>, key: String, value: String) {
            map.put(key, value)
        }

        @JvmStatic
        fun putBool(map: MutableMap<String, Any>, key: String, value: Boolean) {
            map.put(key, value)
        }

        @JvmStatic
        fun putStringSet(map: MutableMap<String, Any>, key: String, value: Array<String>) {
            // The array is stored as is; the Array branch of toCustomProperties later turns it
            // into a set.
            map.put(key, value)
        }
    }
}
