/*
 * Keeps a registry of Rewarded wrappers that Unity addresses by string handle. Create builds a
 * wrapper, posts its creation, stores it under a random UUID and returns that id. Every other call
 * looks up the id; unknown ids are ignored, and isReady reports false for them.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object RewardedProxy {

    private val createRewarded: () -> Rewarded = { Rewarded() }

    private val rewardeds = mutableMapOf<String, Rewarded>()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityRewardedListener,
    ): String {
        val instanceId = UUID.randomUUID().toString()
        val rewarded = createRewarded()
        rewarded.create(activity, placementId, test, verbose, listener)
        // The id is returned while the core ad may not exist yet, because create only queued its
        // setup.
        rewardeds[instanceId] = rewarded
        return instanceId
    }


    @JvmStatic
    fun isReady(instanceId: String): Boolean {
        return rewardeds[instanceId]?.isReady() ?: false
    }

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        rewardeds[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        rewardeds[instanceId]?.show(activity)
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // remove hands back the entry, so only the first destroy for an id reaches the ad; repeats
        // find nothing.
        rewardeds.remove(instanceId)?.destroy()
    }
}
