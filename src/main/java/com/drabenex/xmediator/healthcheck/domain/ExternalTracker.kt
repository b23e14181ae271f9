package com.drabenex.xmediator.healthcheck.domain

/**
 * A tracker that also mirrors properties to the crash reporters found in the host app.
 */
interface ExternalTracker : Tracker {
    fun addExternalProperty(externalProperty: ExternalProperty)

    fun getReport(): Map<String, Any?>
}
