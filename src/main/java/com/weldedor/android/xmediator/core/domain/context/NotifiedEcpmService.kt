/*
 * Keeps one eCPM callback per placement id in a concurrent map. subscribe replaces any earlier
 * callback, notifiedUpdate invokes the callback if one exists, and unsubscribe drops it.
 */
package com.weldedor.android.xmediator.core.domain.context

import java.util.concurrent.ConcurrentHashMap

class NotifiedEcpmService(
    private val mutableMap: ConcurrentHashMap<String, (Float) -> Unit> = ConcurrentHashMap(),
) {

    fun subscribe(placementId: String, function: (Float) -> Unit) {
        mutableMap[placementId] = function
    }

    fun notifiedUpdate(placementId: String, ecpm: Float) {
        mutableMap[placementId]?.invoke(ecpm)
    }

    fun unsubscribe(placementId: String) {
        mutableMap.remove(placementId)
    }
}
