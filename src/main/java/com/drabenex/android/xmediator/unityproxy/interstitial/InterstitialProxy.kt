/*
 * Keeps each created Interstitial in a map under a random UUID string that is returned to the
 * caller, and routes every later static call by that id. For an unknown or already destroyed id,
 * load, show and destroy do nothing and isReady returns false.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object InterstitialProxy {

    private val createInterstitial: () -> Interstitial = { Interstitial() }
    private val interstitials = mutableMapOf<String, Interstitial>()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityInterstitialListener
    ): String {
        val instanceId = UUID.randomUUID().toString()
        val interstitial = createInterstitial()
        interstitial.create(activity, placementId, test, verbose, listener)
        // The entry is stored right after create has queued its work, so the wrapped SDK ad may
        // not exist yet when the id is returned.
        interstitials[instanceId] = interstitial
        return instanceId
    }

    @JvmStatic
    fun isReady(instanceId: String): Boolean = interstitials[instanceId]?.isReady() ?: false

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        interstitials[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        interstitials[instanceId]?.show(activity)
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // remove returns the removed entry, so a second destroy with the same id finds nothing and
        // does nothing.
        interstitials.remove(instanceId)?.destroy()
    }
}
