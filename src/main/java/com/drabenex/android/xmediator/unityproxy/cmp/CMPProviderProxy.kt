/*
 * Static entry points that forward consent-form checks, display and reset to
 * XMediatorAds.CMPProvider; @JvmStatic lets non-Kotlin callers reach them without an instance.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import android.app.Activity
import android.content.Context

import com.weldedor.android.xmediator.core.api.XMediatorAds

object CMPProviderProxy {

    @JvmStatic
    fun isPrivacyFormAvailable(context: Context): Boolean {
        return XMediatorAds
            .CMPProvider
            .isPrivacyFormAvailable(context)
    }

    @JvmStatic
    fun showPrivacyForm(activity: Activity, callback: UnityShowPrivacyFormCallback) {
        XMediatorAds
            .CMPProvider
            .showPrivacyForm(activity) { error ->
                callback.onComplete(error?.reason)
            }
    }

    @JvmStatic
    fun reset(activity: Activity) {
        XMediatorAds
            .CMPProvider
            .reset(activity)
    }
}
