package com.drabenex.android.xmediator.unityproxy.cmp

/**
 * Implemented on the Unity side; error is null when the form closed without an error.
 */
interface UnityShowPrivacyFormCallback {
    fun onComplete(error: String?)
}
