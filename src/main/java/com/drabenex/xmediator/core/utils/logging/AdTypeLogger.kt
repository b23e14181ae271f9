package com.drabenex.xmediator.core.utils.logging

/**
 * Logs under the ad type's category, each line tagged with the ad instance it belongs to.
 */
class AdTypeLogger(adTypeName: String, private val instanceId: String) {

    private val category = Category(adTypeName)

    fun log(level: Level, message: () -> String) {
        XMediatorLogger.log(level, category) { "[$instanceId] ${message()}" }
    }
}
