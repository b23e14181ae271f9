/*
 * An immutable map of typed properties, filled through Builder or buildCustomProperties.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * Typed key/value pairs sent along with an ad request.
 */
class CustomProperties internal constructor(private val values: Map<String, Any>) {

    /**
     * Public constructor giving empty properties.
     */
    constructor() : this(emptyMap())

    fun toMap(): Map<String, Any> = values

    /**
     * Two instances are equal when their maps hold the same keys and values.
     */
    override fun equals(other: Any?) = other is CustomProperties && other.values == values

    override fun hashCode() = values.hashCode()

    override fun toString() = values.toString()

    class Builder {
        // Adding a key twice keeps only the last value, whatever its type.
        private val values = mutableMapOf<String, Any>()

        fun addBoolean(key: String, value: Boolean) = apply { values[key] = value }
        fun addInt(key: String, value: Int) = apply { values[key] = value }
        fun addLong(key: String, value: Long) = apply { values[key] = value }
        fun addFloat(key: String, value: Float) = apply { values[key] = value }
        fun addDouble(key: String, value: Double) = apply { values[key] = value }
        fun addString(key: String, value: String) = apply { values[key] = value }
        // toSet makes a new set, so later changes to a mutable set passed in do not show up in the
        // properties.
        fun addStringSet(key: String, value: Set<String>) = apply { values[key] = value.toSet() }

        // toMap makes a snapshot, so a builder used again does not change properties already
        // built.
        fun build() = CustomProperties(values.toMap())
    }
}

/**
 * Example: buildCustomProperties { addInt("level", 3) } gives a map holding "level" with the value
 * 3.
 */
fun buildCustomProperties(block: CustomProperties.Builder.() -> Unit): CustomProperties =
    CustomProperties.Builder().apply(block).build()
