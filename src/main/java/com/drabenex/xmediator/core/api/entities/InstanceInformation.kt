/*
 * Identifies a waterfall instance and its eCPM.
 */
package com.drabenex.xmediator.core.api.entities

data class InstanceInformation(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val notifyParams: Map<String, Any>? = null,
)
