package com.drabenex.xmediator.core.api.entities

/**
 * The geography a CMP pretends the device is in, for testing its forms.
 */
enum class CMPDebugGeography(val value: Int) {
    Disabled(0),
    EEA(1),
    NotEEA(2);

    companion object {
        fun from(value: Int): CMPDebugGeography? = entries.firstOrNull { it.value == value }
    }
}
