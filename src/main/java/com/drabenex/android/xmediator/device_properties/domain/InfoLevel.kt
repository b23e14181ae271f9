package com.drabenex.android.xmediator.device_properties.domain

/**
 * How much information is asked for; ordered, so a level includes every level below it.
 */
enum class InfoLevel {
    UNSET,
    LOW,
    MEDIUM,
    HIGH,
}
