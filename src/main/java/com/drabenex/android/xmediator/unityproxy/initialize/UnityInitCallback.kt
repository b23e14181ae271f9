package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto

/**
 * Implemented on the Unity side.
 */
interface UnityInitCallback {
    fun onInitCompleted(initResult: InitResultDto)
}
