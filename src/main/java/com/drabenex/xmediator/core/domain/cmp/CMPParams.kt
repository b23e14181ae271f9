/*
 * Settings passed to the consent provider when requesting consent info.
 */
package com.drabenex.xmediator.core.domain.cmp

import com.drabenex.xmediator.core.api.entities.CMPDebugSettings

data class CMPParams(
    val isChildDirected: Boolean,
    val cmpDebugSettings: CMPDebugSettings?,
)
