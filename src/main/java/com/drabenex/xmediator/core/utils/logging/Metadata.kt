package com.drabenex.xmediator.core.utils.logging

/**
 * Values that identify the device in the logs that leave it.
 */
data class Metadata(
    val country: String,
    val xIfv: String?,
)
