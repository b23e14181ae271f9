package com.weldedor.android.xmediator.unityproxy

import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.weldedor.android.xmediator.core.api.XMediatorAds

internal fun unityVersionLogMessage(unityVersion: String) = "Unity version: $unityVersion"

/**
 * Unity is told first; the Unity version is logged after onInitCompleted returns.
 */
internal fun initCallbackBackground(callback: UnityInitCallback, initResult: InitResult, unityVersion: String) {
    callback.onInitCompleted(initResult.toInitResultDto())
    XMediatorAdsProxy.logUnityVersion(unityVersion)
}

/**
 * No stored consent reads as consent with every value unknown.
 */
internal val getConsentInformationBlock: () -> ConsentInformationDto = {
    ConsentInformationDto.from(XMediatorAds.getConsentInformation() ?: ConsentInformation())
}
