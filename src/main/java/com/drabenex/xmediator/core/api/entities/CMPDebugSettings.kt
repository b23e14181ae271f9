/*
 * CMP test settings; no geography is set by default.
 */
package com.drabenex.xmediator.core.api.entities

data class CMPDebugSettings @JvmOverloads constructor(
    val cmpDebugGeography: CMPDebugGeography? = null,
)
