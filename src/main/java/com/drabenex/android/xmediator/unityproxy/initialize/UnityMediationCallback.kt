/*
 * Callback through which mediation results reach Unity.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto

/**
 * Implemented on the Unity side.
 */
interface UnityMediationCallback {
    fun onMediationCompleted(mediationResult: MediationResultDto)
}
